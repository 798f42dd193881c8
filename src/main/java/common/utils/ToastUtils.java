package common.utils;

import androidx.annotation.StringRes;

import b.u.y;

import java.util.Date;

/**
 * Toasts and time texts of the device details screen.
 */
public class ToastUtils {

    public static void showWarning(@StringRes int resId) {
        y.e(resId);
    }

    public static void showWarning(String text) {
        y.e(text);
    }

    public static void showSuccess(@StringRes int resId) {
        y.e(resId);
    }

    public static Date parseDate(String text, String pattern) {
        return app.ui.ToastUtils.parseDate(text, pattern);
    }

    public static String formatDate(Date date, String pattern) {
        return app.ui.ToastUtils.formatDate(date, pattern);
    }
}
