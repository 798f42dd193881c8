/*
 * Unrolls a round source image into a rectangular strip by sampling it along radial lines.
 * buildMap(w, h) precomputes which source pixel each output pixel reads; renderBitmap and saveJpeg
 * then apply that map, pass each channel through colorTable, scale it by a per-column weight and
 * repack the channels in the order chosen by mode. buildMap must run first, with the width of the
 * bitmap later passed in, because pixelMap holds flat indices computed from w.
 */
package app.device;

import android.graphics.Bitmap;
import android.util.Log;

import com.dorvevex.missyou.libjpeg.Libjpeg;

public class JpgBinTool {
    /**
     * Number of samples taken along each radial line; each output row holds padding + width
     * pixels.
     */
    public int width;
    /**
     * Angular lines per full turn: buildMap steps 360 / srcHeight degrees between lines.
     */
    public int srcHeight;
    /**
     * With 0, buildMap negates the angle step so lines advance clockwise on screen; any other
     * value advances counterclockwise.
     */
    public int direction;

    /**
     * Blank columns placed at the start of each output row, so the row length width + padding is a
     * multiple of 16.
     */
    public int padding;
    /**
     * Selects the output channel order, 0 to 5; the constructor sets 1, which keeps red, green and
     * blue in place.
     */
    public int mode;
    /**
     * Lookup applied to each 8-bit channel value, so it needs at least 256 entries.
     */
    public byte[] colorTable = new byte[256];
    public double[] weights;

    public int tileRows;
    public int columnBlocks;
    /**
     * Computed as srcHeight / tileSize with integer division, so leftover lines are dropped.
     */
    public int sliceCount;
    public int tileSize;
    /**
     * Flat source index (row * w + column) for each output pixel in row order, or -1 for a padding
     * column.
     */
    public int[] pixelMap;

    public final Libjpeg jpeg = new Libjpeg();

    public JpgBinTool(int width, int lines, int direction, byte[] colormap, byte[] weightmap, int tileRows, int tileSize, int offset) {
        this.width = width;
        srcHeight = lines;
        this.direction = direction;
        mode = 1;

        this.tileRows = tileRows;
        this.tileSize = tileSize;

        // For example, width 100 gives paddedWidth 112 and padding 12; srcHeight 360 with tileSize
        // 40 gives sliceCount 9 and columnBlocks ceil(9 / 8) = 2.
        int paddedWidth = (int) Math.ceil(width * 1.0 / 16) * 16;
        sliceCount = srcHeight / tileSize;
        columnBlocks = (int) Math.ceil(sliceCount * 1.0 / 8);
        padding = paddedWidth - width;

        Log.d("xyz JpgBinTool", "perNum" + sliceCount + " times:" + columnBlocks + " covering:" + padding + " n_count:" + paddedWidth);

        // Without a colour map the table is the identity, so each channel value maps to itself.
        if (colormap == null) {
            colorTable = new byte[256];
            for (int i = 0; i < 256; i++) {
                colorTable[i] = (byte) i;
            }
        } else {
            colorTable = colormap;
        }
        if (weightmap == null) {
            weights = new double[width + padding];
            for (int i = 0; i < width + padding; i++) {
                weights[i] = 1;
            }
        } else {
            weights = new double[width + padding];
            // The weight map lines up with the end of the row. With a row of 112 and a map of 100
            // entries, the first 12 weights are 1.0 and weights[12] comes from weightmap[0]; a map
            // longer than the row has its first entries skipped.
            int weightOffset = (width + padding - weightmap.length);
            for (int i = 0; i < width + padding; i++) {
                if (i < weightOffset) {
                    weights[i] = 1;
                } else {
                    // Map entries are percentages, so 100 gives 1.0 and 50 gives 0.5; being signed
                    // bytes, values 0x80 and up come out negative.
                    weights[i] = weightmap[i - weightOffset] * 0.01;
                }
            }
        }
    }

    /**
     * Returns the strip as a bitmap of width + padding by columnBlocks * 8 * tileSize pixels,
     * using the remap that mode selects.
     */
    public Bitmap renderBitmap(Bitmap src) {
        Log.d("xyz JpgBinTool", "toBitmap: " + src.getWidth() + " " + src.getHeight());
        int[] rgb;
        switch (mode) {
            default:
                rgb = null;
                break;
            case 0:
                rgb = remapGrb(src);
                break;
            case 1:
                rgb = remapRgb(src);
                break;
            case 2:
                rgb = remapBrg(src);
                break;
            case 3:
                rgb = remapRbg(src);
                break;
            case 4:
                rgb = remapBgr(src);
                break;
            case 5:
                rgb = remapGbr(src);
                break;
        }
        return toBitmap(rgb, width + padding, columnBlocks * 8 * tileSize);
    }

    public final Bitmap toBitmap(int[] data, int w, int h) {
        Bitmap tar = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        tar.setPixels(data, 0, w, 0, 0, w, h);
        return tar;
    }

