package app.device;

import android.util.Log;

import java.io.IOException;
import java.util.TimerTask;

public class SendVideoCloseTimerTask extends TimerTask {

    public final Device session;

    public SendVideoCloseTimerTask(Device session) {
        this.session = session;
    }

    @Override
    public void run() {
        // Runs on the Timer thread. Only state 4 becomes 6.
        session.state = session.state == 4 ? 6 : session.state;

        if (session.dataChannel != null) {
            try {
                session.dataChannel.close();
                Log.d("dev Device", "sendVideo: dataChannel set null");
                // Cleared only if close succeeds, so a failed close leaves the channel set.
                session.dataChannel = null;
            } catch (IOException e) {
                Log.e("dev Device", new StringBuilder("run: ").append(e.getMessage()).toString());
            }
        }
    }
}
