/*
 * Shows a table-of-contents tree passed in by the caller and returns the page the user picks.
 * onCreate takes the root TreeNode list from the "catelogues" extra and hands it to a TreeAdapter
 * in a vertical RecyclerView, with this activity as the click listener. Clicking a node returns
 * its pageNum under "pageNum" with RESULT_OK and closes the activity. The back button closes it
 * without setting a result, so the caller sees RESULT_CANCELED.
 */
package com.dorvevex.missyou.pdf;

import android.content.Intent;
import android.os.Bundle;
import android.widget.Button;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import b.u.AppUtils;

import com.dorvevex.missyou.R;
import pdf.catalogue.tree.TreeAdapter;
import pdf.catalogue.tree.TreeNode;

import java.util.List;

public class PDFCatelogueActivity extends AppCompatActivity implements TreeAdapter.OnItemClickListener {
    public Button backButton;
    public RecyclerView recyclerView;

    @Override
    public void onItemClick(TreeNode node) {
        Intent resultIntent = new Intent();
        resultIntent.putExtra("pageNum", node.pageNum);
        setResult(RESULT_OK, resultIntent);
        finish();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        AppUtils.setFullScreen(getWindow(), getSupportActionBar());
        setContentView(R.layout.activity_catelogue);
        backButton = findViewById(R.id.btn_back);
        recyclerView = findViewById(R.id.rv_tree);
        backButton.setOnClickListener(v -> finish());

        Intent intent = getIntent();
        // The cast is unchecked: the caller must put a Serializable List of TreeNode under this
        // key.
        List<TreeNode> rootNodes = (List<TreeNode>) intent.getSerializableExtra("catelogues");

        LinearLayoutManager layoutManager = new LinearLayoutManager(this, RecyclerView.VERTICAL, false);
        layoutManager.setOrientation(RecyclerView.VERTICAL);
        recyclerView.setLayoutManager(layoutManager);

        TreeAdapter adapter = new TreeAdapter(this, rootNodes);
        adapter.listener = this;

        recyclerView.setAdapter(adapter);
    }
}
