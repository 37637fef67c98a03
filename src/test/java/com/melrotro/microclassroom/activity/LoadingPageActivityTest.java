/*
 * Checks LoadingPageActivity: with no stored user it opens the login screen, which leads to the
 * main screen; offline it shows a network dialog and keeps retrying until the network returns; an
 * unreachable server toasts an error and opens login; a newer server version offers an update that
 * can be skipped or downloaded through DownloadManager; old download records move to the new
 * table; a stored user logs in again unless the password has changed. seedVersion runs after every
 * test to put back the server version that several tests change.
 */
package com.melrotro.microclassroom.activity;

import static com.melrotro.microclassroom.activity.Screens.nextScreen;
import static com.melrotro.microclassroom.activity.Screens.serverVersion;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.DownloadManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.preference.PreferenceManager;

import com.google.gson.JsonObject;
import com.lidroid.xutils.DbUtils;
import com.melrotro.microclassroom.AppTestSupport;
import com.melrotro.microclassroom.bean.Resource;
import com.melrotro.microclassroom.bean.ResourceDownload;
import com.melrotro.microclassroom.util.ConstantUtil;

import java.io.IOException;
import java.lang.reflect.Field;
import java.net.ServerSocket;
import java.time.Duration;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import stubserver.Store;

// 启动页的跳转、升级提示、自动登录。第一个测试是README中的示例：从启动页经登录走到主界面
@RunWith(RobolectricTestRunner.class)
public class LoadingPageActivityTest {

	private static LoadingPageActivity startSplash() {
		return Robolectric.buildActivity(LoadingPageActivity.class).setup().get();
	}

	@After
	public void seedVersion() {
		serverVersion("1.0.0", "classroom-1.0.0.apk");
	}

	@Test
	public void launcherWalksThroughLogInToMainScreen() {
		AppTestSupport.pointAppAtServer();
		LoadingPageActivity splash = Robolectric.buildActivity(LoadingPageActivity.class).setup().get();
		// 没有保存的用户：检查版本后进入登录界面，登录后进入主界面
		assertEquals(LoginActivity.class.getName(), nextScreen(splash));
		Intent next = Screens.logIn("13800000001", "123456");
		MainActivity main = Robolectric.buildActivity(MainActivity.class, next).setup().get();
		assertTrue(Screens.shownPage(main) instanceof IndexFragment);
		assertEquals("王老师", BaseActivity.application.getCurrentUser().getUserName());
	}

