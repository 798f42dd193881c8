package base.ui;

import androidx.annotation.StringRes;

import b.u.AppUtils;

/**
 * Toast of the camera capture screen.
 */
public class ToastUtils {

    public static void show(@StringRes int resId) {
        AppUtils.showShort(resId);
    }
}
