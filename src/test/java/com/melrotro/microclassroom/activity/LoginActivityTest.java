/*
 * Drives the login screen against the test server and checks both outcomes. A matching account
 * returns an intent for MainActivity and stores the fetched user. A wrong password, or an account
 * nobody has, returns null and shows the login_error toast. Each test first points the app at the
 * server, because Screens.logIn sends a real request.
 */
package com.melrotro.microclassroom.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.melrotro.microclassroom.AppTestSupport;
import com.melrotro.microclassroom.service.NetService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

// 登录
@RunWith(RobolectricTestRunner.class)
public class LoginActivityTest {

	@Test
	public void logInByPhoneSavesUserAndOpensMainScreen() {
		AppTestSupport.pointAppAtServer();
		// The returned intent names the screen to open next. The saved user can be read as soon as
		// logIn returns.
		assertEquals(MainActivity.class.getName(), Screens.logIn("13800000002", "123456").getComponent().getClassName());
		assertEquals("李明", NetService.getUser(RuntimeEnvironment.getApplication()).getUserName());

		// The same phone with another password gives null, so no screen is opened.
		assertNull(Screens.logIn("13800000002", "654321"));
		assertEquals(RuntimeEnvironment.getApplication().getString(R.string.login_error), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void accountPatternChoosesEmailOrPhone() {
		AppTestSupport.pointAppAtServer();
		assertEquals(MainActivity.class.getName(), Screens.logIn("student3@example.com", "123456").getComponent().getClassName());
		// The email address resolves to user 3, which proves the lookup went by email rather than
		// by phone.
		assertEquals("3", NetService.getUser(RuntimeEnvironment.getApplication()).getUserId());
		// 不符合邮箱格式的按手机号发送，找不到用户
		assertNull(Screens.logIn("student3@example", "123456"));
		assertEquals(RuntimeEnvironment.getApplication().getString(R.string.login_error), ShadowToast.getTextOfLatestToast());
	}
}
