package app.tree;

/**
 * Told which tree row was tapped (after a group row has folded or unfolded).
 */
public interface TreeOwner {
    void onNodeSelected(TreeModel.TreeNode node);
}
