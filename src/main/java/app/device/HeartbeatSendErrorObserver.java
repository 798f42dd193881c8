/*
 * Logs the message of an error raised while sending a heartbeat; the Device argument is accepted
 * but never stored.
 */
package app.device;

import android.util.Log;

import io.reactivex.functions.Consumer;

public class HeartbeatSendErrorObserver implements Consumer {
    public HeartbeatSendErrorObserver(Device session) {
    }

    @Override
    public void accept(Object o) {
        // Only Throwables are expected here; any other value fails this cast.
        Throwable throwable = (Throwable) o;
        Log.e("dev Device", new StringBuilder("sendHeartbeat: ").append(throwable.getMessage()).toString());
    }
}
