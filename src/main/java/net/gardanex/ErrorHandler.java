/*
 * RxJava error consumer that logs each throwable with Timber and shows a toast. The toast carries
 * the exception's own message for ApiException, and otherwise a fixed string for a timeout, an
 * unknown host, or any other failure.
 */
package net.gardanex;

import app.net.ApiException;

import b.u.AppUtils;

import com.dorvevex.missyou.App;
import com.dorvevex.missyou.R;

import io.reactivex.functions.Consumer;

import java.net.SocketTimeoutException;
import java.net.UnknownHostException;

import timber.log.Timber;

public class ErrorHandler implements Consumer<Object> {
    @Override
    public void accept(Object o) {
        // Anything passed in that is not a Throwable fails here with ClassCastException.
        Throwable throwable = (Throwable) o;
        Timber.e(throwable);
        String errorMessage;
        if (throwable instanceof ApiException) {
            errorMessage = throwable.getMessage();
        } else if (throwable instanceof SocketTimeoutException) {
            errorMessage = App.instance.getString(R.string.all_toast_request_timeout);
        } else if (throwable instanceof UnknownHostException) {
            errorMessage = App.instance.getString(R.string.all_toast_network_unavailable);
        } else {
            errorMessage = App.instance.getString(R.string.all_toast_request_failed);
            // Only this generic case goes through showToast, so a subclass overriding showToast
            // changes just this message.
            showToast(errorMessage);
            return;
        }
        AppUtils.showToast(errorMessage);
    }

    public void showToast(String message) {
        AppUtils.showToast(message);
    }
}
