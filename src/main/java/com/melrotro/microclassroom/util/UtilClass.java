/*
 * Splits a file name at its last dot into the extension and the base name.
 */
package com.melrotro.microclassroom.util;

public class UtilClass {
	public static String GetFileExtensionName(String fileName) {
		if (fileName == null || fileName.length() == 0) {
			return "";
		} else {
			// "a.b.mp4" gives ".mp4", dot included, and a name without a dot comes back whole. The
			// whole string is searched, so a dot in a directory name also counts.
			int pos = fileName.lastIndexOf("."); // 先得到.的位置，截取从.开始，到字符串结尾的字符串即可
			if (pos != -1) {
				fileName = fileName.substring(pos, fileName.length());
			}
			return fileName;
		}
	}

	public static String GetFileName(String fileName) {
		if (fileName == null || fileName.length() == 0) {
			return "";
		} else {
			// "a.b.mp4" gives "a.b"; a name without a dot comes back unchanged.
			int pos = fileName.lastIndexOf("."); // 先得到.的位置，截取从开头到.之前的字符串即可
			if (pos != -1) {
				fileName = fileName.substring(0, pos);
			}
			return fileName;
		}
	}
}
