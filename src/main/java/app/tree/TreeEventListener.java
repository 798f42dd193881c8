package app.tree;

/**
 * The devices tab's name for TreeOwner.
 */
public interface TreeEventListener extends TreeOwner {
}
