/*
 * Toggles a node's expanded flag on an arrow click and, when the adapter has root nodes, rebuilds
 * its visible-row list and refreshes the whole list.
 */
package pdf.catalogue.tree;

import android.view.View;

import java.util.ArrayList;
import java.util.List;

public class ExpandClickListener implements View.OnClickListener {
    public final TreeAdapter adapter;
    public final TreeNode node;

    @Override
    public void onClick(View view) {
        this.node.expanded = !this.node.expanded;
        // With no roots the flag still flips, but the rows are left as they were.
        if (this.adapter.nodes != null && this.adapter.nodes.size() != 0) {
            // Rebuild the flattened list of visible nodes and refresh the list
            List<TreeNode> list = this.adapter.visibleNodes;
            if (list == null) {
                this.adapter.visibleNodes = new ArrayList<>();
            } else {
                list.clear();
            }
            // Rebuilding from the roots means a reopened node shows its descendants with their own
            // expanded flags intact.
            this.adapter.addVisibleNodes(this.adapter.nodes);
            this.adapter.notifyDataSetChanged();
        }
    }

    public ExpandClickListener(TreeAdapter treeAdapter, TreeNode treeNode) {
        this.adapter = treeAdapter;
        this.node = treeNode;
    }
}
