package device.protocol;

/**
 * Frame checksum of the device protocol: the 16-bit sum of the unsigned bytes buf[off, off+len),
 * written little-endian after the frame. The device and the app use this same sum.
 */
public class Checksum {

    public static int compute(byte[] buf, int off, int len) {
        int sum = 0;
        for (int i = off; i < off + len; i++) {
            sum += buf[i] & 0xFF;
        }
        return sum & 0xFFFF;
    }
}
