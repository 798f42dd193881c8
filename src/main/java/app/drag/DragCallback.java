package app.drag;

import androidx.recyclerview.widget.RecyclerView;

import b.q.d.n_2;

/**
 * Listener receives move, drop and state callbacks; it must be non-null.
 */
public class DragCallback extends n_2.d_2 {
    public final DeviceListHost listener;

    public DragCallback(DeviceListHost listener) {
        this.listener = listener;
    }

    @Override
    public boolean a(RecyclerView recyclerView, RecyclerView.b0 viewHolder, RecyclerView.b0 target) {
        // Rows whose g_4 values differ never swap; returning false leaves both in place and the
        // listener unnotified.
        if (viewHolder.g_4 != target.g_4) {
            return false;
        }
        listener.onItemMove(viewHolder.c(), target.c());
        return true;
    }

    @Override
    public void b(RecyclerView.b0 viewHolder, int direction) {

    }


    @Override
    public boolean f() {
        return false;
    }

    @Override
    public boolean e() {
        return false;
    }

    @Override
    public int c(RecyclerView recyclerView, RecyclerView.b0 viewHolder) {
        return 196611;/*拖动状态,允许上下拖动*/
    }

    @Override
    public void a(RecyclerView recyclerView, RecyclerView.b0 viewHolder) {
        super.a(recyclerView, viewHolder);
        // onItemMoveDrop is called after the superclass call returns.
        listener.onItemMoveDrop(viewHolder.c());
    }

    @Override
    public void a(RecyclerView.b0 viewHolder, int actionState) {
        // 0 is the idle state
        if (actionState != 0) {
            // Reported before the superclass call, for every state except idle.
            listener.onItemMoved(viewHolder.c());
        }
        super.a(viewHolder, actionState);
    }
}
