/*
 * Formats the current time and durations as strings, and throttles repeated clicks by comparing
 * millisecond timestamps. All methods are static; the only state is one shared formatter used for
 * HH:mm:ss durations.
 */
package com.melrotro.microclassroom.util;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

public class CurrentTimeUtils {
	/**
	 * 得到指定格式的当前时间
	 *
	 * @param pattern
	 * @return
	 */
	public static String getCurrentTime(String pattern) {
		Date d = new Date();

		// The pattern is applied with the device's default locale.
		SimpleDateFormat sf = new SimpleDateFormat(pattern, Locale.getDefault());

		return sf.format(d);
	}

	/**
	 * 得到当前时间，格式为：yyyy-MM-dd  HH:mm:ss
	 *
	 * @return
	 */
	public static String getCurrentTime() {

		return getCurrentTime("yyyy-MM-dd  HH:mm:ss");
	}

	/**
	 * 判断两个时间之间是否大于1秒，防止按钮的重复点击
	 *
	 * @param currentTime
	 * @param lastTime
	 * @return
	 */
	public static boolean getIntervalTime(long currentTime, long lastTime) {
		boolean result = false;
		// Strictly more than one second: 1000 ms apart returns false, 1001 returns true.
		if (currentTime - lastTime > 1000) {
			result = true;
		}
		return result;
	}

	// 以UTC时区格式化，使毫秒数按时长显示为HH:mm:ss
	private static final SimpleDateFormat formater = new SimpleDateFormat(
			"HH:mm:ss");

	static {
		formater.setTimeZone(TimeZone.getTimeZone("GMT+00:00"));
	}

	/**
	 * 3725000 ms gives 01:02:05; hours wrap at 24, so 25 hours prints 01:00:00.
	 */
	public static String getHMSStr(long millSeconds) {
		return formater.format(millSeconds);
	}

	/**
	 * 格式补齐，如2替换为02
	 *
	 * @param a
	 * @return
	 */
	private static String supplyChar(int a) {
		String smin = String.valueOf(a);
		// Only one-character values are padded: 7 becomes 07, while 100 and -5 stay as they are.
		if (smin.length() == 1) {
			smin = "0" + smin;
		}
		return smin;
	}

	/**
	 * 时间转换成00:00格式
	 *
	 * @param currentSeconds
	 * @return
	 */
	public static String getTimeStr(int currentSeconds) {
		// Minutes are not capped at 60: 125 gives 02:05 and 3725 gives 62:05. The if only skips a
		// zero remainder, which would leave s at 0 anyway.
		int s = 0;
		// 秒
		if (currentSeconds % 60 != 0) {
			s = currentSeconds % 60;
		}
		// 分
		int min = currentSeconds / 60;
		String smin = supplyChar(min);
		String ss = supplyChar(s);
		return smin + ":" + ss;
	}

	/**
	 * 时间转换成00分00秒格式
	 *
	 * @param currentSeconds
	 * @return
	 */
	public static String getTimeStrWithUnits(int currentSeconds) {
		// Same split as getTimeStr, so 125 gives 02分05秒.
		int s = 0;
		// 秒
		if (currentSeconds % 60 != 0) {
			s = currentSeconds % 60;
		}
		// 分
		int min = currentSeconds / 60;
		String smin = supplyChar(min);
		String ss = supplyChar(s);
		return smin + "分" + ss + "秒";
	}
}
