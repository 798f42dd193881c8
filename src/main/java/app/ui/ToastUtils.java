package app.ui;

import androidx.annotation.StringRes;

import b.u.AppUtils;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Toasts and time texts of the devices tab; the toasts go through b.u.AppUtils.
 */
public class ToastUtils {

    public static void show(@StringRes int resId) {
        AppUtils.showShort(resId);
    }

    public static void show(String text) {
        AppUtils.showShort(text);
    }

    public static void showMessage(String text) {
        AppUtils.showShort(text);
    }

    public static void showWarning(@StringRes int resId) {
        AppUtils.showShort(resId);
    }

    /** Takes the toast on screen away. */
    public static void reset() {
        AppUtils.cancel();
    }

    /** Null when text does not match pattern. */
    public static Date parseDate(String text, String pattern) {
        try {
            return new SimpleDateFormat(pattern, Locale.getDefault()).parse(text);
        } catch (ParseException e) {
            return null;
        }
    }

    public static String formatDate(Date date, String pattern) {
        return new SimpleDateFormat(pattern, Locale.getDefault()).format(date);
    }
}
