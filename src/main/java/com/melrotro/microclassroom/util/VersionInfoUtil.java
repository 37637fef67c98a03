/*
 * Reads the installed package's versionName through PackageManager. It returns an empty string
 * when the package lookup fails or the name is null.
 */
package com.melrotro.microclassroom.util;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

/**
 * 版本信息
 */
public class VersionInfoUtil {

	/**
	 * 当前安装包的versionName，如"1.0.3"。取不到时返回空串（调用方按"."拆分后比较）。
	 */
	public static String getVersionName(Context context) {
		try {
			PackageManager pm = context.getPackageManager();
			PackageInfo info = pm.getPackageInfo(context.getPackageName(), 0);
			if (info.versionName != null) {
				return info.versionName;
			}
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		// Reached both when the lookup throws and when versionName is null.
		return "";
	}
}
