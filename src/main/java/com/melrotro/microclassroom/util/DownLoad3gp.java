/*
 * Chooses and creates the directory for .3gp voice files at construction: a 3gp folder under the
 * external cache directory, or under the internal cache directory when there is none.
 */
package com.melrotro.microclassroom.util;

import android.content.Context;

import java.io.File;

/**
 * 语音（.3gp）文件的本地存放目录。
 * 
 * 创建时准备好目录：优先放在外部缓存目录下的 3gp/，外部存储不可用时放在内部缓存目录下。
 * 清除缓存（DataCleanManager.cleanInternalCache）时内部目录里的语音一并删除。
 */
public class DownLoad3gp {
	private static final String DIR_NAME = "3gp";

	private final Context context;
	private final File directory;

	public DownLoad3gp(Context context) {
		this.context = context.getApplicationContext() != null ? context
				.getApplicationContext() : context;
		// getExternalCacheDir returns null when shared storage is not available.
		File base = this.context.getExternalCacheDir();
		if (base == null) {
			base = this.context.getCacheDir();
		}
		directory = new File(base, DIR_NAME);
		if (!directory.exists()) {
			directory.mkdirs();
		}
	}
}
