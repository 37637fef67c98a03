/*
 * Sends info logs to android.util.Log, gated by one compile-time DEBUG flag.
 */
package com.melrotro.microclassroom.util;

import android.util.Log;

/**
 * 日志工具类
 * 
 *
 */
public class LogUtil {
	/**
	 * Setting this false silences every LogUtil.i call in the app.
	 */
	private static final boolean DEBUG = true;
	
	public static void i(String TAG, String info) {
		if (DEBUG) {
			Log.i(TAG, info);
		}
	}
}
