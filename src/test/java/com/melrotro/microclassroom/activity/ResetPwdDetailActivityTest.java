/*
 * Tests the forgot-password detail screen in phone and email modes. open goes through the chooser
 * screen and builds the detail activity from the Intent it starts, so the chosen mode reaches the
 * detail screen exactly as in the app. The success test recovers the new password from the stub
 * server's outbox and checks it against the stored hash; the refusal test walks through each
 * result the server or the form can give.
 */
package com.melrotro.microclassroom.activity;

import static com.melrotro.microclassroom.activity.AccountKit.clickUntilToast;
import static com.melrotro.microclassroom.activity.AccountKit.type;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import com.google.gson.JsonObject;
import com.melrotro.microclassroom.AppTestSupport;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import stubserver.Store;

// 忘记密码(手机或邮箱)
@RunWith(RobolectricTestRunner.class)
public class ResetPwdDetailActivityTest {

	@Before
	public void point() {
		// Runs before each test so the chooser and detail screens talk to the test server.
		AppTestSupport.pointAppAtServer();
	}

	/** 在找回密码界面点某种方式，打开它启动的详情界面。 */
	private static ResetPwdDetailActivity open(int wayId) {
		ResetPasswordActivity chooser = Robolectric.buildActivity(ResetPasswordActivity.class).setup().get();
		chooser.findViewById(wayId).performClick();
		// Uses the started Intent itself, so whatever extras the chooser adds to select the mode
		// are kept.
		return Robolectric.buildActivity(ResetPwdDetailActivity.class, shadowOf(chooser).getNextStartedActivity()).setup().get();
	}

	@Test
	public void newPasswordIsSentToThePhone() {
		String phone = AccountKit.newPhone();
		// Creates a fresh user with only a phone, so the reset affects no account that other tests
		// use.
		JsonObject user = AppTestSupport.server().store().user(AccountKit.newUser(phone, "", "示范大学"));
		ResetPwdDetailActivity activity = open(R.id.phone_way);
		type(activity, R.id.reset_pwd_detail_input, phone);
		clickUntilToast(activity, R.id.reset_pwd_detail_but, R.string.reset_success);
		assertTrue(activity.isFinishing());
		String sent = null;
		// Scans every outbox row and keeps the last message sent to this phone; removing all
		// non-digits leaves just the new password.
		for (JsonObject mail : AppTestSupport.server().store().rows("outbox")) {
			if (phone.equals(Store.str(mail, "Target"))) {
				sent = Store.str(mail, "Text").replaceAll("\\D", "");
			}
		}
		// The server must have replaced the stored hash with the MD5 of the password it sent.
		assertEquals(Store.md5(sent), Store.str(user, "PwdMd5"));
	}

	/** 结果码"1"、"3"、"4"的提示；"4"按方式区分；空输入不发请求。 */
	@Test
	public void refusalsAreShownPerWay() {
		ResetPwdDetailActivity phoneWay = open(R.id.phone_way);
		// An empty field is refused locally with the same prompt the register screen uses, and no
		// request is sent.
		phoneWay.findViewById(R.id.reset_pwd_detail_but).performClick();
		assertEquals(phoneWay.getString(R.string.input_mobile_number), ShadowToast.getTextOfLatestToast());
		type(phoneWay, R.id.reset_pwd_detail_input, "123");
		// A malformed number yields check_error_1; an unknown but valid number yields
		// check_error_5.
		clickUntilToast(phoneWay, R.id.reset_pwd_detail_but, R.string.check_error_1);
		type(phoneWay, R.id.reset_pwd_detail_input, AccountKit.newPhone());
		clickUntilToast(phoneWay, R.id.reset_pwd_detail_but, R.string.check_error_5);

		ResetPwdDetailActivity emailWay = open(R.id.email_way);
		type(emailWay, R.id.reset_pwd_detail_input, AccountKit.newEmail());
		// An email address that belongs to no user yields check_error_6.
		clickUntilToast(emailWay, R.id.reset_pwd_detail_but, R.string.check_error_6);
		String email = AccountKit.newEmail();
		AccountKit.newUser("", email, "示范大学");
		type(emailWay, R.id.reset_pwd_detail_input, email);
		clickUntilToast(emailWay, R.id.reset_pwd_detail_but, R.string.reset_success);
		// A second reset for the same email from a fresh screen is refused with check_error_3.
		ResetPwdDetailActivity again = open(R.id.email_way);
		type(again, R.id.reset_pwd_detail_input, email);
		clickUntilToast(again, R.id.reset_pwd_detail_but, R.string.check_error_3);
	}
}
