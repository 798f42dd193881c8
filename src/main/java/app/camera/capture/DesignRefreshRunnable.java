/*
 * Lets a redraw of the design fragment's whole template list be queued and run later. The adapter
 * is read from the fragment when run executes, not when the task is built.
 */
package app.camera.capture;

import com.dorvevex.missyou.fragment.DesignFragment;

/**
 * Posted task whose only effect is templateAdapter.notifyDataSetChanged().
 */
public class DesignRefreshRunnable implements Runnable {
    public final DesignFragment fragment;

    public DesignRefreshRunnable(DesignFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void run() {
        fragment.templateAdapter.notifyDataSetChanged();
    }
}
