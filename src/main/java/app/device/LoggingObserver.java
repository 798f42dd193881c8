/*
 * RxJava observer that ignores subscription, values and completion and only logs an error's
 * message; the Device argument is never stored.
 */
package app.device;

import android.util.Log;

import io.reactivex.Observer;
import io.reactivex.disposables.Disposable;

public class LoggingObserver implements Observer<Object> {

    public LoggingObserver(Device session) {
    }


    @Override
    public void onSubscribe(Disposable d) {

    }

    @Override
    public void onNext(Object o) {

    }

    @Override
    public void onError(Throwable e) {
        Log.e("dev Device", new StringBuilder("onError: ").append(e.getMessage()).toString());
    }

    @Override
    public void onComplete() {

    }
}
