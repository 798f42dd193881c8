package app.util;

import android.util.Base64;

public class ByteEncoder {

	/**
	 * Base64 text of bytes (one line, standard alphabet); "" for null or empty input.
	 */
	public static String encode(byte[] bytes) {
		if (bytes == null || bytes.length == 0) {
			return "";
		}
		return Base64.encodeToString(bytes, Base64.NO_WRAP);
	}
}