    /**
     * Circle centre is w / 2 + 1.5 with integer halving, likewise for h, and the radius is min(w,
     * h) / 2 − 3; a 400 by 400 source gives centre 201.5 and radius 197.
     */
    public void buildMap(int w, int h) {
        double cx = w / 2 + 1.5;
        double cy = h / 2 + 1.5;
        double r = Math.min(w, h) / 2.0 - 3.0;
        double dAngle = 360.0 / srcHeight;
        if (direction == 0) dAngle = 0 - dAngle;
        // This step makes the samples run from r down to dRadius, stopping short of the centre.
        double dRadius = r / width;

        // The loops fill the whole array only when tileSize is a multiple of tileRows; otherwise
        // the trailing entries keep 0 and read source pixel 0.
        pixelMap = new int[(width + padding) * columnBlocks * 8 * tileSize];
        int groupLength = (tileSize / tileRows);
        int index = 0;
        for (int i = 0; i < tileRows; i++) {
            // 每转8圈跳列
            for (int j = 0; j < columnBlocks; j++) {
                for (int block = 0; block < groupLength; block++) {
                    // Each output row samples line number (i * groupLength + block) * sliceCount +
                    // j * 8 + line, times dAngle. With dAngle 1, groupLength 10 and sliceCount 9,
                    // the values i = 0, block = 1, j = 1, line = 2 give 9 + 8 + 2 = 19 degrees.
                    double angle = ((i * groupLength + block) * sliceCount + j * 8) * dAngle;
                    // 8行映射
                    for (int line = 0; line < 8; line++) {
                        // 列对齐
                        for (int k = 0; k < padding; k++) {
                            pixelMap[(index)] = -1;
                            index++;
                        }
                        double rad = Math.PI * angle / 180;
                        double sint = Math.sin(rad);
                        double cost = Math.cos(rad);
                        double radius = r;
                        // 沿半径由外向内取 width 个点
                        for (int k = 0; k < width; k++) {
                            // Screen y grows downward, hence cy minus the sine term, and the −1
                            // turns 1-based coordinates into a 0-based index. At angle 0 and
                            // radius 197 on 400 by 400, x 398.5 rounds to 399 and y 201.5 to 202,
                            // giving 201 * 400 + 398 = 80798.
                            int tarX = (int) Math.round(radius * cost + cx);
                            int tarY = (int) Math.round(cy - radius * sint);
                            pixelMap[(index)] = (tarY - 1) * w + tarX - 1;
                            radius -= dRadius;
                            index++;
                        }

                        angle += dAngle;
                    }
                }
            }
        }
    }

    /**
     * Builds the same strip as renderBitmap but hands it, with quality and filePath, to the native
     * JPEG encoder instead of returning it.
     */
    public void saveJpeg(Bitmap src, String filePath, int quality) {
        int[] rgb;
        switch (mode) {
            default:
                rgb = null;
                break;
            case 0:
                rgb = remapGrb(src);
                break;
            case 1:
                rgb = remapRgb(src);
                break;
            case 2:
                rgb = remapBrg(src);
                break;
            case 3:
                rgb = remapRbg(src);
                break;
            case 4:
                rgb = remapBgr(src);
                break;
            case 5:
                rgb = remapGbr(src);
                break;
        }
        Bitmap bitmap = toBitmap(rgb, width + padding, columnBlocks * 8 * tileSize);
        jpeg.nativeCompressBitmap2(bitmap, quality, filePath);
    }

    /**
     * Mode 1: each mapped pixel's channels go through colorTable, are scaled by the column weight
     * and are packed as opaque ARGB in unchanged order.
     */
    public final int[] remapRgb(Bitmap src) {
        int[] dst = new int[pixelMap.length];
        int w = src.getWidth();
        int h = src.getHeight();
        int[] buffer = new int[w * h];
        src.getPixels(buffer, 0, w, 0, 0, w, h);
        for (int i = 0; i < pixelMap.length; i++) {
            // Padding positions become 0, a fully transparent black pixel.
            if (pixelMap[i] < 0) {
                dst[i] = 0;
            } else {
                int pixel = buffer[pixelMap[i]];
                // Masking with 0xFF reads the signed table byte as 0 to 255, and i % (width +
                // padding) is the output column; for example, i = 115 with rows of 112 is column
                // 3. Channels stay within 0 to 255 only for weights from 0 to 1, as nothing clamps
                // them.
                int red = (int) ((colorTable[(pixel >> 16) & 0xFF] & 0xFF) * weights[i % (width + padding)]);
                int green = (int) ((colorTable[(pixel >> 8) & 0xFF] & 0xFF) * weights[i % (width + padding)]);
                int blue = (int) ((colorTable[(pixel) & 0xFF] & 0xFF) * weights[i % (width + padding)]);
                dst[i] = 0xFF000000 | (red << 16) | (green << 8) | blue;
            }
        }
        return dst;
    }

