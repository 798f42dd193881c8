/*
 * Adapts ItemTouchHelper for vertical drag reordering only. A drag reports onItemMoved when it
 * starts, onItemMove for each swap between rows of equal view type, and onItemMoveDrop when the
 * row is released.
 */
package app.drag;

import androidx.recyclerview.widget.RecyclerView;

import androidx.recyclerview.widget.ItemTouchHelper;

public class DragCallback extends ItemTouchHelper.Callback {
    public final ItemDragListener listener;

    public DragCallback(ItemDragListener listener) {
        this.listener = listener;
    }

    @Override
    public boolean onMove(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder, RecyclerView.ViewHolder target) {
        // Rows whose view types differ never swap; returning false leaves both in place and the
        // listener unnotified.
        if (viewHolder.getItemViewType() != target.getItemViewType()) {
            return false;
        }
        // Returning true tells ItemTouchHelper the move took place, so the listener is expected to
        // move the item in its data.
        listener.onItemMove(viewHolder.getAdapterPosition(), target.getAdapterPosition());
        return true;
    }

    @Override
    public void onSwiped(RecyclerView.ViewHolder viewHolder, int direction) {

    }


    @Override
    public boolean isItemViewSwipeEnabled() {
        // Swiping is off here and in getMovementFlags, so onSwiped stays empty.
        return false;
    }

    @Override
    public boolean isLongPressDragEnabled() {
        // With long-press drag off, a drag starts only when calling code invokes
        // ItemTouchHelper.startDrag.
        return false;
    }

    @Override
    public int getMovementFlags(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder) {
        return makeMovementFlags(ItemTouchHelper.UP | ItemTouchHelper.DOWN, 0);/*拖动状态,允许上下拖动*/
    }

    @Override
    public void clearView(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder) {
        super.clearView(recyclerView, viewHolder);
        // Called once the drag has ended, so the position is where the row came to rest.
        listener.onItemMoveDrop(viewHolder.getAdapterPosition());
    }

    @Override
    public void onSelectedChanged(RecyclerView.ViewHolder viewHolder, int actionState) {
        // ItemTouchHelper passes a null holder with the idle state, so only the start of a drag is
        // reported.
        if (actionState != ItemTouchHelper.ACTION_STATE_IDLE) {
            listener.onItemMoved(viewHolder.getAdapterPosition());
        }
        super.onSelectedChanged(viewHolder, actionState);
    }
}
