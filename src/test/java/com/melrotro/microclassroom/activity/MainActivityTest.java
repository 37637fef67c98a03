/*
 * Exercises MainActivity, opened for a given user id by Screens.startMain. It checks tab switching
 * and which page is shown, the profile dialog for a user whose school is empty, and the double
 * back press that a running download turns into a prompt. It also checks the toasts and the
 * download cancelling that follow a network change. Tests that change shared state undo it: the
 * added user row is removed in finally, and Screens.StalledDownload is closed by
 * try-with-resources.
 */
package com.melrotro.microclassroom.activity;

import static com.melrotro.microclassroom.activity.Screens.shownPage;
import static com.melrotro.microclassroom.activity.Screens.startMain;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.app.Fragment;
import android.content.Context;
import android.view.KeyEvent;
import android.widget.EditText;

import com.google.gson.JsonObject;
import com.lidroid.xutils.http.HttpHandler;
import com.melrotro.microclassroom.AppTestSupport;
import com.melrotro.microclassroom.service.NetService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

// 主界面的标签页、补全资料提示、退出、网络变化的提示
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

	@Test
	public void tabsShowTheirPagesAddedOnce() {
		// shownPage returns the visible fragment, which is the index page first.
		MainActivity main = startMain(2);
		Fragment index = shownPage(main);
		assertTrue(index instanceof IndexFragment);
		main.findViewById(R.id.info).performClick();
		assertTrue(shownPage(main) instanceof InformationFragment);
		main.findViewById(R.id.other).performClick();
		assertTrue(shownPage(main) instanceof ThemeFragment);
		main.findViewById(R.id.my).performClick();
		assertTrue(shownPage(main) instanceof MyInfoFragment);
		main.findViewById(R.id.index).performClick();
		// assertSame proves the index page is reused and not rebuilt when its tab is pressed
		// again.
		assertSame(index, shownPage(main));
		// 全部专题替换了标签页，再点标签时标签页照常显示
		main.onItemSelected(R.id.load_all);
		assertTrue(shownPage(main) instanceof AllCategoryFragment);
		main.findViewById(R.id.info).performClick();
		assertTrue(shownPage(main) instanceof InformationFragment);
		// 四个页面，加上底部标签栏和学习页里的最新课程
		assertEquals(4 + 2, main.getFragmentManager().getFragments().size());
	}

	@Test
	public void emptySchoolAsksForSchoolAndIdentity() {
		// addRows gives a new user row in the store. Blanking its School makes the main screen
		// raise the dialog.
		final JsonObject user = Screens.addRows("users", "Telephone", 1).get(0);
		user.addProperty("School", "");
		try {
			MainActivity main = startMain(user.get("Id").getAsInt());
			Dialog dialog = ShadowDialog.getLatestDialog();
			// Confirming with no school name keeps the dialog open and shows a toast.
			dialog.findViewById(R.id.btn_confirm).performClick();
			assertEquals("请输入学校名称", ShadowToast.getTextOfLatestToast());
			assertTrue(dialog.isShowing());

			// nanoTime keeps the name unique, so the wait cannot match a value left by an earlier
			// run.
			final String school = "学校" + System.nanoTime();
			((EditText) dialog.findViewById(R.id.et_school_name)).setText(school);
			dialog.findViewById(R.id.btn_confirm).performClick();
			final Context app = main.getApplicationContext();
			// The save is asynchronous. waitFor polls until the cached user has both the new
			// school and the student identity.
			AppTestSupport.waitFor(() -> NetService.getUser(app) != null && school.equals(NetService.getUser(app).getSchool())
					&& "学生".equals(NetService.getUser(app).getIdentity()));
			// The store row changed too, so the server was written and not only the local copy.
			assertEquals(school, user.get("School").getAsString());
			assertEquals("学生", user.get("Identity").getAsString());
		} finally {
			// Removing the row keeps later tests from seeing the extra user.
			AppTestSupport.server().store().rows("users").remove(user);
		}
	}

	@Test
	public void backTwiceWithinASecondExitsButAsksWhileDownloading() throws Exception {
		MainActivity main = startMain(2);
		// 有正在下载的任务，所以第二次按返回键只弹出提示，不会退出
		try (Screens.StalledDownload download = new Screens.StalledDownload(main)) {
			// Marking the download LOADING is what turns the second back press into a dialog
			// instead of an exit.
			download.info.setState(HttpHandler.State.LOADING);
			KeyEvent back = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK);
			// The first press only shows the exit toast; no dialog appears yet.
			main.onKeyDown(KeyEvent.KEYCODE_BACK, back);
			assertEquals(main.getString(R.string.exit_toast), ShadowToast.getTextOfLatestToast());
			assertNull(ShadowDialog.getLatestDialog());
			main.onKeyDown(KeyEvent.KEYCODE_BACK, back);
			Dialog tip = ShadowDialog.getLatestDialog();
			assertTrue(tip.isShowing());
			// Cancelling the tip closes it and leaves the activity running.
			tip.findViewById(R.id.download_tip_button_cancel).performClick();
			assertFalse(tip.isShowing());
			assertFalse(main.isFinishing());
		}
	}

	@Test
	public void networkChangeIsAnnouncedAndStopsDownloads() throws Exception {
		MainActivity main = startMain(2);
		try (Screens.StalledDownload download = new Screens.StalledDownload(main)) {
			// Clearing the recorded network makes the first broadcast count as a change.
			BaseActivity.NET_INFO = "";
			// false reports a non-wifi network. The stalled download is cancelled and an alert
			// explains why.
			Screens.switchNetwork(main, false);
			assertEquals(main.getString(R.string.not_wifi_net), ShadowToast.getTextOfLatestToast());
			assertEquals(HttpHandler.State.CANCELLED, download.info.getState());
			assertEquals(main.getString(R.string.not_wifi_not_download_toast_message),
					shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
			// 同一网络的重复广播不算变化
			ShadowToast.reset();
			Screens.switchNetwork(main, false);
			assertFalse(ShadowToast.showedToast(main.getString(R.string.not_wifi_net)));
			// Moving to wifi is a real change, so the wifi_net toast appears.
			Screens.switchNetwork(main, true);
			assertEquals(main.getString(R.string.wifi_net), ShadowToast.getTextOfLatestToast());
		}
	}
}
