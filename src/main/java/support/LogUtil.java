package support;

import android.util.Log;

import device.protocol.Checksum;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/**
 * String-building and frame helpers shared by the packet builders and loggers.
 */
public class LogUtil {

    public static StringBuilder newBuilder(String text) {
        return new StringBuilder(text);
    }

    public static String concat(StringBuilder builder, String... parts) {
        for (String part : parts) {
            builder.append(part);
        }
        return builder.toString();
    }

    public static void logError(Exception e, StringBuilder message, String tag) {
        Log.e(tag, message.append(e.getMessage()).toString());
    }

    /**
     * Sets the order and writes the 4-byte frame header: head, command, payload length.
     */
    public static ByteBuffer putHeader(ByteBuffer buffer, ByteOrder order, byte head, byte command, short length) {
        buffer.order(order);
        buffer.put(head);
        buffer.put(command);
        buffer.putShort(length);
        return buffer;
    }

    /**
     * Writes the last payload byte and returns the checksum of buffer bytes [off, off+len).
     */
    public static int putByteAndChecksum(ByteBuffer buffer, byte value, int off, int len) {
        buffer.put(value);
        return Checksum.compute(buffer.array(), off, len);
    }
}
