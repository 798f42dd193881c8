/*
 * Shows a tree of TreeNode entries as a flat RecyclerView list. visibleNodes holds the roots plus
 * the descendants of expanded nodes in depth-first order. The constructor fills it through
 * addVisibleNodes, and ExpandClickListener clears and refills it after a toggle before calling
 * notifyDataSetChanged. Binding reads a row's node by position, indents its arrow by nesting
 * level, and attaches fresh expand and item click listeners.
 */
package pdf.catalogue.tree;

import android.content.Context;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import b.u.AppUtils;

import com.dorvevex.missyou.R;

import java.util.ArrayList;
import java.util.List;

public class TreeAdapter extends RecyclerView.Adapter {

    public interface OnItemClickListener {
        void onItemClick(TreeNode node);
    }

    /**
     * Root nodes; must not be null when the constructor runs, since addVisibleNodes iterates it.
     */
    public List<TreeNode> nodes;
    /**
     * Row positions index into this list, so it must be rebuilt and the adapter notified whenever
     * expansion changes.
     */
    public List<TreeNode> visibleNodes;
    public OnItemClickListener listener;
    /**
     * Pixels per indent step: 20 times density, rounded; density 2.0 gives 40 and density 2.625
     * gives 53.
     */
    public int indentWidth;
    public Context context;

    public class ViewHolder extends RecyclerView.ViewHolder {
        public ImageView arrow;
        public TextView title;
        public TextView pageNum;

        public ViewHolder(View itemView) {
            super(itemView);
            arrow = itemView.findViewById(R.id.iv_arrow);
            title = itemView.findViewById(R.id.tv_title);
            pageNum = itemView.findViewById(R.id.tv_pagenum);
        }
    }

    public TreeAdapter(Context context, List<TreeNode> nodes) {
        this.context = context;
        this.nodes = nodes;
        // Stays 1.0 if the density lookup throws, giving a 20-pixel indent.
        float density = 1.0F;
        try {
            // Screen density is looked up once and cached
            if (AppUtils.density == 0.0F) {
                WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
                DisplayMetrics metrics = new DisplayMetrics();
                wm.getDefaultDisplay().getMetrics(metrics);
                AppUtils.density = metrics.density;
            }
            density = AppUtils.density;
        } catch (Exception e) {
            e.printStackTrace();
        }
        this.indentWidth = (int) (20 * density + 0.5F);
        this.visibleNodes = new ArrayList<>();
        addVisibleNodes(nodes);
    }

    /**
     * Appends each node, then recurses into its children only when it is expanded and has a child
     * list. Example: roots A (expanded, with children B and C) and D give A, B, C, D, while
     * collapsing A gives A, D. It only appends, so callers clear visibleNodes first.
     */
    public final void addVisibleNodes(List<TreeNode> nodeList) {
        for (TreeNode node : nodeList) {
            visibleNodes.add(node);
            if (node.expanded && node.children != null) {
                addVisibleNodes(node.children);
            }
        }
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, final int position) {
        ViewHolder vh = (ViewHolder) holder;
        final TreeNode node = visibleNodes.get(position);
        // Any non-null child list, even an empty one, shows the arrow; INVISIBLE rather than GONE
        // keeps the arrow's space for leaves.
        if (node.children != null) {
            vh.arrow.setVisibility(View.VISIBLE);
            vh.arrow.setImageResource(node.expanded ? R.drawable.arrow_h : R.drawable.arrow_v);
        } else {
            vh.arrow.setVisibility(View.INVISIBLE);
        }
        RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) vh.arrow.getLayoutParams();
        // Levels 0 and 1 get no indent, and a level n above 1 gets n minus 1 steps; level 3 with a
        // 40-pixel step gives an 80-pixel left margin.
        int level = node.getLevel();
        if (level <= 0) {
            level = 0;
        } else {
            level = node.getLevel() - 1;
        }
        params.setMargins(indentWidth * level, 0, 0, 0);
        vh.arrow.setLayoutParams(params);
        vh.title.setText(node.title);
        vh.pageNum.setText(String.valueOf(node.getPageNum()));

        // New listeners are set on every bind so a recycled row acts on the node it now shows.
        vh.arrow.setOnClickListener(new ExpandClickListener(this, node));
        vh.itemView.setOnClickListener(new ItemClickListener(this, node));
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int itemType) {
        View itemView = LayoutInflater.from(context).inflate(R.layout.tree_item, null);
        return new ViewHolder(itemView);
    }

    @Override
    public int getItemCount() {
        // Counts only visible rows, so children of collapsed nodes are not counted.
        return visibleNodes.size();
    }

}
