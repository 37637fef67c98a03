/*
 * Reads the total and free bytes of the data partition through StatFs, and formats byte counts
 * with 1024-based units. The methods share nothing but the UNITS table.
 */
package com.melrotro.microclassroom.util;

import android.os.Environment;
import android.os.StatFs;

import java.text.DecimalFormat;

/**
 * 手机内部存储空间大小
 */
public class FileSizeUtil {
	private static final String[] UNITS = { "B", "KB", "MB", "GB", "TB" };

	/**
	 * 内部存储可用空间（字节）
	 */
	public static long getAvailableInternalMemorySize() {
		try {
			StatFs stat = new StatFs(Environment.getDataDirectory().getPath());
			// Block count times block size, computed as longs. A StatFs failure on the path yields
			// 0.
			return stat.getAvailableBlocksLong() * stat.getBlockSizeLong();
		} catch (IllegalArgumentException e) {
			e.printStackTrace();
			return 0;
		}
	}

	/**
	 * 内部存储总空间（字节）
	 */
	public static long getTotalInternalMemorySize() {
		try {
			StatFs stat = new StatFs(Environment.getDataDirectory().getPath());
			return stat.getBlockCountLong() * stat.getBlockSizeLong();
		} catch (IllegalArgumentException e) {
			e.printStackTrace();
			return 0;
		}
	}

	/**
	 * 字节数转为带单位的文字，如 1536 → "1.50KB"。
	 * 
	 * @param size 字节数
	 * @param shorter true时最多保留一位小数（"1.5KB"），false时保留两位（"1.50KB"）
	 */
	public static String formatFileSize(long size, boolean shorter) {
		if (size < 0) {
			size = 0;
		}
		double value = size;
		int unit = 0;
		// Divides by 1024 until the value is under 1024 or the unit is TB. For example, 1536 stops
		// at 1.5 with unit 1 and prints 1.5KB or 1.50KB, while 500 stays at 500B with no decimals.
		while (value >= 1024 && unit < UNITS.length - 1) {
			value = value / 1024;
			unit++;
		}
		DecimalFormat df;
		if (unit == 0) {
			df = new DecimalFormat("0");
		} else if (shorter) {
			df = new DecimalFormat("0.#");
		} else {
			df = new DecimalFormat("0.00");
		}
		return df.format(value) + UNITS[unit];
	}
}