	@Test
	public void offlineStartRetriesAndServerErrorLeadsToLogIn() throws IOException {
		AppTestSupport.pointAppAtServer();
		ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication()
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo online = cm.getActiveNetworkInfo();
		// A null active network makes the app see no connection.
		shadowOf(cm).setActiveNetworkInfo(null);
		LoadingPageActivity splash = startSplash();
		assertEquals(splash.getString(R.string.check_net_setting),
				shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
		// Three seconds offline start no screen; after the network returns, the next three seconds
		// let a retry go on to login.
		ShadowLooper.idleMainLooper(3, TimeUnit.SECONDS);
		assertNull(shadowOf(splash).peekNextStartedActivity());
		shadowOf(cm).setActiveNetworkInfo(online);
		ShadowLooper.idleMainLooper(3, TimeUnit.SECONDS);
		assertEquals(LoginActivity.class.getName(), nextScreen(splash));

		// 服务器连不上：提示服务器错误并进入登录界面
		ServerSocket socket = new ServerSocket(0);
		ConstantUtil.BASE_URL = "http://127.0.0.1:" + socket.getLocalPort() + "/";
		socket.close();
		splash = startSplash();
		assertEquals(LoginActivity.class.getName(), nextScreen(splash));
		assertEquals(splash.getString(R.string.server_error), ShadowToast.getTextOfLatestToast());
	}

	/** 服务器发布该版本时启动，等到提示升级或启动下一个界面。 */
	private static LoadingPageActivity startWithVersion(String name, String apk) {
		serverVersion(name, apk);
		// Dialogs are cleared so one from an earlier start cannot end the wait.
		ShadowDialog.reset();
		final LoadingPageActivity splash = startSplash();
		AppTestSupport.waitFor(() -> ShadowDialog.getLatestDialog() != null
				|| shadowOf(splash).peekNextStartedActivity() != null);
		return splash;
	}

	private static boolean offersUpdate(String name, String apk) {
		startWithVersion(name, apk);
		// Any dialog after start counts as an update offer.
		return ShadowDialog.getLatestDialog() != null;
	}

	@Test
	public void newerVersionOffersUpdateAndDownloadsIt() {
		AppTestSupport.pointAppAtServer();
		LoadingPageActivity splash = startWithVersion("1.0.1", "classroom-1.0.1.apk");
		// Declining the update still goes on to the login screen.
		ShadowDialog.getLatestDialog().findViewById(R.id.setting_not_update).performClick();
		assertEquals(LoginActivity.class.getName(), nextScreen(splash));

		splash = startWithVersion("1.0.1", "classroom-1.0.1.apk");
		ShadowDialog.getLatestDialog().findViewById(R.id.setting_update_version).performClick();
		assertEquals(LoginActivity.class.getName(), nextScreen(splash));
		// The download keeps running after the login screen has started.
		assertDownloading(splash);
		assertPollingEndsWhenDownloadFails(splash);
	}

	/** 系统下载管理器正在下载安装包。 */
	static void assertDownloading(Context context) {
		// The download id is kept in the default preferences; -1 means none was stored.
		long id = PreferenceManager.getDefaultSharedPreferences(context).getLong("downloadId", -1);
		DownloadManager dm = (DownloadManager) context.getSystemService(Context.DOWNLOAD_SERVICE);
		assertEquals(ConstantUtil.APK_BASE_URL, shadowOf(shadowOf(dm).getRequest(id)).getUri().toString());
	}

	/** 下载失败：只忘掉下载id，每3秒一次的状态查询随后停止。 */
	static void assertPollingEndsWhenDownloadFails(Context context) {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		// An unrelated key shows that only downloadId is removed.
		prefs.edit().putString("other", "kept").commit();
		DownloadManager dm = (DownloadManager) context.getSystemService(Context.DOWNLOAD_SERVICE);
		shadowOf(shadowOf(dm).getRequest(prefs.getLong("downloadId", -1))).setStatus(DownloadManager.STATUS_FAILED);
		// Seven seconds cover at least two of the three-second status checks, enough to see the
		// failure and stop.
		ShadowLooper.idleMainLooper(7, TimeUnit.SECONDS);
		assertFalse(prefs.contains("downloadId"));
		assertEquals("kept", prefs.getString("other", null));
		// Duration.ZERO means nothing is left scheduled on the main looper, so polling has
		// stopped.
		assertEquals(Duration.ZERO, shadowOf(Looper.getMainLooper()).getNextScheduledTaskTime());
	}

	@Test
	public void versionComparison() {
		AppTestSupport.pointAppAtServer();
		// 当前版本1.0.0，逐段比较
		assertTrue(offersUpdate("1.0.1", "a.apk"));
		assertTrue(offersUpdate("1.1.0", "a.apk"));
		assertTrue(offersUpdate("2.0.0", "a.apk"));
		assertFalse(offersUpdate("1.0.0", "a.apk"));
		assertFalse(offersUpdate("0.1.1", "a.apk"));
		assertFalse(offersUpdate("1", "a.apk"));
		// 没有安装包，或安装包名不是单纯的文件名
		assertFalse(offersUpdate("1.0.1", ""));
		assertFalse(offersUpdate("1.0.1", "../a.apk"));
	}

	/** 旧版下载记录转存到新表；取课程信息失败时旧记录留着，下次启动再转。 */
	@Test
	public void oldDownloadRecordsAreKeptUntilMoved() throws Exception {
		// Opens the app's database to write a record into the old Resource table.
		DbUtils db = DbUtils.create(RuntimeEnvironment.getApplication(), ConstantUtil.DB_NAME);
		Resource old = new Resource();
		Field resId = Resource.class.getDeclaredField("resId");
		resId.setAccessible(true);
		resId.setInt(old, 2);
		Field name = Resource.class.getDeclaredField("name");
		name.setAccessible(true);
		name.set(old, "旧下载");
		db.save(old);
		// The first start has no server, so the course info fetch fails and the old record stays;
		// the second start moves it and drops the old table.
		AppTestSupport.pointAppAtNoServer();
		nextScreen(startSplash());
		AppTestSupport.pointAppAtServer();
		nextScreen(startSplash());
		// The move finishes after start, so the test waits for the table to be gone.
		AppTestSupport.waitFor(() -> !db.tableIsExist(Resource.class));
		assertTrue(db.findAll(ResourceDownload.class).stream().anyMatch(r -> "旧下载".equals(r.getName())));
	}

	@Test
	public void storedUserLogsInAgainAtStart() {
		AppTestSupport.pointAppAtServer();
		// Logging in stores the user, so the next start skips the login screen.
		Screens.logIn("student3@example.com", "123456");
		assertEquals(MainActivity.class.getName(), nextScreen(startSplash()));

		// 密码已在别处修改，保存的密码不再有效
		JsonObject user = AppTestSupport.server().store().user(3);
		String pwd = user.get("PwdMd5").getAsString();
		// The original hash is put back in finally so the seeded password holds for later tests.
		user.addProperty("PwdMd5", Store.md5("654321"));
		try {
			LoadingPageActivity splash = startSplash();
			assertEquals(LoginActivity.class.getName(), nextScreen(splash));
			assertEquals(splash.getString(R.string.login_error), ShadowToast.getTextOfLatestToast());
		} finally {
			user.addProperty("PwdMd5", pwd);
		}
	}
}