    /**
     * Mode 0: output red takes green and output green takes red; blue stays.
     */
    public final int[] remapGrb(Bitmap src) {
        int[] dst = new int[pixelMap.length];
        int w = src.getWidth();
        int h = src.getHeight();
        int[] buffer = new int[w * h];
        src.getPixels(buffer, 0, w, 0, 0, w, h);
        for (int i = 0; i < pixelMap.length; i++) {
            if (pixelMap[i] < 0) {
                dst[i] = 0;
            } else {
                int pixel = buffer[pixelMap[i]];
                int red = (int) ((colorTable[(pixel >> 16) & 0xFF] & 0xFF) * weights[i % (width + padding)]);
                int green = (int) ((colorTable[(pixel >> 8) & 0xFF] & 0xFF) * weights[i % (width + padding)]);
                int blue = (int) ((colorTable[(pixel) & 0xFF] & 0xFF) * weights[i % (width + padding)]);
                dst[i] = 0xFF000000 | (green << 16) | (red << 8) | blue;
            }
        }
        return dst;
    }

    /**
     * Mode 3: red stays; output green takes blue and output blue takes green.
     */
    public final int[] remapRbg(Bitmap src) {
        int[] dst = new int[pixelMap.length];
        int w = src.getWidth();
        int h = src.getHeight();
        int[] buffer = new int[w * h];
        src.getPixels(buffer, 0, w, 0, 0, w, h);
        for (int i = 0; i < pixelMap.length; i++) {
            if (pixelMap[i] < 0) {
                dst[i] = 0;
            } else {
                int pixel = buffer[pixelMap[i]];
                int red = (int) ((colorTable[(pixel >> 16) & 0xFF] & 0xFF) * weights[i % (width + padding)]);
                int green = (int) ((colorTable[(pixel >> 8) & 0xFF] & 0xFF) * weights[i % (width + padding)]);
                int blue = (int) ((colorTable[(pixel) & 0xFF] & 0xFF) * weights[i % (width + padding)]);
                dst[i] = 0xFF000000 | (red << 16) | (blue << 8) | green;
            }
        }
        return dst;
    }

    /**
     * Mode 2: output red takes blue, green takes red and blue takes green.
     */
    public final int[] remapBrg(Bitmap src) {
        int[] dst = new int[pixelMap.length];
        int w = src.getWidth();
        int h = src.getHeight();
        int[] buffer = new int[w * h];
        src.getPixels(buffer, 0, w, 0, 0, w, h);
        for (int i = 0; i < pixelMap.length; i++) {
            if (pixelMap[i] < 0) {
                dst[i] = 0;
            } else {
                int pixel = buffer[pixelMap[i]];
                int red = (int) ((colorTable[(pixel >> 16) & 0xFF] & 0xFF) * weights[i % (width + padding)]);
                int green = (int) ((colorTable[(pixel >> 8) & 0xFF] & 0xFF) * weights[i % (width + padding)]);
                int blue = (int) ((colorTable[(pixel) & 0xFF] & 0xFF) * weights[i % (width + padding)]);
                dst[i] = 0xFF000000 | (red << 8) | (green) | (blue << 16);
            }
        }
        return dst;
    }

    /**
     * Mode 5: output red takes green, green takes blue and blue takes red.
     */
    public final int[] remapGbr(Bitmap src) {
        int[] dst = new int[pixelMap.length];
        int w = src.getWidth();
        int h = src.getHeight();
        int[] buffer = new int[w * h];
        src.getPixels(buffer, 0, w, 0, 0, w, h);
        for (int i = 0; i < pixelMap.length; i++) {
            if (pixelMap[i] < 0) {
                dst[i] = 0;
            } else {
                int pixel = buffer[pixelMap[i]];
                int red = (int) ((colorTable[(pixel >> 16) & 0xFF] & 0xFF) * weights[i % (width + padding)]);
                int green = (int) ((colorTable[(pixel >> 8) & 0xFF] & 0xFF) * weights[i % (width + padding)]);
                int blue = (int) ((colorTable[(pixel) & 0xFF] & 0xFF) * weights[i % (width + padding)]);
                dst[i] = 0xFF000000 | (green << 16) | (blue << 8) | (red);
            }
        }
        return dst;
    }

    /**
     * Mode 4: red and blue swap; green stays.
     */
    public final int[] remapBgr(Bitmap src) {
        int[] dst = new int[pixelMap.length];
        int w = src.getWidth();
        int h = src.getHeight();
        int[] buffer = new int[w * h];
        src.getPixels(buffer, 0, w, 0, 0, w, h);
        for (int i = 0; i < pixelMap.length; i++) {
            if (pixelMap[i] < 0) {
                dst[i] = 0;
            } else {
                int pixel = buffer[pixelMap[i]];
                int red = (int) ((colorTable[(pixel >> 16) & 0xFF] & 0xFF) * weights[i % (width + padding)]);
                int green = (int) ((colorTable[(pixel >> 8) & 0xFF] & 0xFF) * weights[i % (width + padding)]);
                int blue = (int) ((colorTable[(pixel) & 0xFF] & 0xFF) * weights[i % (width + padding)]);
                dst[i] = 0xFF000000 | (blue << 16) | (green << 8) | red;
            }
        }
        return dst;
    }
}
