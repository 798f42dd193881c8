/*
 * Turns a bitmap into a packed bit stream sampled on a polar grid. configure copies layout, color
 * and gamma settings from a DeviceState. computeIndexMap precomputes which bitmap pixel each (ray,
 * radius) sample reads. encode looks those pixels up, reorders and scales their channels, then
 * interleaves their bits. configure must run before computeIndexMap, and both must run before
 * encode; one index map serves every bitmap of the size it was built for.
 */
package app.device;

import android.graphics.Bitmap;

import device.protocol.DeviceState;

public class PixelEncoder {
    /**
     * columns counts radius samples along each ray and rows counts rays around the centre.
     */
    public int columns;
    public int rows;
    public int direction;
    public int channelOrder;
    /**
     * colorTable is indexed by a channel value from 0 to 255, so it needs 256 entries; gammaTable
     * is indexed by radius position and needs columns entries.
     */
    public byte[] colorTable;
    public double[] gammaTable;
    public int groupSize;
    public int bitDepth;
    public int groupCount;
    public int stride;

    /**
     * Bitmap pixel index per sample, ray by ray, each ray's columns samples listed outermost
     * first; null until computeIndexMap runs.
     */
    public int[] pixelIndexes;

    public void configure(DeviceState state) {
        this.columns = state.columns;
        this.rows = state.rows;
        this.direction = state.direction;
        this.channelOrder = state.channelOrder;
        this.colorTable = state.colorTable;
        this.gammaTable = state.gammaTable;
        this.groupSize = state.groupSize;
        this.bitDepth = state.bitDepth;
        this.groupCount = state.groupCount;
        this.stride = state.stride;
        // A stride of 0 means one stride spanning all groups, so encode makes a single pass.
        this.stride = this.stride == 0 ? this.groupCount : this.stride;
    }

    // Maps every (angle, radius) sample of the polar grid to a pixel index of the bitmap.
    public void computeIndexMap(int width, int height) {
        // The +1.5 here and the -1 below make truncation round to the nearest pixel for
        // non-negative coordinates; for width 200 centerX is 101.5.
        final double centerX = width / 2 + 1.5;
        final double centerY = height / 2 + 1.5;
        // Keeps three pixels clear of the edge; for a 200x200 bitmap the radius is 97.
        double radius = Math.min(width, height) / 2.0 - 3.0;

        pixelIndexes = new int[columns * rows];

        // Because y is subtracted below, a positive step turns counterclockwise on screen and
        // direction 0 turns clockwise; 36 rows give 10-degree steps.
        final double angle = 360.0 / rows * (direction == 0 ? -1 : 1);
        // With radius 97 and 97 columns, the samples sit at radii 97, 96, ..., 1.
        final double stepR = radius / columns;

        double a = 0f;

        int p = 0;
        for (int y = 0; y < rows; y++, a += angle) {
            final double angleRad = Math.PI * a / 180f;
            final double sin = Math.sin(angleRad);
            final double cos = Math.cos(angleRad);
            final double r = radius;

            for (int x = 0; x < columns; x++) {
                final double px = centerX + radius * cos;
                final double py = centerY - radius * sin;
                // For 200x200 at angle 0: px 198.5 and py 101.5 give index 100*200+197 = 20197.
                pixelIndexes[p++] = ((int) py - 1) * width + (int) px - 1;
                radius -= stepR;
            }

            radius = r;
        }
    }

