/*
 * Same body as DeviceRefreshRetryTask: each timer run calls
 * DeviceManagerFragment.refreshSendProgress for the stored fragment, on the timer's thread.
 */
package app.camera.capture;

import com.dorvevex.missyou.fragment.DeviceManagerFragment;

import java.util.TimerTask;

public class DeviceRefreshTask extends TimerTask {
    public final DeviceManagerFragment fragment;

    public DeviceRefreshTask(DeviceManagerFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void run() {
        DeviceManagerFragment.refreshSendProgress(fragment);
    }
}
