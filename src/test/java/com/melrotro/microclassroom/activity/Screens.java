/*
 * Helpers shared by the tests of the start, login and main screens. They cover starting screens as
 * a logged-in user, waiting for the next started Intent, finding the visible fragment, editing the
 * stub server's tables and version record, inspecting and driving pull-to-refresh lists, and
 * faking network changes. The waits use AppTestSupport.waitFor so that asynchronous replies have
 * time to arrive. StalledDownload is meant for try-with-resources, so that its socket and its
 * download entry are always removed.
 */
package com.melrotro.microclassroom.activity;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Fragment;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;

import com.google.gson.JsonObject;
import com.melrotro.microclassroom.AppTestSupport;
import com.melrotro.microclassroom.bean.DownloadInfo;
import com.melrotro.microclassroom.bean.ResourceDownload;
import com.melrotro.microclassroom.service.DownloadService;
import com.melrotro.microclassroom.util.DownloadManager;

import java.io.File;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.List;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import stubserver.Store;

/** 启动、登录、主界面各测试共用的操作。 */
final class Screens {

	private Screens() {
	}

	static MainActivity startMain(int userId) {
		AppTestSupport.logIn(userId);
		return Robolectric.buildActivity(MainActivity.class).setup().get();
	}

	/** 等到界面启动下一个界面，返回其Intent。 */
	static Intent nextStarted(final Activity activity) {
		// peek leaves the Intent queued; the following get removes it, so a later call sees the
		// next one.
		AppTestSupport.waitFor(() -> shadowOf(activity).peekNextStartedActivity() != null);
		return shadowOf(activity).getNextStartedActivity();
	}

	static String nextScreen(Activity activity) {
		return nextStarted(activity).getComponent().getClassName();
	}

	/** 在登录界面登录，等到有界面启动或出现提示；返回启动的Intent(没有则为null)。 */
	static Intent logIn(String account, String pwd) {
		final LoginActivity activity = Robolectric.buildActivity(LoginActivity.class).setup().get();
		// Clears earlier toasts so that a stale toast cannot end the wait below.
		ShadowToast.reset();
		((EditText) activity.findViewById(R.id.account)).setText(account);
		((EditText) activity.findViewById(R.id.pwd_login)).setText(pwd);
		activity.findViewById(R.id.login).performClick();
		AppTestSupport.waitFor(() -> shadowOf(activity).peekNextStartedActivity() != null
				|| ShadowToast.getTextOfLatestToast() != null);
		// Returns null when only a toast appeared, for example when the login was refused.
		return shadowOf(activity).getNextStartedActivity();
	}

	/** 容器中正显示的Fragment。 */
	static Fragment shownIn(MainActivity main, int container) {
		// Runs pending main-thread work first so that fragment transactions already committed are
		// applied before the search.
		shadowOf(Looper.getMainLooper()).idle();
		for (Fragment f : main.getFragmentManager().getFragments()) {
			if (f.getId() == container && !f.isHidden()) {
				return f;
			}
		}
		return null;
	}

	static Fragment shownPage(MainActivity main) {
		return shownIn(main, R.id.content_fragment);
	}

	/** 服务器上发布的版本。 */
	static void serverVersion(String name, String apk) {
		JsonObject version = AppTestSupport.server().store().record("version");
		version.addProperty("VersionName", name);
		version.addProperty("VersionRes", apk);
	}

	/** 在服务器上加count行(复制第一行，改field)。 */
	static List<JsonObject> addRows(String table, String field, int count) {
		Store store = AppTestSupport.server().store();
		List<JsonObject> added = new ArrayList<JsonObject>();
		for (int i = 0; i < count; i++) {
			// deepCopy leaves the first row unchanged; the Id is removed so the store gives each
			// copy its own Id.
			JsonObject row = store.rows(table).get(0).deepCopy();
			row.remove("Id");
			row.addProperty(field, "加的" + i);
			added.add(store.insert(table, row));
		}
		return added;
	}

