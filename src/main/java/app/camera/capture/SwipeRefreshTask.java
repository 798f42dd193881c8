/*
 * Timer task that stops the fragment's pull-to-refresh spinner.
 */
package app.camera.capture;

import android.annotation.SuppressLint;

import com.dorvevex.missyou.fragment.DeviceManagerFragment;

import java.util.TimerTask;

public class SwipeRefreshTask extends TimerTask {
    public final DeviceManagerFragment fragment;

    public SwipeRefreshTask(DeviceManagerFragment fragment) {
        this.fragment = fragment;
    }

    @SuppressLint("WrongConstant")
    @Override
    public void run() {
        // When the spinner is not running, nothing is posted.
        if (fragment.mSwipeRefresh.isRefreshing()) {
            // The state is read on the timer thread, but setRefreshing(false) is posted to the UI
            // thread because it changes the view.
            fragment.mainActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    fragment.mSwipeRefresh.setRefreshing(false);
                }
            });
        }
    }
}
