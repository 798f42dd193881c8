/*
 * Formats the current local time as a compact stamp: eight date digits, an underscore, then six
 * time digits.
 */
package app.util;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;

/**
 * Timestamp讲成可读形式通用用函数
 * 
 *
 */
public class TimestampUtil {

	/**
	 * 将当前时间格式化成"yyyyMMdd_HHmmss"格式字符串返回
	 */
	public static String formatTimestamp() {
		Calendar cal = Calendar.getInstance();
		// A new formatter on each call, since SimpleDateFormat instances are not thread-safe;
		// Locale.ENGLISH keeps the output independent of the device locale.
		SimpleDateFormat formatter = new SimpleDateFormat("yyyyMMdd_HHmmss",
				Locale.ENGLISH);
		return formatter.format(cal.getTime());

	}

	static {
		// 各种版本的qq包名
		String[] qqPackages = new String[] { "com.tencent.mobileqq",
				"com.tencent.mobileqqi", "com.tencent.minihd.qq",
				"com.tencent.qqlite", "com.tencent.qq.kddi", "com.tencent.tim",
				"com.tencent.eim" };
	}
}
