package net.gardanex;

import app.net.ApiException;

import b.u.y;

import com.dorvevex.missyou.App;
import com.dorvevex.missyou.R;

import g.a.p.b_2;

import java.net.SocketTimeoutException;
import java.net.UnknownHostException;

public class ErrorHandler implements b_2 {
    @Override
    public void a(Object o) {
        // The cast fails for anything that is not a Throwable.
        Throwable throwable = (Throwable) o;
        n.a.a_2.c.a(throwable);
        String errorMessage;
        // Checked most specific first; any unlisted error gets the generic failure text.
        if (throwable instanceof ApiException) {
            // The server-side message is passed on unchanged.
            errorMessage = throwable.getMessage();
        } else if (throwable instanceof SocketTimeoutException) {
            errorMessage = App.instance.getString(R.string.all_toast_request_timeout);
        } else if (throwable instanceof UnknownHostException) {
            errorMessage = App.instance.getString(R.string.all_toast_network_unavailable);
        } else {
            errorMessage = App.instance.getString(R.string.all_toast_request_failed);
            // This path goes through showToast, which ends in the same call as below.
            showToast(errorMessage);
            return;
        }
        y.d(errorMessage);
    }

    public void showToast(String message) {
        y.d(message);
    }
}