    public byte[] encode(Bitmap bitmap) {
        byte[] pixels = null;

        // The branches differ only in where red, green and blue land in each three-byte slot:
        // orders 0 to 5 give BRG, BGR, GRB, GBR, RGB and RBG. Any other value leaves pixels null,
        // and the length read below throws NullPointerException.
        if (channelOrder == 0) {
            pixels = new byte[pixelIndexes.length * 3];
            int width = bitmap.getWidth();
            int height = bitmap.getHeight();
            int[] pixelMap = new int[width * height];
            bitmap.getPixels(pixelMap, 0/*offset*/, width, 0, 0, width, height);
            int p = 0;
            for (int i = 0; i < pixelIndexes.length; i++, p += 3) {
                // getPixels yields ARGB ints. Each channel is remapped through colorTable,
                // multiplied by the gamma factor for its radius position i % columns, and
                // truncated to a byte.
                final int color = pixelMap[pixelIndexes[i]];
                pixels[p + 1] = (byte) ((colorTable[(color >> 16) & 0xff] & 0xff) * gammaTable[i % columns]);
                pixels[p + 2] = (byte) ((colorTable[(color >> 8) & 0xff] & 0xff) * gammaTable[i % columns]);
                pixels[p + 0] = (byte) ((colorTable[color & 0xff] & 0xff) * gammaTable[i % columns]);
            }
        } else if (channelOrder == 1) {
            pixels = new byte[pixelIndexes.length * 3];
            int width = bitmap.getWidth();
            int height = bitmap.getHeight();
            int[] pixelMap = new int[width * height];
            bitmap.getPixels(pixelMap, 0/*offset*/, width, 0, 0, width, height);
            int p = 0;
            for (int i = 0; i < pixelIndexes.length; i++, p += 3) {
                final int color = pixelMap[pixelIndexes[i]];
                pixels[p + 2] = (byte) ((colorTable[(color >> 16) & 0xff] & 0xff) * gammaTable[i % columns]);
                pixels[p + 1] = (byte) ((colorTable[(color >> 8) & 0xff] & 0xff) * gammaTable[i % columns]);
                pixels[p + 0] = (byte) ((colorTable[color & 0xff] & 0xff) * gammaTable[i % columns]);
            }
        } else if (channelOrder == 2) {
            pixels = new byte[pixelIndexes.length * 3];
            int width = bitmap.getWidth();
            int height = bitmap.getHeight();
            int[] pixelMap = new int[width * height];
            bitmap.getPixels(pixelMap, 0/*offset*/, width, 0, 0, width, height);
            int p = 0;
            for (int i = 0; i < pixelIndexes.length; i++, p += 3) {
                final int color = pixelMap[pixelIndexes[i]];
                pixels[p + 1] = (byte) ((colorTable[(color >> 16) & 0xff] & 0xff) * gammaTable[i % columns]);
                pixels[p + 0] = (byte) ((colorTable[(color >> 8) & 0xff] & 0xff) * gammaTable[i % columns]);
                pixels[p + 2] = (byte) ((colorTable[color & 0xff] & 0xff) * gammaTable[i % columns]);
            }
        } else if (channelOrder == 3) {
            pixels = new byte[pixelIndexes.length * 3];
            int width = bitmap.getWidth();
            int height = bitmap.getHeight();
            int[] pixelMap = new int[width * height];
            bitmap.getPixels(pixelMap, 0/*offset*/, width, 0, 0, width, height);
            int p = 0;
            for (int i = 0; i < pixelIndexes.length; i++, p += 3) {
                final int color = pixelMap[pixelIndexes[i]];
                pixels[p + 2] = (byte) ((colorTable[(color >> 16) & 0xff] & 0xff) * gammaTable[i % columns]);
                pixels[p + 0] = (byte) ((colorTable[(color >> 8) & 0xff] & 0xff) * gammaTable[i % columns]);
                pixels[p + 1] = (byte) ((colorTable[color & 0xff] & 0xff) * gammaTable[i % columns]);
            }
        } else if (channelOrder == 4) {
            pixels = new byte[pixelIndexes.length * 3];
            int width = bitmap.getWidth();
            int height = bitmap.getHeight();
            int[] pixelMap = new int[width * height];
            bitmap.getPixels(pixelMap, 0/*offset*/, width, 0, 0, width, height);
            int p = 0;
            for (int i = 0; i < pixelIndexes.length; i++, p += 3) {
                final int color = pixelMap[pixelIndexes[i]];
                pixels[p + 0] = (byte) ((colorTable[(color >> 16) & 0xff] & 0xff) * gammaTable[i % columns]);
                pixels[p + 1] = (byte) ((colorTable[(color >> 8) & 0xff] & 0xff) * gammaTable[i % columns]);
                pixels[p + 2] = (byte) ((colorTable[color & 0xff] & 0xff) * gammaTable[i % columns]);
            }
        } else if (channelOrder == 5) {
            pixels = new byte[pixelIndexes.length * 3];
            int width = bitmap.getWidth();
            int height = bitmap.getHeight();
            int[] pixelMap = new int[width * height];
            bitmap.getPixels(pixelMap, 0/*offset*/, width, 0, 0, width, height);
            int p = 0;
            for (int i = 0; i < pixelIndexes.length; i++, p += 3) {
                final int color = pixelMap[pixelIndexes[i]];
                pixels[p + 0] = (byte) ((colorTable[(color >> 16) & 0xff] & 0xff) * gammaTable[i % columns]);
                pixels[p + 2] = (byte) ((colorTable[(color >> 8) & 0xff] & 0xff) * gammaTable[i % columns]);
                pixels[p + 1] = (byte) ((colorTable[color & 0xff] & 0xff) * gammaTable[i % columns]);
            }
        }

        // Only bitDepth bits are kept per channel byte, so 24 bytes at bitDepth 1 pack into 3.
        byte[] buffer = new byte[pixels.length * bitDepth / 8];

        // Packs the top bitDepth bits of every channel byte into a bit stream, most significant bit first.
        int counter = 0;
        byte sample = (byte) 0x80;
        // s is the bytes per group, l the rows per group, and c one groupSize-th of a row's bytes.
        // A groupCount of 0 throws ArithmeticException here.
        final int s = pixels.length / this.groupCount;
        final int l = rows / this.groupCount;
        final int c = this.columns * 3 / this.groupSize;
        // u is the bytes of the stride groups that one pass of m covers.
        final int u = pixels.length / (this.groupCount / this.stride);
        // Bit order: for each pass and row, each bit plane from high to low, then each offset x,
        // each group of the pass, and each chunk. Example: columns 4, rows 2, groupCount 2, stride
        // 2, groupSize 2 and bitDepth 1 give s 12, c 6 and one pass, so x 0 emits the bits of
        // bytes 0, 6, 12 and 18.
        for (int m = 0; m < this.groupCount / this.stride; m++) {
            for (int y = 0; y < l; y++) {
                byte mask = (byte) 0x80;
                for (int b = 0; b < bitDepth; b++) {
                    for (int x = 0; x < c; x++) {
                        int t = y * this.columns * 3 + m * u + x;
                        for (int n = 0; n < this.groupCount / (this.groupCount / this.stride); n++) {
                            int r = t + n * s;
                            for (int k = 0; k < this.groupSize; k++) {
                                if ((pixels[r] & mask) != 0) {
                                    buffer[counter] |= sample;
                                }

                                // Masking with 0x7F clears the sign bit that the arithmetic shift
                                // copies in, so 0x80 becomes 0x40, not 0xC0. After 0x01 the value
                                // reaches 0, and output moves to the next byte.
                                sample = (byte) (((byte) (sample >> 1)) & 0x7F);

                                if (sample == 0) {
                                    counter++;
                                    sample = (byte) 0x80;
                                }

                                r += c;
                            }
                        }
                    }

                    mask = (byte) (((byte) (mask >> 1)) & 0x7F);
                }
            }
        }

        return buffer;
    }


}
