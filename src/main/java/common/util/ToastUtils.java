/*
 * Static pass-throughs for the group, cloud preview and send screens. The five toast methods all
 * forward to AppUtils.showShort with no difference between them. The date methods delegate to
 * app.ui.ToastUtils, and the Glide and scheduler methods delegate to AppUtils.
 */
package common.util;

import android.content.Context;

import androidx.annotation.StringRes;

import b.u.AppUtils;

import com.bumptech.glide.RequestManager;

import io.reactivex.Observable;
import io.reactivex.ObservableSource;

import java.util.Date;

/**
 * Toasts, time texts, Glide and schedulers of the group, cloud preview and send screens.
 */
public class ToastUtils {

    public static void show(@StringRes int resId) {
        AppUtils.showShort(resId);
    }

    public static void show(String text) {
        AppUtils.showShort(text);
    }

    public static void showToast(@StringRes int resId) {
        AppUtils.showShort(resId);
    }

    public static void showText(String text) {
        AppUtils.showShort(text);
    }

    public static void showNotice(@StringRes int resId) {
        AppUtils.showShort(resId);
    }

    public static Date parseDate(String text, String pattern) {
        return app.ui.ToastUtils.parseDate(text, pattern);
    }

    public static String formatDate(Date date, String pattern) {
        return app.ui.ToastUtils.formatDate(date, pattern);
    }

    /**
     * Returns whatever AppUtils.glide gives for this context; the caller builds Glide requests on
     * it.
     */
    public static RequestManager with(Context context) {
        return AppUtils.glide(context);
    }

    /** Work on io, results on the main thread. */
    public static <T> ObservableSource<T> applySchedulers(Observable<T> upstream) {
        // Its signature matches ObservableTransformer.apply, so callers can write
        // upstream.compose(ToastUtils::applySchedulers).
        return AppUtils.applySchedulers(upstream);
    }
}
