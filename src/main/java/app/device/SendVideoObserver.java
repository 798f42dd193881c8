/*
 * On error, logs the message, moves any state below 5 to 6 and disconnects the session; completion
 * is only logged, and subscription and values are ignored.
 */
package app.device;

import android.util.Log;

import io.reactivex.Observer;
import io.reactivex.disposables.Disposable;

/**
 * 发送视频给设备的响应结果的监听
 */
public class SendVideoObserver implements Observer<Object> {

    public final Device session;

    public SendVideoObserver(Device session) {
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
        StackTraceElement trace = e.getStackTrace()[0];
        Log.e("dev Device", new StringBuilder("sendvideo onError: ").append(e.getMessage()).toString());
        // States 5 and above are left unchanged.
        session.state = session.state < 5 ? 6 : session.state;

        session.disconnect();
    }

    @Override
    public void onComplete() {
        Log.d("dev Device", "onComplete: 发送结束");
    }
}
