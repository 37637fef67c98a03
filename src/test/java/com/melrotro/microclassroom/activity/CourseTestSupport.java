package com.melrotro.microclassroom.activity;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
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

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowNetworkInfo;

import stubserver.Store;

/** 课程与下载测试共用：按种子数据构造课程、打开课程详情、操作列表行与下载管理。 */
final class CourseTestSupport {

	private CourseTestSupport() {
	}

	/** 种子课程，如课程列表解析所得。 */
	static Course course(int id) {
		Store store = AppTestSupport.server().store();
		JsonObject row = store.byId("courses", id);
		Course course = new Course();
		course.setId(String.valueOf(id));
		course.setName(Store.str(row, "Name"));
		course.setContent(Store.str(row, "Content"));
		course.setIconName(Store.str(row, "PicName"));
		course.setTeachName(store.userName(Store.num(row, "TeacherId")));
		course.setTeachDetail(Store.str(row, "TeachDetail"));
		course.setResMenuStatus(Store.num(row, "ResMenuStatus"));
		return course;
	}

	/** 以该用户登录，清空下载记录，打开课程详情并等资源列表载入。 */
	static MicroCourseTwoActivity openCourse(int userId, int courseId) {
		AppTestSupport.logIn(userId);
		clearDownloads();
		freshFileProvider();
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), MicroCourseTwoActivity.class);
		intent.putExtra("course", course(courseId));
		MicroCourseTwoActivity activity = Robolectric.buildActivity(MicroCourseTwoActivity.class, intent).setup().get();
		AbsListView list = (AbsListView) activity.findViewById(R.id.lv_course_dir);
		AppTestSupport.waitFor(() -> list.getChildCount() > 1);
		return activity;
	}

	/** 列表中显示该文字的行。 */
	static View row(AbsListView list, String text) {
		shadowOf(android.os.Looper.getMainLooper()).idle();
		for (int i = 0; i < list.getChildCount(); i++) {
			View v = list.getChildAt(i);
			if (hasText(v, text)) {
				return v;
			}
		}
		throw new AssertionError("no row " + text);
	}

	private static boolean hasText(View v, String text) {
		if (v instanceof android.widget.TextView && text.equals(((android.widget.TextView) v).getText().toString())) {
			return true;
		}
		if (v instanceof android.view.ViewGroup) {
			for (int i = 0; i < ((android.view.ViewGroup) v).getChildCount(); i++) {
				if (hasText(((android.view.ViewGroup) v).getChildAt(i), text)) {
					return true;
				}
			}
		}
		return false;
	}

	/** 点击列表中显示该文字的行。 */
	static void click(AbsListView list, String text) {
		View v = row(list, text);
		int position = list.getPositionForView(v);
		list.performItemClick(v, position, list.getItemIdAtPosition(position));
	}

	/** 点击该行的“更多”，等弹出框出现，返回它。 */
	static PopupWindow more(AbsListView list, String text) {
		PopupWindow before = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
		row(list, text).findViewById(R.id.iv_more).performClick();
		AppTestSupport.waitFor(() -> {
			PopupWindow p = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
			return p != null && p != before && p.isShowing();
		});
		return shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
	}

	/** 点最新对话框的确定键。 */
	static void confirm() {
		((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(android.os.Looper.getMainLooper()).idle();
	}

	static DownloadManager downloads() {
		return DownloadService.getDownloadManager(RuntimeEnvironment.getApplication());
	}

	/** 下载管理里该资源的下标，没有时为-1。 */
	static int indexOf(int resId) {
		for (int i = 0; i < downloads().getDownloadInfoListCount(); i++) {
			if (downloads().getResourceInfo(i).getResId() == resId) {
				return i;
			}
		}
		return -1;
	}

	/** 等该资源下载成功。 */
	static void waitDownloaded(int resId) {
		AppTestSupport.waitFor(() -> indexOf(resId) >= 0
				&& downloads().getDownloadInfo(indexOf(resId)).getState() == HttpHandler.State.SUCCESS);
	}

	/** 如资源列表的下载那样把种子资源交给下载管理（带上课程信息）。 */
	static ResourceDownload queue(int resId, String url) throws DbException {
		Store store = AppTestSupport.server().store();
		JsonObject row = store.byId("resources", resId);
		Course course = course(Store.num(row, "CourseId"));
		ResourceDownload res = new ResourceDownload();
		res.setResId(resId);
		res.setName(Store.str(row, "Name"));
		res.setResName(Store.str(row, "ResName"));
		res.setResSize(String.format(java.util.Locale.US, "%.1fM", store.resourceSize(res.getResName()) / 1048576.0));
		res.setResType(res.getResName().endsWith(".pdf") ? 1 : 7);
		res.setIsShow(1);
		res.setCourseId(course.getId());
		res.setCourseName(course.getName());
		res.setCoursePic(course.getIconName());
		res.setTeacherName(course.getTeachName());
		downloads().addNewDownload(res, url != null ? url : ConstantUtil.VIDEO_BASE_URL + res.getResName(), "",
				stored(null, res.getResName()).getPath(), true, false, null);
		return res;
	}

	/** 当前网络：Wi-Fi已连或未连(仍有移动网络)。 */
	static void wifi(boolean connected) {
		ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication()
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_WIFI, ShadowNetworkInfo.newInstance(
				connected ? NetworkInfo.DetailedState.CONNECTED : NetworkInfo.DetailedState.DISCONNECTED,
				ConnectivityManager.TYPE_WIFI, 0, true, connected));
	}

	/** 设置“非Wi-Fi下载提醒”。 */
	static void remind(boolean on) {
		RuntimeEnvironment.getApplication().getSharedPreferences("sharedPreferencesWifi", 0).edit()
				.putBoolean("isWifiRemind", on).commit();
	}

	/** FileProvider按授权名缓存路径，而每个测试的文件目录不同：清掉前一个测试的缓存。 */
	static void freshFileProvider() {
		try {
			java.lang.reflect.Field cache = android.support.v4.content.FileProvider.class.getDeclaredField("sCache");
			cache.setAccessible(true);
			((java.util.Map<?, ?>) cache.get(null)).clear();
		} catch (ReflectiveOperationException e) {
			throw new AssertionError(e);
		}
	}

	static void clearDownloads() {
		try {
			while (downloads().getDownloadInfoListCount() > 0) {
				downloads().removeDownload(downloads().getDownloadInfo(0));
			}
		} catch (DbException e) {
			throw new AssertionError(e);
		}
	}

	/** 应用外部文件目录下的文件。 */
	static File stored(Activity activity, String name) {
		return new File(RuntimeEnvironment.getApplication().getExternalFilesDir(null), name);
	}

	/** 断言文件内容等于桩服务器上资源解包后的原文。 */
	static void assertPlain(String resName, File file) throws Exception {
		byte[] wrapped = Files.readAllBytes(new File(AppTestSupport.server().store().resourceDir(), resName).toPath());
		assertEquals(unwrap(wrapped).length, file.length());
		org.junit.Assert.assertArrayEquals(unwrap(wrapped), Files.readAllBytes(file.toPath()));
	}

	/** 按4.3节：去掉3字节头，每1024字节块保留前1020字节。 */
	private static byte[] unwrap(byte[] w) {
		java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
		for (int off = 3; off < w.length; off += 1024) {
			out.write(w, off, Math.min(w.length - off, 1024) == 1024 ? 1020 : w.length - off);
		}
		return out.toByteArray();
	}
}
