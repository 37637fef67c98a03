/*
 * Shows a toast from any thread. Every overload ends in show(Context, String, int), which ignores
 * a null context or text and uses the application context when there is one. On the main looper it
 * shows the toast at once. On any other thread it posts the toast to one shared main-looper
 * handler, which is built on first use.
 */
package com.melrotro.microclassroom.util;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.widget.Toast;

/**
 * 统一的Toast提示。
 * 
 * 用应用级Context创建，界面关闭后也不会持有Activity；在子线程调用时转到主线程显示。
 */
public class ToastUtil {
	/**
	 * Built at most once by getMainHandler and reused by every later call from a background
	 * thread.
	 */
	private static Handler mainHandler;

	public static void show(Context context, String text) {
		show(context, text, Toast.LENGTH_SHORT);
	}

	/**
	 * @param duration Toast.LENGTH_SHORT(0) 或 Toast.LENGTH_LONG(1)
	 */
	public static void show(Context context, final String text, final int duration) {
		if (context == null || text == null) {
			return;
		}
		Context appContext = context.getApplicationContext();
		final Context ctx = appContext != null ? appContext : context;
		// Toasts are made and shown directly only on the main thread. Any other caller's toast
		// runs later, when the main looper processes the posted Runnable.
		if (Looper.myLooper() == Looper.getMainLooper()) {
			Toast.makeText(ctx, text, duration).show();
		} else {
			getMainHandler().post(new Runnable() {
				@Override
				public void run() {
					Toast.makeText(ctx, text, duration).show();
				}
			});
		}
	}

	public static void show(Context context, int resId) {
		show(context, resId, Toast.LENGTH_SHORT);
	}

	public static void show(Context context, int resId, int duration) {
		// The null check comes before getString, so a missing context never reaches the resource
		// lookup.
		if (context == null) {
			return;
		}
		show(context, context.getString(resId), duration);
	}

	private static synchronized Handler getMainHandler() {
		if (mainHandler == null) {
			mainHandler = new Handler(Looper.getMainLooper());
		}
		return mainHandler;
	}
}
