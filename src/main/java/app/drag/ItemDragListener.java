package app.drag;

/**
 * Told by DragCallback about a row drag: each step of the move, the drop, and the row picked up.
 */
public interface ItemDragListener {
    void onItemMove(int fromPosition, int toPosition);

    void onItemMoveDrop(int position);

    void onItemMoved(int position);
}
