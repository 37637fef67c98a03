/*
 * Measures and clears on-disk cache. Recursive walks either sum file lengths or delete children
 * depth-first, and cleanInternalCache hands the app cache directory to that same delete.
 * getFormatSize turns a byte count into a unit string, using scale for two-decimal half-up
 * rounding. The methods share no state.
 */
package com.melrotro.microclassroom.util;

import android.content.Context;

import java.io.File;
import java.math.BigDecimal;

/**
 * 缓存清理：计算目录大小、删除目录下的文件
 */
public class DataCleanManager {

	/**
	 * 清除本应用内部缓存(/data/data/包名/cache)
	 */
	public static void cleanInternalCache(Context context) {
		deleteFilesByDirectory(context.getCacheDir());
	}

	/**
	 * 删除目录下的全部内容（含子目录），目录本身保留。传入的不是目录时不做处理。
	 */
	public static void deleteFilesByDirectory(File directory) {
		if (directory == null || !directory.exists() || !directory.isDirectory()) {
			return;
		}
		File[] files = directory.listFiles();
		if (files == null) {
			return;
		}
		for (File item : files) {
			if (item.isDirectory()) {
				// Children are emptied first because File.delete removes a directory only when it
				// is empty; a failed delete is ignored and the walk goes on.
				deleteFilesByDirectory(item);
			}
			item.delete();
		}
	}

	/**
	 * 目录（或文件）的总字节数；不存在时为0。
	 */
	public static long getFolderSize(File file) throws Exception {
		long size = 0;
		if (file == null || !file.exists()) {
			return 0;
		}
		if (!file.isDirectory()) {
			return file.length();
		}
		File[] fileList = file.listFiles();
		// listFiles returns null on an I/O error or missing permission, so an unreadable directory
		// counts as 0 instead of throwing.
		if (fileList == null) {
			return 0;
		}
		for (File item : fileList) {
			if (item.isDirectory()) {
				size = size + getFolderSize(item);
			} else {
				size = size + item.length();
			}
		}
		return size;
	}

	/**
	 * 格式化单位：0 → "0KB"，512 → "512B"，1536 → "1.50KB"，3145728 → "3.00MB"
	 * 
	 * @param size 字节数
	 */
	public static String getFormatSize(double size) {
		// Each step divides by 1024 and returns at the first unit below 1. For example, 1536 gives
		// kiloByte 1.5, which is under 1024, so the result is 1.50KB; a negative size falls into
		// the first branch and prints 0KB.
		double kiloByte = size / 1024;
		if (kiloByte < 1) {
			return size <= 0 ? "0KB" : ((long) size) + "B";
		}
		double megaByte = kiloByte / 1024;
		if (megaByte < 1) {
			return scale(kiloByte) + "KB";
		}
		double gigaByte = megaByte / 1024;
		if (gigaByte < 1) {
			return scale(megaByte) + "MB";
		}
		double teraBytes = gigaByte / 1024;
		if (teraBytes < 1) {
			return scale(gigaByte) + "GB";
		}
		return scale(teraBytes) + "TB";
	}

	private static String scale(double value) {
		// Going through Double.toString rounds the shortest decimal text of the double, so 1.005
		// becomes 1.01 rather than following the binary value 1.00499….
		return new BigDecimal(Double.toString(value)).setScale(2,
				BigDecimal.ROUND_HALF_UP).toPlainString();
	}
}
