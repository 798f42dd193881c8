/*
 * Shows a help PDF and lets the user jump to pages through a bookmark tree. onCreate wires the
 * viewer and two buttons; each onResume reloads the document, from help.pdf in the app's package
 * folder when that file exists and from the bundled asset otherwise, opening at currentPage.
 * onPageChanged keeps currentPage current so a reload returns to the same page, and loadComplete
 * rebuilds catalogues from the document's table of contents. The catalogue button sends that list
 * to a separate screen with request code 200, and the page number it returns is applied in
 * onActivityResult.
 */
package com.dorvevex.missyou.activity;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;

import androidx.appcompat.app.AppCompatActivity;
import b.u.AppUtils;

import com.dorvevex.missyou.App;
import com.dorvevex.missyou.R;
import com.dorvevex.missyou.pdf.PDFCatelogueActivity;
import com.github.barteksc.pdfviewer.PDFView;
import com.github.barteksc.pdfviewer.listener.OnLoadCompleteListener;
import com.github.barteksc.pdfviewer.listener.OnPageChangeListener;
import com.github.barteksc.pdfviewer.listener.OnPageErrorListener;
import com.github.barteksc.pdfviewer.scroll.DefaultScrollHandle;
import com.github.barteksc.pdfviewer.util.FitPolicy;
import com.shockwave.pdfium.PdfDocument;

import pdf.catalogue.tree.TreeNode;

import java.io.File;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * PDF帮助文档页面
 */
public class PdfActivity extends AppCompatActivity implements OnPageChangeListener, OnLoadCompleteListener, OnPageErrorListener {

    /**
     * Zero-based page index last reported by the viewer; onResume reopens the document at this
     * page.
     */
    public int currentPage = 0;
    public PDFView pdfView;
    public Button backButton;
    public Button catalogueButton;
    /**
     * Top level of the bookmark tree, with nested entries in each node's children. It is refilled
     * after every load and stays empty until the first load completes, so opening the catalogue
     * before then sends an empty list.
     */
    public List<TreeNode> catalogues = new ArrayList<>();

    /**
     * Recursively turns bookmarks into TreeNode entries appended to tree, depth-first in document
     * order. The level grows by one per nesting, so a chapter called with level 1 that has two
     * sections yields one level-1 node whose children list holds two level-2 nodes. Every node
     * starts collapsed.
     */
    public final void collectBookmarks(List<TreeNode> tree, List<PdfDocument.Bookmark> bookmarks, int level) {
        for (PdfDocument.Bookmark bookmark : bookmarks) {
            TreeNode node = new TreeNode();
            node.title = bookmark.getTitle();
            node.pageNum = (int) bookmark.getPageIdx();
            node.level = level;
            node.expanded = false;
            tree.add(node);
            // children is only assigned when the bookmark has sub-entries; leaf nodes keep
            // whatever TreeNode gives them by default.
            if (bookmark.getChildren() != null && bookmark.getChildren().size() > 0) {
                node.children = new ArrayList();
                collectBookmarks(node.children, bookmark.getChildren(), level + 1);
            }
        }
    }

    @Override
    public void onResume() {

        super.onResume();
        // The file is checked on every resume, so a help.pdf placed in the package folder is used
        // in place of the asset from the next resume on.
        File pdf = new File(App.instance.getPackageFolder(), "help.pdf");
        PDFView.Configurator configurator;
        if (pdf.exists()) {
            Log.d("wyt PdfActivity", "onResume: " + pdf.getAbsolutePath());
            configurator = pdfView.fromFile(pdf);
            configurator.defaultPage(currentPage);
            configurator.onPageChange(this);
            configurator.enableAnnotationRendering(true);
            configurator.onLoad(this);
            configurator.scrollHandle(new DefaultScrollHandle(this));
        } else {
            configurator = pdfView.fromAsset("help.pdf");
            configurator.defaultPage(currentPage);
            configurator.onPageChange(this);
            configurator.enableAnnotationRendering(true);
            configurator.onLoad(this);
            configurator.scrollHandle(new DefaultScrollHandle(this));
        }
        // Settings shared by both sources; load() must come last because it starts rendering with
        // the options collected on the configurator.
        configurator.spacing(10);
        configurator.onPageError(this);
        configurator.pageFitPolicy(FitPolicy.BOTH);
        configurator.load();
    }

    @Override
    public void onPageChanged(int page, int pageCount) {
        currentPage = page;
    }

    @Override
    public void onPageError(int page, Throwable throwable) {
        Log.e("wyt PdfActivity", "onPageError: " + throwable.getMessage());
    }

    @Override
    public void loadComplete(int pages) {
        Log.d("wyt PdfActivity", "loadComplete: " + pages);
        List<PdfDocument.Bookmark> tableOfContents = pdfView.getTableOfContents();
        // Loading happens on every resume, so old entries are cleared before refilling to avoid
        // duplicates; level 1 marks top-level bookmarks.
        if (catalogues != null) {
            catalogues.clear();
        } else {
            catalogues = new ArrayList<>();
        }
        collectBookmarks(catalogues, tableOfContents, 1);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A result other than RESULT_OK, such as backing out, leaves the page as it is.
        // requestCode is not checked, a missing pageNum extra reads as 0, and negative values are
        // ignored.
        if (resultCode == RESULT_OK) {
            int pageNum = data.getIntExtra("pageNum", 0);
            if (pageNum >= 0) {
                pdfView.jumpTo(pageNum);
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        AppUtils.setFullScreen(getWindow(), getSupportActionBar());
        setContentView(R.layout.activity_pdf);
        pdfView = findViewById(R.id.pdfView);
        backButton = findViewById(R.id.btn_back);
        catalogueButton = findViewById(R.id.btn_catalogue);
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        catalogueButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(PdfActivity.this, PDFCatelogueActivity.class);
                // The list goes into the intent as a Serializable extra, so every TreeNode in it
                // must be serializable for the extra to be written.
                intent.putExtra("catelogues", (Serializable) catalogues);
                startActivityForResult(intent, 200);
            }
        });
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (pdfView != null) {
            // Releases the viewer's rendering resources when the screen goes away.
            pdfView.recycle();
        }
    }

}
