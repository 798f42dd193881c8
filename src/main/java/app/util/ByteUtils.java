/*
 * Converts between primitive values, strings and byte arrays: hex text, big-endian int and long
 * bytes, low-order little-endian int bytes, byte-bounded UTF-8 prefixes and joined arrays. Every
 * method is static and shares no state beyond the digit table.
 */
package app.util;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.Charset;
import java.util.Arrays;

public class ByteUtils {

	/**
	 * Uppercase digit for each nibble value 0 to 15, used by both hex formatters.
	 */
	public static final char[] HEX_DIGITS = "0123456789ABCDEF".toCharArray();

	/**
	 * 以十六进制字符串形式，返回字节数组
	 * 
	 * @param bytes
	 *            输入的字节数组
	 * @return 指定字节数组的十六进制字符串
	 */
	public static String toHex(byte[] bytes) {
		if (bytes == null || bytes.length == 0) {
			return "";
		}
		// Two chars per byte, high nibble first; masking with 0xFF turns a byte of -1 into 255, so
		// it prints "FF" instead of indexing with a sign-extended value.
		char[] resultChars = new char[bytes.length * 2];
		for (int i = 0; i < bytes.length; i++) {
			int value = bytes[i] & 0xFF;
			resultChars[i * 2] = HEX_DIGITS[value >>> 4];
			resultChars[i * 2 + 1] = HEX_DIGITS[value & 0xF];
		}
		return new String(resultChars);
	}

	/**
	 * 以十六进制字符串形式(带分隔符)，返回字节数组
	 * 
	 */
	public static String toHexWithSeparator(byte[] bytes, char separator) {
		if (bytes == null || bytes.length == 0) {
			return "";
		}
		// Three slots per byte; for {0x01, 0xAB} with ':' the array holds "01:AB:" and the final
		// char is dropped, giving "01:AB".
		char[] resultChars = new char[bytes.length * 3];
		for (int i = 0; i < bytes.length; i++) {
			int value = bytes[i] & 0xFF;
			resultChars[i * 3] = HEX_DIGITS[value >>> 4];
			resultChars[i * 3 + 1] = HEX_DIGITS[value & 0xF];
			resultChars[i * 3 + 2] = separator;
		}
		// the separator of the last pair is redundant
		return new String(resultChars, 0, resultChars.length - 1);
	}

	/**
	 * 将int值转换为字节数组
	 */
	public static byte[] intToBytes(int value) {
		// Big-endian by ByteBuffer's default, so 0x11223344 gives {0x11, 0x22, 0x33, 0x44}.
		return ByteBuffer.allocate(4).putInt(value).array();
	}
	public static byte[] intToBytesLittleEndian(int value, int bytesCount) {
		ByteBuffer buf = ByteBuffer.allocate(4).order(ByteOrder.LITTLE_ENDIAN);
		buf.putInt(value);
		buf.position(0);
		// Counts above 4 are capped, and the result keeps the low-order bytes first, so 0x12345678
		// with a count of 2 gives {0x78, 0x56}. A negative count fails when the array is created.
		bytesCount = bytesCount >= 4 ? 4 : bytesCount;
		byte[] result = new byte[bytesCount];
		buf.get(result);
		buf.clear();
		return result;
	}
	/**
	 * 将long值转换为字节数组
	 */
	public static byte[] longToBytes(long value) {
		final ByteBuffer bb = ByteBuffer.allocate(8);
		// Absolute put at index 0, so the backing array holds all 8 big-endian bytes with no flip
		// needed.
		bb.putLong(0, value);
		return bb.array();
	}

	/**
	 * 传入一个String转换为utf-8的byte数组，超过指定长度时按字符截断
	 */
	public static byte[] utf8Truncate(String value, int length) {
		// An empty string returns at once; a null value fails here.
		if (value.isEmpty())
			return new byte[0];

		try {
			byte[] utf8 = value.getBytes("UTF-8");
			if (utf8.length <= length)
				return utf8;
			byte[] temp = new byte[length];
			System.arraycopy(utf8, 0, temp, 0, length);
			// Decoding the cut bytes turns a partial trailing sequence into a replacement char, so
			// tempString.length() estimates how many chars of value fit. For "aé" with a limit of
			// 2, bytes 61 C3 decode to two chars, "aé" re-encodes to 3 bytes, and the fallback
			// below keeps "a".
			String tempString = new String(temp, Charset.forName("UTF-8"));
			// A cut inside a surrogate pair (a char outside the basic plane) leaves the whole pair out.
			if (Character.isHighSurrogate(value.charAt(tempString.length() - 1)))
				tempString = tempString.substring(0, tempString.length() - 1);
			utf8 = value.substring(0, tempString.length()).getBytes(
					"UTF-8");
			// Holds when the cut fell on a char boundary; otherwise one more char is dropped.
			if (utf8.length <= length)
				return utf8;

			utf8 = value.substring(0, tempString.length() - 1).getBytes(
					"UTF-8");
			return utf8;
		} catch (Exception ex) {

		}
		// Reached only when encoding threw.
		return new byte[0];

	}

	/**
	 * 传入两个byte数组，返回合并后的byte数组
	 */
	public static byte[] concat(byte[] bytes1, byte[] bytes2) {

		// The copy is sized for both arrays with bytes1 at the front; bytes2 then fills the zeroed
		// tail.
		byte[] ret = Arrays.copyOf(bytes1, bytes1.length + bytes2.length);
		System.arraycopy(bytes2, 0, ret, bytes1.length, bytes2.length);

		return ret;
	}
}
