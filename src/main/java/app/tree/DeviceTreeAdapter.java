/*
 * Binds device rows (host label, title, selector background) on top of the tree rows drawn by
 * BaseTreeAdapter and reports each clicked node to a TreeEventListener. Its holder's click
 * listener takes the place of the base one: it records the node as selectedNode, toggles it if
 * expandable, then notifies the listener.
 */
package app.tree;

import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.dorvevex.missyou.R;

public class DeviceTreeAdapter extends BaseTreeAdapter<DeviceTreeAdapter.DeviceViewHolder> {
    public TreeEventListener listener;
    /**
     * The last clicked node, set on every row click, leaf or group.
     */
    public TreeModel.TreeNode selectedNode;

    public DeviceTreeAdapter(TreeModel model, TreeEventListener listener) {
        super(model);
        this.listener = listener;
    }

    public class DeviceViewHolder extends NodeViewHolder {
        public TextView hostView;
        public TextView titleView;

        public DeviceViewHolder(View viewItem) {
            super(viewItem);
            hostView = viewItem.findViewById(R.id.host_view);
            titleView = viewItem.findViewById(R.id.textViewTitle);
            viewItem.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    int pos = DeviceViewHolder.this.getAdapterPosition();
                    TreeModel.TreeNode node = model.getNode(pos);
                    selectedNode = node;
                    if (node.expandable) {
                        pos = model.nodes.indexOf(node);
                        if (node.expanded) {
                            // collapse runs before the notifications, so ct is known when the
                            // removed range is reported.
                            int ct = model.collapse(pos);
                            DeviceTreeAdapter.this.notifyItemChanged(pos);
                            DeviceTreeAdapter.this.notifyItemRangeRemoved(pos + 1, ct);
                        } else {
                            int ct = model.expand(model.nodes.get(pos));
                            DeviceTreeAdapter.this.notifyItemChanged(pos);
                            DeviceTreeAdapter.this.notifyItemRangeInserted(pos + 1, ct);
                        }
                    }

                    // let the owner handle the selected device
                    listener.onNodeSelected(node);
                }
            });
        }
    }


    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int pos) {
        // The base call sets the arrow and indent first; this then fills the device fields.
        super.onBindViewHolder(viewHolder, pos);

        DeviceViewHolder holder = (DeviceViewHolder) viewHolder;
        TreeModel.TreeNode node = model.nodes.get(pos);
        // Every node's data has to be a TreeItem, or this cast fails.
        TreeItem itemData = (TreeItem) node.data;
        if (itemData.hostVisible) {
            holder.hostView.setVisibility(View.VISIBLE);
        } else {
            holder.hostView.setVisibility(View.GONE);
        }

        holder.titleView.setText(itemData.title);

        // Expandable nodes keep the group selector even when collapsed, since addNode sets
        // expandable and remove never clears it.
        if (node.expandable) {
            holder.itemView.setBackgroundResource(R.drawable.tree_itemgroup_selector);
        } else {
            holder.itemView.setBackgroundResource(R.drawable.tree_item_selector);
        }
    }
}
