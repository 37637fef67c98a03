/*
 * Shared helpers for the course and download tests. They build a seeded Course as the course list
 * would, open the course detail screen, find and tap list rows and popup items, confirm dialogs,
 * and drive the app's download manager. openCourse resets per-test state (login, queued downloads
 * and the FileProvider path cache) before starting the screen, so a test never sees files or
 * downloads left by an earlier one. Network and the Wi-Fi reminder setting are set through the
 * Robolectric shadows and shared preferences.
 */
package com.melrotro.microclassroom.activity;

import static org.junit.Assert.assertArrayEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.view.View;
import android.widget.AbsListView;
import android.widget.PopupWindow;

import com.google.gson.JsonObject;
import com.lidroid.xutils.exception.DbException;
import com.lidroid.xutils.http.HttpHandler;
import com.melrotro.microclassroom.AppTestSupport;
import com.melrotro.microclassroom.bean.Course;
import com.melrotro.microclassroom.bean.ResourceDownload;
import com.melrotro.microclassroom.service.DownloadService;
import com.melrotro.microclassroom.util.ConstantUtil;
import com.melrotro.microclassroom.util.DownloadManager;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowNetworkInfo;

import stubserver.Store;

/** 课程与下载测试共用：种子课程、打开课程详情、操作列表行与弹出框、下载管理。 */
final class CourseTestSupport {

	private CourseTestSupport() {
	}

	/** 种子课程，如课程列表解析所得。 */
	static Course course(int id) {
		// Fills id, name, icon, teacher name and ResMenuStatus from the store row; the teacher
		// name is looked up from the TeacherId.
		Store store = AppTestSupport.server().store();
		JsonObject row = store.byId("courses", id);
		Course course = new Course();
		course.setId(String.valueOf(id));
		course.setName(Store.str(row, "Name"));
		course.setIconName(Store.str(row, "PicName"));
		course.setTeachName(store.userName(Store.num(row, "TeacherId")));
		course.setResMenuStatus(Store.num(row, "ResMenuStatus"));
		return course;
	}

