/*
 * Passes a row click to the adapter's listener along with the row's node. The listener is read at
 * click time, so one set after binding is still used, and with none set the click does nothing.
 */
package pdf.catalogue.tree;

import android.view.View;

public class ItemClickListener implements View.OnClickListener {
    public final TreeAdapter adapter;
    public final TreeNode node;

    @Override
    public void onClick(View view) {
        TreeAdapter.OnItemClickListener onItemClickListener = this.adapter.listener;
        if (onItemClickListener != null) {
            onItemClickListener.onItemClick(this.node);
        }
    }

    public ItemClickListener(TreeAdapter treeAdapter, TreeNode treeNode) {
        this.adapter = treeAdapter;
        this.node = treeNode;
    }
}
