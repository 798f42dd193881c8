package app.util;

import android.net.Uri;

import androidx.annotation.StringRes;

import b.u.y;

import java.io.File;
import java.io.IOException;

/**
 * Toasts, path and folder helpers of the material editing screen; all go through b.u.y.
 */
public class ToastUtils {

    public static void showShort(@StringRes int resId) {
        y.e(resId);
    }

    public static void showLong(@StringRes int resId) {
        y.f(resId);
    }

    public static void cancel() {
        y.cancel();
    }

    public static String getPathFromUri(Uri uri) {
        return y.a(uri);
    }

    public static void deleteDirectory(File dir) throws IOException {
        y.b(dir);
    }
}
