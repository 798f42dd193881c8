package app.tree;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

/**
 * An expanded node's visible descendants follow it contiguously in nodes, and its visibleCount
 * counts them; a collapsed node keeps them in children.
 */
public class TreeModel {
    public List<TreeNode> nodes = new ArrayList<TreeNode>();
    public int rootCount = 0;

    public static class TreeNode {
        public int childCount = 0;
        public int visibleCount = 0;//子节点展开显示的所有节点
        public Object data;
        public TreeNode parent = null;
        public boolean expandable = false;
        public int itemType;
        public List<TreeNode> children;
        public boolean expanded;

        public TreeNode(TreeNode parent, Object data, int itemType) {
            this.parent = parent;
            this.data = data;
            this.itemType = itemType;
        }

        public void setExpanded(boolean expanded) {
            this.expanded = expanded;
        }

        public static int setVisibleCount(TreeNode node, int visibleCount) {
            node.visibleCount = visibleCount;
            return visibleCount;
        }

        public static int reduceVisibleCount(TreeNode node, int dec) {
            node.visibleCount -= dec;
            return node.visibleCount;
        }
    }

    /**
     * Roots have depth 0; each parent link adds one.
     */
    public int depthOf(TreeNode node) {
        int ret = 0;
        TreeNode p = node.parent;
        while (p != null) {
            ret++;
            p = p.parent;
        }
        return ret;
    }

    public TreeNode getNode(int pos) {
        return nodes.get(pos);
    }

    /**
     * Keys match on leaves only; rows hidden under collapsed nodes are searched through their
     * stored children.
     */
    public final boolean containsItem(String key, List<TreeNode> nodes) {
        for (TreeNode node : nodes) {
            if (node.childCount > 0 && !node.expanded) {
                if (containsItem(key, node.children)) {
                    return true;
                }
            }
            if (node.childCount == 0) {
                TreeItem treeItem = (TreeItem) node.data;
                if (Objects.equals(treeItem.key, key)) {
                    return true;
                }
            }
        }
        return false;
    }

    public TreeNode addNode(TreeNode parent, Object data, int itemType) {
        TreeNode node = new TreeNode(parent, data, itemType);

        if (parent == null) {
            nodes.add(node);
            rootCount++;
        } else {
            if (parent.expanded) {
                // Inserts after the parent's last visible descendant: a parent at 2 with
                // visibleCount 3 puts the node at 6.
                // A parent hidden under a collapsed ancestor has its rows in that ancestor's
                // stored children, and the counts stop there.
                TreeNode hidden = collapsedAncestor(parent);
                List<TreeNode> rows = hidden == null ? nodes : hidden.children;
                int addPos = rows.indexOf(parent) + parent.visibleCount;
                rows.add(addPos + 1, node);

                TreeNode pp = parent;
                while (pp != hidden) {
                    pp.visibleCount++;
                    pp = pp.parent;
                }
            } else {
                // Under a collapsed parent the node is only stored and appears once the parent
                // expands.
                if (parent.children == null) {
                    parent.children = new ArrayList<TreeNode>();
                }
                parent.children.add(node);
            }
            parent.childCount++;
            // a node with children folds and unfolds
            parent.expandable = true;
        }

        return node;
    }

    public void remove(TreeNode node) {
        TreeNode pp = node.parent;

        if (pp == null || pp.expanded) {
            int visibleCount = node.visibleCount;
            // Rows under a parent hidden by a collapsed ancestor are in that ancestor's stored
            // children, as in addNode.
            TreeNode hidden = collapsedAncestor(node);
            List<TreeNode> rows = hidden == null ? nodes : hidden.children;
            int pos = rows.indexOf(node);
            // Removes the node together with its visible descendants.
            rows.subList(pos, pos + visibleCount + 1).clear();

            if (pp != null) {
                pp.childCount--;

                if (pp.visibleCount > 0) {
                    pp.visibleCount--;
                }

                while (pp != hidden) {
                    pp.visibleCount -= visibleCount;
                    pp = pp.parent;
                    // The parent lost the node's own row above; every higher ancestor loses it here.
                    visibleCount = node.visibleCount + 1;
                }
            } else {
                rootCount--;
            }
        } else {
            // A node under a collapsed parent is only dropped from the stored children.
            // The descendants it showed when the parent collapsed go with it.
            int pos = pp.children.indexOf(node);
            pp.children.subList(pos, pos + node.visibleCount + 1).clear();
            pp.childCount--;
            if (pp.visibleCount > 0) {
                pp.visibleCount--;
            }
        }
    }

    /**
     * The nearest collapsed ancestor, whose stored children hold the node's row; null when the
     * row is in nodes.
     */
    private TreeNode collapsedAncestor(TreeNode node) {
        TreeNode p = node.parent;
        while (p != null && p.expanded) {
            p = p.parent;
        }
        return p;
    }

    public int expand(TreeNode node) {
        int pos = nodes.indexOf(node);
        if (node.expanded) {
            return 0;
        }
        // Set even with no children, so later addNode calls on this node insert straight into
        // nodes.
        node.setExpanded(true);

        if (node.childCount == 0) {
            return 0;
        }

        List<TreeNode> children = node.children;
        node.children = null;
        // Stored rows, including still-expanded grandchildren, go back right after the node; the
        // return is how many were inserted.
        nodes.addAll(pos + 1, children);
        node.visibleCount = children.size();
        TreeNode pp = node.parent;
        while (pp != null) {
            pp.visibleCount += node.visibleCount;
            pp = pp.parent;
        }

        return node.visibleCount;
    }

    public int collapse(int pos) {
        TreeNode node = nodes.get(pos);
        pos = nodes.indexOf(node);
        if (node.expanded) {
            node.setExpanded(false);
            if (node.childCount != 0) {
                // Copied out before clear(), since rows is a view of nodes and clearing it empties
                // the view too.
                List<TreeNode> rows = nodes.subList(pos + 1, pos + node.visibleCount + 1);

                node.children = new ArrayList<TreeNode>();
                for (TreeNode n : rows) {
                    node.children.add(n);
                }
                rows.clear();

                TreeNode pp = node.parent;
                while (pp != null) {
                    TreeNode.reduceVisibleCount(pp, node.visibleCount);
                    pp = pp.parent;
                }

                // Returns the removed row count: hiding 4 rows returns 4.
                int dec = node.visibleCount;
                TreeNode.setVisibleCount(node, 0);
                return dec;
            }
        }

        return 0;
    }

    public void expandAll() {
        // nodes grows during the loop, so inserted children are reached too and the whole tree
        // ends expanded.
        for (int i = 0; i < nodes.size(); i++) {
            expand(nodes.get(i));
        }
    }
}
