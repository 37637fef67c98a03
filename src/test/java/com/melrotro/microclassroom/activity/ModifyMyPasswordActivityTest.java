/*
 * Drives the change-password screen for a freshly logged-in user, who types the old, new and
 * confirmed passwords and taps save. A good change closes the screen and stores the MD5 of the new
 * password in both the server row and the cached current user. Bad input is refused on the device
 * with a toast and no request. A wrong old password is refused by the server, and the stored hash
 * stays as it was.
 */
package com.melrotro.microclassroom.activity;

import static com.melrotro.microclassroom.activity.AccountKit.clickUntilToast;
import static com.melrotro.microclassroom.activity.AccountKit.type;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import com.google.gson.JsonObject;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import stubserver.Store;

// 修改登录密码
@RunWith(RobolectricTestRunner.class)
public class ModifyMyPasswordActivityTest {

	/**
	 * Each call builds a new activity, so the cases in refusalsAreShown share no typed text or
	 * screen state.
	 */
	private static ModifyMyPasswordActivity open(String before, String now, String confirm) {
		ModifyMyPasswordActivity activity = Robolectric.buildActivity(ModifyMyPasswordActivity.class).setup().get();
		type(activity, R.id.modify_my_password_before, before);
		type(activity, R.id.modify_my_password_new, now);
		type(activity, R.id.modify_my_password_confirm, confirm);
		return activity;
	}

	@Test
	public void passwordIsChanged() {
		JsonObject row = AccountKit.logInNewUser("", "", "示范大学");
		// The new user's old password is 123456, the value whose hash refusalsAreShown later finds
		// unchanged.
		ModifyMyPasswordActivity activity = open("123456", "abcdef", "abcdef");
		clickUntilToast(activity, R.id.modify_my_password_save, R.string.modify_success);
		assertTrue(activity.isFinishing());
		assertEquals(Store.md5("abcdef"), Store.str(row, "PwdMd5"));
		assertEquals(Store.md5("abcdef"), BaseActivity.application.getCurrentUser().getUserPwd());
	}

	/** 旧密码为空或格式不对、新密码格式不对或含汉字、两次不一致时不发请求；旧密码错由服务器拒绝。 */
	@Test
	public void refusalsAreShown() {
		JsonObject row = AccountKit.logInNewUser("", "", "示范大学");
		String[][] cases = { { "", "abcdef", "abcdef", "before_password_null" }, { "12345", "abcdef", "abcdef", "pwd_type_tip" },
				{ "123456", "", "", "new_password_null" }, { "123456", "abc def", "abc def", "pwd_type_tip" },
				{ "123456", "abc中文def", "abc中文def", "pwd_cn_tip" }, { "123456", "abcdef", "abcdeg", "two_password" } };
		for (String[] c : cases) {
			ModifyMyPasswordActivity activity = open(c[0], c[1], c[2]);
			// One click is enough, because these refusals come before any request, so the toast is
			// already showing when it is read.
			activity.findViewById(R.id.modify_my_password_save).performClick();
			// Each case names its expected string resource, which is looked up at run time with
			// getIdentifier. The name also serves as the assertion message.
			int id = activity.getResources().getIdentifier(c[3], "string", activity.getPackageName());
			assertEquals(c[3], activity.getString(id), ShadowToast.getTextOfLatestToast());
		}
		ModifyMyPasswordActivity activity = open("654321", "abcdef", "abcdef");
		clickUntilToast(activity, R.id.modify_my_password_save, R.string.oldpwd_error);
		// After the server refuses 654321 as the old password, the row still holds the hash of
		// 123456.
		assertEquals(Store.md5("123456"), Store.str(row, "PwdMd5"));

		activity.findViewById(R.id.modify_my_password_link).performClick();
		assertEquals(ResetPasswordActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
	}
}
