// Stand-in for the Matisse picker library's UI helper (com.zhihu.matisse.internal.utils.UIUtils).
package com.zhihu.matisse.internal.utils;

import android.content.Context;
import android.util.TypedValue;

public final class UIUtils {

    private UIUtils() {
    }

    // dp to pixels on this screen.
    public static float dp2px(Context context, float dp) {
        return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, context.getResources().getDisplayMetrics());
    }
}
