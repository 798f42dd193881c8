/*
 * Builds complete command frames for a little-endian device protocol, each in a fresh array sized
 * exactly for header, payload and checksum. Every builder has LogUtil.putHeader write the four
 * header bytes, then writes its payload, then ends with a 16-bit checksum over all earlier bytes.
 * That checksum comes either from Checksum.compute or from LogUtil.putByteAndChecksum, which first
 * writes the final payload byte. The builders keep no state, so they can be called in any order.
 * Integer arguments are narrowed to a byte or a short, so out-of-range values keep only their low
 * bits.
 */
package device.protocol;

import app.util.ByteUtils;

import support.LogUtil;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

// Each packet starts with 0x68, a command byte and the payload length, and ends with a 16-bit checksum.
public class PacketBuilder {

    /**
     * Empty payload: 4 header bytes plus 2 checksum bytes, with the checksum over the first 4.
     */
    public static byte[] buildPlaylistRequest() {
        ByteBuffer buffer = LogUtil.putHeader(ByteBuffer.allocate(6), ByteOrder.LITTLE_ENDIAN, (byte) 0x68,
                (byte) 0x31, (short) 0);
        buffer.putShort((short) Checksum.compute(buffer.array(), 0, 4));
        return buffer.array();
    }

    /**
     * Payload 99 = 1 type byte + 33 ssid bytes + 65 password bytes; total 4 + 99 + 2 = 105, checksum
     * over the first 103.
     */
    public static byte[] buildWifiChange(int type, String ssid, String password) {
        ByteBuffer buffer = LogUtil.putHeader(ByteBuffer.allocate(105), ByteOrder.LITTLE_ENDIAN, (byte) 0x68,
                (byte) 0x07, (short) 99);
        // The type byte sits at offset 4, so the ssid field spans offsets 5 to 37 and the password
        // field 38 to 102.
        buffer.put((byte) type);

        try {
            byte[] ssidBytes = ByteUtils.utf8Truncate(ssid, 32);
            byte[] ssidField = new byte[33];
            // utf8Truncate limits the ssid to 32 bytes and the copy clamps at 32 again, so byte 33
            // of the field always stays zero.
            System.arraycopy(ssidBytes, 0, ssidField, 0, ssidBytes.length > 32 ? 32 : ssidBytes.length);
            buffer.put(ssidField);
            // The password is cut at 64 bytes, possibly inside a multi-byte character, and its last
            // byte stays zero.
            byte[] passwordBytes = password.getBytes("UTF-8");
            byte[] passwordField = new byte[65];
            System.arraycopy(passwordBytes, 0, passwordField, 0, passwordBytes.length > 64 ? 64 : passwordBytes.length);
            buffer.put(passwordField);
        } catch (Exception e) {
            // A failure is logged, not thrown, and the method still returns the packet as far as
            // it was written.
            LogUtil.logError(e, LogUtil.newBuilder("WifiChange: "), "Send");
        }

        // The checksum goes in bytes 103 and 104.
        buffer.putShort((short) Checksum.compute(buffer.array(), 0, 103));
        return buffer.array();
    }

    /**
     * 15 bytes: 4 header bytes, a 9-byte masked password field and 2 checksum bytes over the first
     * 13.
     */
    public static byte[] buildUdpCheck(String password, int sessionKey) {
        ByteBuffer buffer = LogUtil.putHeader(ByteBuffer.allocate(15), ByteOrder.LITTLE_ENDIAN, (byte) 0x68,
                (byte) 0x02, (short) 9);

        try {
            byte[] passwordBytes = password.getBytes("UTF-8");
            byte[] masked = new byte[9];
            // Only the first 8 password bytes are kept; the ninth field byte stays zero and is
            // never masked because the loop stops at index 7.
            System.arraycopy(passwordBytes, 0, masked, 0, passwordBytes.length > 8 ? 8 : passwordBytes.length);
            // The password is masked with the little-endian bytes of the session key
            byte[] keyBytes = ByteBuffer.allocate(4).order(ByteOrder.LITTLE_ENDIAN).putInt(sessionKey).array();
            // Each key byte is used twice: index 5 takes keyBytes[1].
            for (int i = 0; i < 8; i++) masked[i] = (byte) (masked[i] ^ keyBytes[i % 4]);
            // Example: key 0x0A0B0C0D gives bytes 0D 0C 0B 0A, so bytes 0 and 4 are XORed with
            // 0x0D and bytes 3 and 7 with 0x0A.
            buffer.put(masked);
        } catch (Exception e) {
            LogUtil.logError(e, LogUtil.newBuilder("UdpCheck: "), "Send");
        }

        buffer.putShort((short) Checksum.compute(buffer.array(), 0, 13));
        return buffer.array();
    }

    public static byte[] buildFileHeader(byte[] data) {
        // The length is narrowed to a short, so data must stay at or below 32767 bytes for the
        // header length and buffer size to match it.
        short length = (short) data.length;
        // Example: 100 data bytes give a 106-byte packet with the checksum over the first 104.
        int total = length + 4 + 2;
        ByteBuffer buffer = LogUtil.putHeader(ByteBuffer.allocate(total), ByteOrder.LITTLE_ENDIAN, (byte) 0x68,
                (byte) 0x36, length);
        buffer.put(data);
        buffer.putShort((short) Checksum.compute(buffer.array(), 0, total - 2));
        return buffer.array();
    }

