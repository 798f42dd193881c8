package app.tree;

/**
 * Told by DeviceTreeAdapter which node was tapped (after any expand/collapse).
 */
public interface TreeOwner {

    /** Does nothing unless the owner wants the tapped node. */
    default void onNodeSelected(TreeModel.TreeNode node) {
    }
}
