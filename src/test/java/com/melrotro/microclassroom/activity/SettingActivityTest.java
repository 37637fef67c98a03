/*
 * Tests the settings screen: cache size and clearing, the two WiFi switches, version checking and
 * download, the about screen, and logging out. startSetting logs in as user 2 first, and confirm
 * presses the positive button of the latest alert dialog and drains the main looper. The tests
 * change the version on the shared stub server, so the @After method puts the baseline version
 * back.
 */
package com.melrotro.microclassroom.activity;

import static com.melrotro.microclassroom.activity.Screens.nextScreen;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.lidroid.xutils.http.HttpHandler;
import com.melrotro.microclassroom.AppTestSupport;
import com.melrotro.microclassroom.service.NetService;
import com.melrotro.microclassroom.util.ConstantUtil;
import com.melrotro.microclassroom.util.ImageUtil;

import java.io.File;
import java.nio.file.Files;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

// 设置（缓存、WiFi开关、检查更新、关于、退出登录）
@RunWith(RobolectricTestRunner.class)
public class SettingActivityTest {

	private static SettingActivity startSetting() {
		AppTestSupport.logIn(2);
		return Robolectric.buildActivity(SettingActivity.class).setup().get();
	}

	private static void confirm() {
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	/**
	 * Runs after every test so that a version changed by one test does not leak into others.
	 */
	@After
	public void seedVersion() {
		Screens.serverVersion("1.0.0", "classroom-1.0.0.apk");
	}

	@Test
	public void cacheSizeIsShownAndCleared() throws Exception {
		File picture = new File(ImageUtil.picturesPath(RuntimeEnvironment.getApplication()), "cached.png");
		// A 2048-byte file in the pictures directory shows as 2.00KB; an empty cache shows as 0KB,
		// with no decimals.
		Files.write(picture.toPath(), new byte[2048]);
		SettingActivity setting = startSetting();
		TextView size = (TextView) setting.findViewById(R.id.setting_cache);
		assertEquals("2.00KB", size.getText().toString());
		setting.findViewById(R.id.setting_layout1).performClick();
		ShadowDialog.getLatestDialog().findViewById(R.id.setting_clear_cache_ok).performClick();
		assertFalse(picture.exists());
		assertEquals("0KB", size.getText().toString());
	}

	@Test
	public void wifiSwitchesAskBeforeTurningOn() throws Exception {
		SettingActivity setting = startSetting();
		SharedPreferences prefs = setting.getSharedPreferences(ConstantUtil.FILE_NAME_SHARE, Context.MODE_PRIVATE);
		View play = setting.findViewById(R.id.setting_isplay);
		// Turning a switch on only asks: the preference stays false until the dialog is confirmed,
		// while turning it off takes effect at once with no dialog.
		play.performClick();
		assertFalse(prefs.getBoolean("isWifiPlay", true));
		confirm();
		assertTrue(prefs.getBoolean("isWifiPlay", false));
		play.performClick();
		assertFalse(prefs.getBoolean("isWifiPlay", true));

		View remind = setting.findViewById(R.id.setting_isremind);
		remind.performClick();
		confirm();
		assertTrue(prefs.getBoolean("isWifiRemind", false));
		// 不在WiFi下关掉下载提醒：未完成的下载停止
		Screens.switchNetwork(setting, false);
		try (Screens.StalledDownload download = new Screens.StalledDownload(setting)) {
			remind.performClick();
			assertFalse(prefs.getBoolean("isWifiRemind", true));
			// The stalled download can never finish by itself, so CANCELLED can only come from
			// turning the switch off.
			assertEquals(HttpHandler.State.CANCELLED, download.info.getState());
		}
	}

	@Test
	public void newerVersionIsFlaggedAndDownloaded() {
		// 1.0.1 is newer than the installed version, so the new-version flag must appear once the
		// check returns.
		Screens.serverVersion("1.0.1", "classroom-1.0.1.apk");
		final View flag = startSetting().findViewById(R.id.setting_version_new);
		// The flag's context is the settings activity, so both are reached through a single start.
		SettingActivity setting = (SettingActivity) flag.getContext();
		AppTestSupport.waitFor(() -> flag.getVisibility() == View.VISIBLE);
		setting.findViewById(R.id.setting_layout2).performClick();
		ShadowDialog.getLatestDialog().findViewById(R.id.setting_update_version).performClick();
		LoadingPageActivityTest.assertDownloading(setting);
		LoadingPageActivityTest.assertPollingEndsWhenDownloadFails(setting);

		Screens.serverVersion("1.0.0", "classroom-1.0.0.apk");
		// getVersion asks the server again; the same version hides the flag and the update entry
		// only shows setting_not_version.
		setting.getVersion();
		AppTestSupport.waitFor(() -> flag.getVisibility() == View.GONE);
		setting.findViewById(R.id.setting_layout2).performClick();
		assertEquals(setting.getString(R.string.setting_not_version), ShadowToast.getTextOfLatestToast());
		// 主版本号更大
		Screens.serverVersion("2.0.0", "classroom-2.0.0.apk");
		setting.getVersion();
		AppTestSupport.waitFor(() -> flag.getVisibility() == View.VISIBLE);
	}

	@Test
	public void aboutOpensAboutScreen() {
		SettingActivity setting = startSetting();
		setting.findViewById(R.id.setting_layout3).performClick();
		assertEquals(AboutOurInfoActivity.class.getName(), nextScreen(setting));
	}

	@Test
	public void logOutClosesOtherScreensAndForgetsUser() {
		AppTestSupport.logIn(2);
		// The main screen is started, then sent to the background so that it is still alive when
		// logging out.
		ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
		main.pause().stop();
		SettingActivity setting = Robolectric.buildActivity(SettingActivity.class).setup().get();
		setting.findViewById(R.id.setting_logout).performClick();
		// Lets delayed main-thread work scheduled by the logout run before checking the result.
		ShadowLooper.idleMainLooper(200, TimeUnit.MILLISECONDS);
		assertEquals(LoginActivity.class.getName(), nextScreen(setting));
		// Logging out must finish other open screens, open the login screen and clear the saved
		// and in-memory user.
		assertTrue(main.get().isFinishing());
		assertNull(NetService.getUser(setting));
		assertNull(BaseActivity.application.getCurrentUser());
	}
}