    /**
     * Payload 7 = six parameter bytes plus startMinute, which putByteAndChecksum adds before summing
     * bytes 0 to 11; total 13.
     */
    public static byte[] buildTiming(int autoOn, int stopEnabled, int startEnabled, int stopHour, int stopMinute, int startHour, int startMinute) {
        ByteBuffer buffer = LogUtil.putHeader(ByteBuffer.allocate(13), ByteOrder.LITTLE_ENDIAN, (byte) 0x68,
                (byte) 0x20, (short) 7);
        // Payload order is autoOn, stop flag, start flag, stop hour, stop minute, start hour, then
        // start minute.
        buffer.put((byte) autoOn);
        buffer.put((byte) stopEnabled);
        buffer.put((byte) startEnabled);
        buffer.put((byte) stopHour);
        buffer.put((byte) stopMinute);
        buffer.put((byte) startHour);
        buffer.putShort((short) LogUtil.putByteAndChecksum(buffer, (byte) startMinute, 0, 11));
        return buffer.array();
    }

    /**
     * Action and value are one byte each, so higher bits are dropped; 8 bytes, checksum over 6.
     */
    public static byte[] buildBleSetting(int action, int value) {
        // Action goes at offset 4, value at offset 5, and the checksum at offsets 6 and 7.
        ByteBuffer buffer = LogUtil.putHeader(ByteBuffer.allocate(8), ByteOrder.LITTLE_ENDIAN, (byte) 0x68,
                (byte) 0x23, (short) 2);
        buffer.put((byte) action);
        buffer.putShort((short) LogUtil.putByteAndChecksum(buffer, (byte) value, 0, 6));
        return buffer.array();
    }

    /**
     * Same 8-byte, two-byte-payload shape as buildBleSetting, with clearAll at offset 4 and index
     * at offset 5.
     */
    public static byte[] buildDelete(int clearAll, int index) {
        ByteBuffer buffer = LogUtil.putHeader(ByteBuffer.allocate(8), ByteOrder.LITTLE_ENDIAN, (byte) 0x68,
                (byte) 0x32, (short) 2);
        buffer.put((byte) clearAll);
        buffer.putShort((short) LogUtil.putByteAndChecksum(buffer, (byte) index, 0, 6));
        return buffer.array();
    }

    /**
     * Same shape again: action at offset 4, index at offset 5.
     */
    public static byte[] buildPlayControl(int action, int index) {
        ByteBuffer buffer = LogUtil.putHeader(ByteBuffer.allocate(8), ByteOrder.LITTLE_ENDIAN, (byte) 0x68,
                (byte) 0x35, (short) 2);
        buffer.put((byte) action);
        buffer.putShort((short) LogUtil.putByteAndChecksum(buffer, (byte) index, 0, 6));
        return buffer.array();
    }

    /**
     * Unlike the other setters, the angle fills both payload bytes as a 16-bit little-endian
     * value.
     */
    public static byte[] buildSetAngle(int angle) {
        ByteBuffer buffer = LogUtil.putHeader(ByteBuffer.allocate(8), ByteOrder.LITTLE_ENDIAN, (byte) 0x68,
                (byte) 0x18, (short) 2);
        // Example: angle 300 is written as 0x2C then 0x01; values beyond the short range keep
        // their low 16 bits.
        buffer.putShort((short) angle);
        buffer.putShort((short) Checksum.compute(buffer.array(), 0, 6));
        return buffer.array();
    }

    /**
     * Same 6-byte empty-payload form as buildPlaylistRequest; only the command byte differs.
     */
    public static byte[] buildStatusQuery() {
        ByteBuffer buffer = LogUtil.putHeader(ByteBuffer.allocate(6), ByteOrder.LITTLE_ENDIAN, (byte) 0x68,
                (byte) 0x12, (short) 0);
        buffer.putShort((short) Checksum.compute(buffer.array(), 0, 4));
        return buffer.array();
    }

    /**
     * One-byte payload: 7 bytes, with the value at offset 4 and the checksum over the first 5 in
     * bytes 5 and 6; the next three builders share this form.
     */
    public static byte[] buildQueryCount(int channel) {
        ByteBuffer buffer = LogUtil.putHeader(ByteBuffer.allocate(7), ByteOrder.LITTLE_ENDIAN, (byte) 0x68,
                (byte) 0x37, (short) 1);
        buffer.putShort((short) LogUtil.putByteAndChecksum(buffer, (byte) channel, 0, 5));
        return buffer.array();
    }

    public static byte[] buildMatchCode(int action) {
        ByteBuffer buffer = LogUtil.putHeader(ByteBuffer.allocate(7), ByteOrder.LITTLE_ENDIAN, (byte) 0x68,
                (byte) 0x22, (short) 1);
        buffer.putShort((short) LogUtil.putByteAndChecksum(buffer, (byte) action, 0, 5));
        return buffer.array();
    }

    public static byte[] buildSetBrightness(int level) {
        ByteBuffer buffer = LogUtil.putHeader(ByteBuffer.allocate(7), ByteOrder.LITTLE_ENDIAN, (byte) 0x68,
                (byte) 0x13, (short) 1);
        // A level of 256 or more wraps, since only its low byte is sent: 256 becomes 0 and 300
        // becomes 44.
        buffer.putShort((short) LogUtil.putByteAndChecksum(buffer, (byte) level, 0, 5));
        return buffer.array();
    }

    public static byte[] buildSetLightMode(int mode) {
        ByteBuffer buffer = LogUtil.putHeader(ByteBuffer.allocate(7), ByteOrder.LITTLE_ENDIAN, (byte) 0x68,
                (byte) 0x24, (short) 1);
        buffer.putShort((short) LogUtil.putByteAndChecksum(buffer, (byte) mode, 0, 5));
        return buffer.array();
    }

}
