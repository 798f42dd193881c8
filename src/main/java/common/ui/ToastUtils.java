package common.ui;

import androidx.annotation.StringRes;

import b.u.AppUtils;

/**
 * Toast of the video editing screen.
 */
public class ToastUtils {

    public static void show(@StringRes int resId) {
        AppUtils.showShort(resId);
    }
}
