/*
 * Static helpers for the device details screen. The warning and success methods all forward to
 * AppUtils.showShort with no difference between them, and the date methods delegate to
 * app.ui.ToastUtils.
 */
package common.utils;

import androidx.annotation.StringRes;

import b.u.AppUtils;

import java.util.Date;

/**
 * Toasts and time texts of the device details screen.
 */
public class ToastUtils {

    public static void showWarning(@StringRes int resId) {
        AppUtils.showShort(resId);
    }

    public static void showWarning(String text) {
        AppUtils.showShort(text);
    }

    public static void showSuccess(@StringRes int resId) {
        AppUtils.showShort(resId);
    }

    public static Date parseDate(String text, String pattern) {
        return app.ui.ToastUtils.parseDate(text, pattern);
    }

    public static String formatDate(Date date, String pattern) {
        return app.ui.ToastUtils.formatDate(date, pattern);
    }
}
