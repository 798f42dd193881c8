/*
 * Shows the flattened rows of a TreeModel in a RecyclerView, one row per entry in model.nodes,
 * with an arrow on foldable nodes and an indent that grows with depth. A click on an expandable
 * row calls model.collapse or model.expand and turns the returned count into a range removal or
 * insertion just below that row. Subclasses add their own views and bind them after this
 * onBindViewHolder.
 */
package app.tree;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.Space;

import androidx.recyclerview.widget.RecyclerView;

import com.dorvevex.missyou.R;

public abstract class BaseTreeAdapter<VH extends BaseTreeAdapter.NodeViewHolder> extends RecyclerView.Adapter {
    public TreeModel model;
    /**
     * Decoded on first holder creation and then shared by every row.
     */
    public Bitmap arrowCloseBitmap = null;
    public Bitmap arrowOpenBitmap = null;

    public BaseTreeAdapter(TreeModel model) {
        this.model = model;
    }


    @Override
    public final int getItemCount() {
        return model.nodes.size();
    }

    @Override
    public final int getItemViewType(int position) {
        TreeModel.TreeNode node = model.nodes.get(position);
        return node.itemType;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int itemType) {
        if (arrowCloseBitmap == null) {
            arrowCloseBitmap = BitmapFactory.decodeResource(viewGroup.getContext().getResources(), R.drawable.ic_arrow_close);
        }
        if (arrowOpenBitmap == null) {
            arrowOpenBitmap = BitmapFactory.decodeResource(viewGroup.getContext().getResources(), R.drawable.ic_arrow_open);
        }
        ViewGroup adapterView = (ViewGroup) LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.treeview_item, viewGroup, false);
        ImageView arrowIcon = adapterView.findViewById(R.id.listtree_arrowIcon);

        // every row holds a device item
        DeviceTreeAdapter adapter = (DeviceTreeAdapter) this;
        // The cast just above needs this to be a DeviceTreeAdapter. With attachToRoot true,
        // inflate returns adapterView itself, so itemView is the whole row, arrow and indent
        // included.
        View viewItem = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.treeview_item_device, adapterView, true);
        NodeViewHolder holder = adapter.new DeviceViewHolder(viewItem);
        holder.row = adapterView;
        holder.arrowIcon = arrowIcon;
        holder.indentSpace = adapterView.findViewById(R.id.listtree_head_space);
        return holder;
    }

    public class NodeViewHolder extends RecyclerView.ViewHolder {
        public ViewGroup row;
        public ImageView arrowIcon;
        public Space indentSpace;


        public NodeViewHolder(View viewItem) {
            super(viewItem);
            // A subclass that sets its own click listener on viewItem replaces this one, since a
            // view keeps a single OnClickListener.
            viewItem.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    int pos = NodeViewHolder.this.getAdapterPosition();
                    TreeModel.TreeNode node = model.getNode(pos);
                    if (node.expandable) {
                        pos = model.nodes.indexOf(node);
                        if (node.expanded) {
                            // The clicked row is redrawn to flip its arrow; collapse returns how
                            // many rows it took out of nodes, all directly below pos.
                            BaseTreeAdapter.this.notifyItemChanged(pos);
                            int ct = model.collapse(pos);
                            BaseTreeAdapter.this.notifyItemRangeRemoved(pos + 1, ct);
                        } else {
                            BaseTreeAdapter.this.notifyItemChanged(pos);
                            // expand returns the number of child rows put back after pos, e.g. a
                            // node at 3 with 2 stored children fills rows 4 and 5.
                            int ct = model.expand(model.nodes.get(pos));
                            BaseTreeAdapter.this.notifyItemRangeInserted(pos + 1, ct);
                        }
                    }
                }
            });
        }
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int pos) {
        NodeViewHolder nodeViewHolder = (NodeViewHolder) holder;
        TreeModel.TreeNode node = model.nodes.get(pos);

        // Leaf rows hide the arrow with GONE, so it takes no space.
        if (node.expandable) {
            if (node.expanded) {
                nodeViewHolder.arrowIcon.setImageBitmap(arrowOpenBitmap);
            } else {
                nodeViewHolder.arrowIcon.setImageBitmap(arrowCloseBitmap);
            }
            nodeViewHolder.arrowIcon.setVisibility(View.VISIBLE);
        } else {
            nodeViewHolder.arrowIcon.setImageBitmap(null);
            nodeViewHolder.arrowIcon.setVisibility(View.GONE);
        }

        int depth = model.depthOf(node);
        // Depth counts parents up to a root, so a root gets 20 px and a grandchild 140 px.
        nodeViewHolder.indentSpace.getLayoutParams().width = 20 + 60 * depth;
    }

}
