/*
 * Service whose only job here is to own a single DownloadManager, stored in a static field and
 * guarded by the class lock. onBind returns null, so clients cannot bind to it. onDestroy stops
 * every download on the shared manager but keeps the instance.
 */
package com.melrotro.microclassroom.service;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;

import com.lidroid.xutils.exception.DbException;
import com.melrotro.microclassroom.util.DownloadManager;

/**
 * 持有应用唯一的 DownloadManager。
 * 
 * 调用方只用 getDownloadManager：第一次调用时用应用级 Context 创建，之后无论传入 Activity、
 * Fragment 所在的 Activity 还是应用 Context，都返回同一个实例。本类不会自己启动服务；
 * 若服务被启动后又被系统销毁，停止全部未完成的下载（进度已写库，可继续）。
 */
public class DownloadService extends Service {
	private static DownloadManager downloadManager;

	public static synchronized DownloadManager getDownloadManager(Context context) {
		if (downloadManager == null) {
			// The application context keeps the long-lived manager from holding on to an Activity.
			// The passed context is used only if getApplicationContext returns null.
			Context appContext = context.getApplicationContext();
			downloadManager = new DownloadManager(appContext != null ? appContext
					: context);
		}
		return downloadManager;
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public void onDestroy() {
		DownloadManager manager;
		// The field is read under the same class lock that getDownloadManager uses.
		// stopAllDownload then runs outside the lock, so a slow stop does not block callers
		// fetching the manager.
		synchronized (DownloadService.class) {
			manager = downloadManager;
		}
		if (manager != null) {
			try {
				// The field is not cleared, so later getDownloadManager calls return this same
				// stopped manager.
				manager.stopAllDownload();
			} catch (DbException e) {
				e.printStackTrace();
			}
		}
		super.onDestroy();
	}
}
