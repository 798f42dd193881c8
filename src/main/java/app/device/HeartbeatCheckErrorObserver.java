/*
 * Logs the message of an error raised while checking the heartbeat; the Device argument is
 * accepted but never stored.
 */
package app.device;

import android.util.Log;

import io.reactivex.functions.Consumer;

public class HeartbeatCheckErrorObserver implements Consumer {
    public HeartbeatCheckErrorObserver(Device session) {
    }

    @Override
    public void accept(Object o) {
        // Only Throwables are expected here; any other value fails this cast.
        Throwable throwable = (Throwable) o;
        Log.e("dev Device", new StringBuilder("checkHeartbeat: ").append(throwable.getMessage()).toString());
    }
}
