package app.ui;

import androidx.annotation.StringRes;

import b.u.y;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Toasts and time texts of the devices tab; the toasts go through b.u.y.
 */
public class ToastUtils {

    public static void show(@StringRes int resId) {
        y.e(resId);
    }

    public static void show(String text) {
        y.e(text);
    }

    public static void showMessage(String text) {
        y.e(text);
    }

    public static void showWarning(@StringRes int resId) {
        y.e(resId);
    }

    /** Takes the toast on screen away. */
    public static void reset() {
        y.cancel();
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
