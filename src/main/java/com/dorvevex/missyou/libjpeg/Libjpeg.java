package com.dorvevex.missyou.libjpeg;

import android.graphics.Bitmap;
import android.graphics.Color;

import com.dorvevex.missyou.utilities.BitmapUtils;

import java.io.FileOutputStream;

/**
 * JPEG writer. The native libjpeg library is not in the tree, so this writes the JPEG with
 * Bitmap.compress.
 */
public class Libjpeg {

    public boolean nativeCompressBitmap2(Bitmap bitmap, int quality, String path) {
        try (FileOutputStream out = new FileOutputStream(path)) {
            return bitmap.compress(Bitmap.CompressFormat.JPEG, quality, out);
        } catch (Exception e) {
            return false;
        }
    }

    /** Black pixels of the (mutable) bitmap become transparent, in place. */
    public int transparentBitmap(Bitmap bitmap) {
        return BitmapUtils.transparent(bitmap, Color.BLACK);
    }
}
