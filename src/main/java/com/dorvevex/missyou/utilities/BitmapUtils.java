package com.dorvevex.missyou.utilities;

import android.graphics.Bitmap;

public class BitmapUtils {
    static {
        // Runs once when the class is first used. transparent is implemented by this library.
        System.loadLibrary("media-handle");
    }

    /**
     * 透明化位图（本地实现）
     * @param bitmap 需透明化位图
     * @param threshold 阈值
     */
    public static native int transparent(Bitmap bitmap, int threshold);
}