	/** 列表的数据行数(不含头部、底部)。 */
	static int rows(ListView list) {
		// The adapter count includes any header and footer views, so both are subtracted.
		return list.getAdapter().getCount() - list.getHeaderViewsCount() - list.getFooterViewsCount();
	}

	/** 列表底部(“加载更多”那一行)。 */
	static View footer(ListView list) {
		// The footer is the adapter's last position; it is built fresh with a null convertView.
		return list.getAdapter().getView(list.getAdapter().getCount() - 1, null, list);
	}

	/** 点列表底部的“加载更多”。 */
	static void loadMore(ListView list) {
		footer(list).performClick();
	}

	/** 下拉刷新的头部或“加载更多”的底部正转着进度圈(两者第一个子视图都是进度圈)。 */
	static boolean spinning(ListView list) {
		// && binds tighter than ||, so the header is checked only when one exists, while the
		// footer is always checked.
		return list.getHeaderViewsCount() > 0 && spins(list.getAdapter().getView(0, null, list))
				|| spins(footer(list));
	}

	private static boolean spins(View row) {
		return ((ViewGroup) row).getChildAt(0).getVisibility() == View.VISIBLE;
	}

	/** 从列表顶部一点点向下拉再松手。 */
	static void pullDown(ListView list) {
		// Every event shares one timestamp; only the y coordinate changes, from 10 down to 700 in
		// 23 moves of 30 pixels.
		long t = SystemClock.uptimeMillis();
		list.onTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 10, 10, 0));
		for (int y = 40; y <= 700; y += 30) {
			list.onTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_MOVE, 10, y, 0));
		}
		list.onTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, 10, 700, 0));
	}

	private static NetworkInfo network(int type, String name, boolean connected) {
		// Marked available, with a connected or disconnected state as requested.
		NetworkInfo info = ShadowNetworkInfo.newInstance(null, type, 0, true,
				connected ? NetworkInfo.State.CONNECTED : NetworkInfo.State.DISCONNECTED);
		// The factory takes no type name, so it is set through reflection on the field the name is
		// read from.
		ReflectionHelpers.setField(info, "mTypeName", name);
		return info;
	}

	/** 切到WiFi或移动网络，并发出网络变化的广播。 */
	static void switchNetwork(Context context, boolean wifi) {
		ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		// The WiFi entry is always registered; the active network is WiFi, or otherwise a
		// connected mobile network.
		NetworkInfo wifiInfo = network(ConnectivityManager.TYPE_WIFI, "WIFI", wifi);
		shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_WIFI, wifiInfo);
		shadowOf(cm).setActiveNetworkInfo(wifi ? wifiInfo : network(ConnectivityManager.TYPE_MOBILE, "MOBILE", true));
		context.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
		// Idling the main looper delivers the broadcast to registered receivers before the caller
		// checks anything.
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** 一个停在半途的下载：服务器接受连接却不回应。 */
	static final class StalledDownload implements AutoCloseable {
		/**
		 * Port 0 picks a free port and the backlog of 1 lets a client connect on loopback, but
		 * nothing ever accepts or answers, so the download never progresses.
		 */
		private final ServerSocket silent = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
		private final DownloadManager dm;
		final DownloadInfo info;

		StalledDownload(Context context) throws Exception {
			dm = DownloadService.getDownloadManager(context);
			ResourceDownload res = new ResourceDownload();
			res.setResId(-13);
			res.setResName("stalled.pdf");
			dm.addNewDownload(res, "http://127.0.0.1:" + silent.getLocalPort() + "/stalled.pdf", "",
					new File(context.getExternalFilesDir(null), "stalled.pdf").getPath(), false, false, null);
			// Takes the last entry, assuming addNewDownload appended the new download to the end
			// of the list.
			info = dm.getDownloadInfo(dm.getDownloadInfoListCount() - 1);
		}

		@Override
		public void close() throws Exception {
			// Removes the download entry before closing the socket.
			dm.removeDownload(info);
			silent.close();
		}
	}
}
