package common.ui;

import androidx.annotation.StringRes;

import b.u.y;

/**
 * Toast of the video editing screen.
 */
public class ToastUtils {

    public static void show(@StringRes int resId) {
        y.e(resId);
    }
}
