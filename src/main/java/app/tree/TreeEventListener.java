package app.tree;

/**
 * Told by DeviceTreeAdapter which node was tapped (after any expand/collapse).
 */
public interface TreeEventListener {

    /** Does nothing unless the listener wants the tapped node. */
    default void onNodeSelected(TreeModel.TreeNode node) {
    }
}
