/*
 * Tests the My tab of MainActivity. After switching to the tab, it shows the current user's name
 * and identity, and each entry starts its own screen. Screens.startMain logs in and builds the
 * main screen, and shownPage is called after every tab switch before any view is read. The second
 * test changes the cached user's name while the page is away and expects the new name when the
 * activity resumes or the tab is shown again.
 */
package com.melrotro.microclassroom.activity;

import static com.melrotro.microclassroom.activity.Screens.shownPage;
import static org.junit.Assert.assertEquals;

import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

// “我的”标签页
@RunWith(RobolectricTestRunner.class)
public class MyInfoFragmentTest {

	private static void assertOpens(MainActivity main, int entry, Class<?> screen) {
		main.findViewById(entry).performClick();
		// Screens.nextScreen gives the class name of the screen the click started, so the checks
		// of each entry stay independent.
		assertEquals(screen.getName(), Screens.nextScreen(main));
	}

	private static String text(MainActivity main, int id) {
		return ((TextView) main.findViewById(id)).getText().toString();
	}

	@Test
	public void myTabShowsUserAndOpensItsScreens() {
		MainActivity main = Screens.startMain(1);
		main.findViewById(R.id.my).performClick();
		shownPage(main);
		assertEquals("王老师", text(main, R.id.my_info_name));
		assertEquals("老师", text(main, R.id.my_info_identity));
		assertOpens(main, R.id.my_info_userinfo, UserinfoActivity.class);
		assertOpens(main, R.id.my_info_password, ModifyMyPasswordActivity.class);
		assertOpens(main, R.id.my_info_attention, MyAttentionActivity.class);
		assertOpens(main, R.id.my_info_comment, MyCommentActivity.class);
		assertOpens(main, R.id.my_info_question, MyQuestionActivity.class);
		assertOpens(main, R.id.my_info_setting, SettingActivity.class);
	}

	@Test
	public void userIsShownAgainWhenThePageComesBack() {
		Screens.startMain(1);
		// The main screen from startMain is used only for its login. A second one is built with
		// its own controller so the test can drive its lifecycle.
		ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
		MainActivity main = controller.get();
		main.findViewById(R.id.my).performClick();
		shownPage(main);
		// 例如在个人信息界面改了姓名后返回
		controller.pause().stop();
		// Only the cached user changes, with no server call, so the tab must read the user again
		// when the activity resumes.
		BaseActivity.application.getCurrentUser().setUserName("王老师A");
		controller.restart().resume();
		assertEquals("王老师A", text(main, R.id.my_info_name));
		// 切到其他标签页再切回来
		main.findViewById(R.id.index).performClick();
		shownPage(main);
		// This time the name changes while another tab is shown, so returning to My must also read
		// it again.
		BaseActivity.application.getCurrentUser().setUserName("王老师B");
		main.findViewById(R.id.my).performClick();
		shownPage(main);
		assertEquals("王老师B", text(main, R.id.my_info_name));
	}
}
