package com.dorvevex.missyou.utilities;

import android.graphics.Bitmap;

public class BitmapUtils {

    /**
     * 透明化位图: every pixel whose colour equals the key (alpha ignored) becomes fully
     * transparent. The bitmap must be mutable.
     * @param bitmap 需透明化位图
     * @param keyColor colour key, e.g. Color.BLACK
     * @return the number of pixels made transparent
     */
    public static int transparent(Bitmap bitmap, int keyColor) {
        int width = bitmap.getWidth();
        int height = bitmap.getHeight();
        int[] pixels = new int[width * height];
        bitmap.getPixels(pixels, 0, width, 0, 0, width, height);
        int count = 0;
        for (int i = 0; i < pixels.length; i++) {
            if ((pixels[i] & 0xFFFFFF) == (keyColor & 0xFFFFFF) && pixels[i] != 0) {
                pixels[i] = 0;
                count++;
            }
        }
        bitmap.setPixels(pixels, 0, width, 0, 0, width, height);
        return count;
    }
}
