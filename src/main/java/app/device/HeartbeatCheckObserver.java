/*
 * On each tick, while the device is not busy, clears the responded flag, or logs a timeout and
 * disconnects when nothing set it since the previous tick.
 */
package app.device;

import android.util.Log;

import io.reactivex.functions.Consumer;

public class HeartbeatCheckObserver implements Consumer {
    public final Device session;

    public HeartbeatCheckObserver(Device session) {
        this.session = session;
    }

    @Override
    public void accept(Object o) {
        if (!Device.isBusy(session)) {
            if (session.responded) {
                session.responded = false;
            } else {
                Log.e("dev Device", session.deviceStatus.timeout+"checkHeartbeat: 心跳包超时");
                session.disconnect();
            }
        }
    }
}
