package com.dorvevex.missyou.activity;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;

import b.b.k.l_2;
import b.u.y;

import com.dorvevex.missyou.App;
import com.dorvevex.missyou.R;
import com.dorvevex.missyou.pdf.PDFCatelogueActivity;
import com.github.barteksc.pdfviewer.PDFView;
import com.shockwave.pdfium.PdfDocument;

import d.f.a.a.k.d_2;
import d.f.a.a.k.f_2;
import d.f.a.a.k.g_2;

import pdf.catalogue.tree.TreeNode;

import java.io.File;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * PDF帮助文档页面
 */
public class PdfActivity extends l_2 implements f_2, d_2, g_2 {

    public int currentPage = 0;
    public PDFView pdfView;
    public Button backButton;
    public Button catalogueButton;
    public List<TreeNode> catalogues;

    public final void collectBookmarks(List<TreeNode> tree, List<PdfDocument.Bookmark> bookmarks, int level) {
        for (PdfDocument.Bookmark bookmark : bookmarks) {
            TreeNode node = new TreeNode();
            node.title = bookmark.c();
            node.pageNum = (int) bookmark.b();
            node.level = level;
            node.expanded = false;
            tree.add(node);
            if (bookmark.a() != null && bookmark.a().size() > 0) {
                node.children = new ArrayList();
                collectBookmarks(node.children, bookmark.a(), level + 1);
            }
        }
    }

    @Override
    public void onResume() {

        super.onResume();
        File pdf = new File(App.instance.getPackageFolder(), "help.pdf");
        PDFView.b_2 configurator;
        if (pdf.exists()) {
            Log.d("wyt PdfActivity", "onResume: " + pdf.getAbsolutePath());
            configurator = pdfView.a(pdf);
            configurator.i = currentPage;
            configurator.f = this;
            configurator.k = true;
            configurator.e = this;
            configurator.m = new d.f.a.a.m.a_2(this);
        } else {
            configurator = pdfView.a("help.pdf");
            configurator.i = currentPage;
            configurator.f = this;
            configurator.k = true;
            configurator.e = this;
            configurator.m = new d.f.a.a.m.a_2(this);
        }
        configurator.o = 10;
        configurator.g = this;
        configurator.q = d.f.a.a.o.b_2.BOTH;
        configurator.a();
    }

    @Override
    public void a(int page, int pageCount) {
        currentPage = page;
    }

    @Override
    public void a(int page, Throwable throwable) {
        Log.e("wyt PdfActivity", throwable.getMessage());
    }

    @Override
    public void c(int pages) {
        Log.d("wyt PdfActivity", "loadComplete: " + pages);
        List<PdfDocument.Bookmark> tableOfContents = pdfView.getTableOfContents();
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
        if (resultCode == RESULT_OK) {
            int pageNum = data.getIntExtra("pageNum", 0);
            if (pageNum > 0) {
                pdfView.b(pageNum);
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        y.a(getWindow(), r());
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
                intent.putExtra("catelogues", (Serializable) catalogues);
                startActivityForResult(intent, 200);
            }
        });
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (pdfView != null) {
            pdfView.p();
        }
    }

}
