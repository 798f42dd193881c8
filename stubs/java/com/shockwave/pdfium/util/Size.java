// Stand-in for pdfium-android's com.shockwave.pdfium.util.Size (native pdfium cannot load on a JVM):
// the members android-pdf-viewer calls.
package com.shockwave.pdfium.util;

/** A page size in whole pixels. */
public class Size {
    private final int width;
    private final int height;

    public Size(int width, int height) {
        this.width = width;
        this.height = height;
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }
}
