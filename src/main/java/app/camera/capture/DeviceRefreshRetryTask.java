/*
 * Timer task that calls the static DeviceManagerFragment.refreshSendProgress for the fragment
 * stored at construction, each time its timer runs it, on the timer's thread.
 */
package app.camera.capture;

import com.dorvevex.missyou.fragment.DeviceManagerFragment;

import java.util.TimerTask;

public class DeviceRefreshRetryTask extends TimerTask {
    public final DeviceManagerFragment fragment;

    public DeviceRefreshRetryTask(DeviceManagerFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void run() {
        DeviceManagerFragment.refreshSendProgress(fragment);
    }
}
