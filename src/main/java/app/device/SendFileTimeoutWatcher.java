package app.device;

import android.annotation.SuppressLint;
import android.os.Handler;
import android.util.Log;

import com.dorvevex.missyou.R;

import common.util.ToastUtils;

import io.reactivex.Observer;
import io.reactivex.disposables.Disposable;

import java.io.IOException;

public class SendFileTimeoutWatcher implements Observer<Object> {

    public final Device session;

    public SendFileTimeoutWatcher(Device session) {
        this.session = session;
    }

    @Override
    public void onSubscribe(Disposable d) {

    }

    @Override
    public void onNext(Object o) {

    }

    @Override
    public void onError(Throwable e) {
        // Any error disconnects the session.
        Log.e("dev Device", new StringBuilder("onError: ").append(e.getMessage()).toString());
        session.disconnect();
    }

    @Override
    public void onComplete() {
        // cancelled and killed are checked only now, not when the delayed task runs 20 seconds
        // later.
        if (session.cancelled || session.killed) return;

        // new Handler() binds to the calling thread's Looper, so onComplete must run on a thread
        // that has one.
        new Handler().postDelayed(new Runnable() {
            @SuppressLint("WrongConstant")
            @Override
            public void run() {
                // Only state 4 becomes 6; every other state is kept.
                session.state = session.state == 4 ? 6 : session.state;
                if (session.dataChannel != null) {
                    try {
                        session.dataChannel.close();
                        // The field is cleared only if close succeeds. The toast is shown in
                        // either case.
                        session.dataChannel = null;
                    } catch (IOException e) {
                        Log.e("dev Device", new StringBuilder("run: ").append(e.getMessage()).toString());
                    }
                    ToastUtils.show(R.string.send_file_failer);
                }
            }
        }, 20000);
    }
}
