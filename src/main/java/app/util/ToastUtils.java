package app.util;

import android.net.Uri;

import androidx.annotation.StringRes;

import b.u.AppUtils;

import java.io.File;
import java.io.IOException;

/**
 * Toasts, path and folder helpers of the material editing screen; all go through b.u.AppUtils.
 */
public class ToastUtils {

    public static void showShort(@StringRes int resId) {
        AppUtils.showShort(resId);
    }

    public static void showLong(@StringRes int resId) {
        AppUtils.showLong(resId);
    }

    public static void cancel() {
        AppUtils.cancel();
    }

    public static String getPathFromUri(Uri uri) {
        return AppUtils.getPathFromUri(uri);
    }

    public static void deleteDirectory(File dir) throws IOException {
        AppUtils.deleteRecursively(dir);
    }
}