	/** 以该用户登录、清空下载，打开课程详情并等资源列表显示。 */
	static MicroCourseTwoActivity openCourse(int userId, int courseId) {
		AppTestSupport.logIn(userId);
		// Downloads and FileProvider paths persist across tests, so both are cleared before the
		// screen starts.
		clearDownloads();
		freshFileProvider();
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), MicroCourseTwoActivity.class);
		intent.putExtra("course", course(courseId));
		MicroCourseTwoActivity activity = Robolectric.buildActivity(MicroCourseTwoActivity.class, intent).setup().get();
		// The resource list loads asynchronously, so the helper waits for more than one child.
		AppTestSupport.waitFor(() -> list(activity, R.id.lv_course_dir).getChildCount() > 1);
		return activity;
	}

	static AbsListView list(android.app.Activity activity, int id) {
		return (AbsListView) activity.findViewById(id);
	}

	/** 列表中含该文字的行。 */
	static View row(AbsListView list, String text) {
		// Runs pending main-looper work first so the list is laid out. Only attached children are
		// searched, so a row that is not laid out is never found.
		shadowOf(Looper.getMainLooper()).idle();
		ArrayList<View> found = new ArrayList<View>();
		for (int i = 0; i < list.getChildCount(); i++) {
			// found only fills on a match, so the first child holding the text is returned. When
			// no child matches, an AssertionError is thrown rather than returning null.
			list.getChildAt(i).findViewsWithText(found, text, View.FIND_VIEWS_WITH_TEXT);
			if (!found.isEmpty()) {
				return list.getChildAt(i);
			}
		}
		throw new AssertionError("no row " + text);
	}

	static void click(AbsListView list, String text) {
		View v = row(list, text);
		// Uses the row's real position and the adapter's id for that position, as a user's tap
		// would.
		int position = list.getPositionForView(v);
		list.performItemClick(v, position, list.getItemIdAtPosition(position));
	}

	/** 点该行的“更多”，等弹出框显示。 */
	static View more(AbsListView list, String text) {
		// Remembers the popup shown before the tap, so the wait ends only for a newly shown popup,
		// not for one left from an earlier call.
		PopupWindow before = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
		row(list, text).findViewById(R.id.iv_more).performClick();
		AppTestSupport.waitFor(() -> {
			PopupWindow p = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
			return p != before && p.isShowing();
		});
		return shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
	}

	static void more(AbsListView list, String text, int item) {
		more(list, text).findViewById(item).performClick();
	}

	/** 该界面最近启动的界面类名。 */
	static String started(android.app.Activity activity) {
		return shadowOf(activity).getNextStartedActivity().getComponent().getClassName();
	}

	/**
	 * Taps the positive button of the latest dialog, then idles the main looper so work posted by
	 * the click runs.
	 */
	static void confirm() {
		((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	static String dialogMessage() {
		return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
	}

	static DownloadManager downloads() {
		return DownloadService.getDownloadManager(RuntimeEnvironment.getApplication());
	}

	/** 下载管理里该资源的下标，没有时为-1。 */
	static int indexOf(int resId) {
		// A linear scan by resource id over the download manager; returns -1 when the resource is
		// not queued.
		for (int i = 0; i < downloads().getDownloadInfoListCount(); i++) {
			if (downloads().getResourceInfo(i).getResId() == resId) {
				return i;
			}
		}
		return -1;
	}

	static HttpHandler.State state(int resId) {
		// The resource must already be queued; otherwise indexOf gives -1 as the index.
		return downloads().getDownloadInfo(indexOf(resId)).getState();
	}

	static void waitDownloaded(int resId) {
		// The index check comes first, so state is only read for a queued resource.
		AppTestSupport.waitFor(() -> indexOf(resId) >= 0 && state(resId) == HttpHandler.State.SUCCESS);
	}

	/** 如资源列表的下载那样把种子资源(带课程信息)交给下载管理；url为null时用服务器地址。 */
	static void queue(int resId, String url) throws DbException {
		JsonObject row = AppTestSupport.server().store().byId("resources", resId);
		Course course = course(Store.num(row, "CourseId"));
		ResourceDownload res = new ResourceDownload();
		res.setResId(resId);
		res.setName(Store.str(row, "Name"));
		res.setResName(Store.str(row, "ResName"));
		res.setResSize("0.1M");
		res.setIsShow(1);
		res.setCourseId(course.getId());
		res.setCourseName(course.getName());
		res.setTeacherName(course.getTeachName());
		// A null url becomes ConstantUtil.VIDEO_BASE_URL plus the resource's file name.
		downloads().addNewDownload(res, url != null ? url : ConstantUtil.VIDEO_BASE_URL + res.getResName(), "",
				stored(res.getResName()).getPath(), true, false, null);
	}

	static void clearDownloads() {
		try {
			// Removing index 0 until the count is zero empties the list, whatever order it holds.
			// A DbException becomes an AssertionError so the test fails.
			while (downloads().getDownloadInfoListCount() > 0) {
				downloads().removeDownload(downloads().getDownloadInfo(0));
			}
		} catch (DbException e) {
			throw new AssertionError(e);
		}
	}

	/** Wi-Fi已连或未连(默认仍有移动网络)。 */
	static void wifi(boolean connected) {
		ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication()
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		// Replaces only the Wi-Fi entry; the connected flag decides whether Wi-Fi counts as
		// connected.
		shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_WIFI, ShadowNetworkInfo.newInstance(
				NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, connected));
	}

	/** “非Wi-Fi下载提醒”设置。 */
	static void remind(boolean on) {
		// commit writes synchronously, so the screen reads the new value straight away.
		RuntimeEnvironment.getApplication().getSharedPreferences(ConstantUtil.FILE_NAME_SHARE, Context.MODE_PRIVATE).edit()
				.putBoolean("isWifiRemind", on).commit();
	}

	/** FileProvider按授权名缓存路径，而每个测试的文件目录不同：清掉前一个测试的缓存。 */
	static void freshFileProvider() {
		try {
			// Reflection clears FileProvider's static sCache so the next content URI is built from
			// the current test's directories.
			java.lang.reflect.Field cache = android.support.v4.content.FileProvider.class.getDeclaredField("sCache");
			cache.setAccessible(true);
			((java.util.Map<?, ?>) cache.get(null)).clear();
		} catch (ReflectiveOperationException e) {
			throw new AssertionError(e);
		}
	}

	/**
	 * Downloaded and decoded files live in the app's external files directory.
	 */
	static File stored(String name) {
		return new File(RuntimeEnvironment.getApplication().getExternalFilesDir(null), name);
	}

	/** 文件内容是桩服务器上该资源的原文：按4.3节包装后等于服务器上的文件。 */
	static void assertPlain(String resName, File file) throws Exception {
		// The device file, once passed through Store.wrap, must equal the server's file byte for
		// byte.
		assertArrayEquals(Files.readAllBytes(new File(AppTestSupport.server().store().resourceDir(), resName).toPath()),
				Store.wrap(Files.readAllBytes(file.toPath())));
	}

	/** 把碎片放进一个空界面显示。 */
	static android.app.Activity host(android.app.Fragment fragment) {
		// A blank activity hosts the fragment, and commitNow attaches the fragment before host
		// returns.
		android.app.Activity host = Robolectric.buildActivity(android.app.Activity.class).setup().get();
		host.getFragmentManager().beginTransaction().add(android.R.id.content, fragment).commitNow();
		return host;
	}
}
