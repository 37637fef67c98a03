/*
 * Tests profile edits through the real round trip. UserinfoActivity is built, a row is tapped, and
 * the intent it started for a result is used to build ModifyUserinfoActivity. After a save, the
 * edit screen must finish with result code 8 and the new value under "value". That result is then
 * passed back to UserinfoActivity so its text can be checked as well. Every controller built is
 * kept so the After method can tear it down, and binding a phone or email needs the code that
 * AccountKit.code reads from the stub server.
 */
package com.melrotro.microclassroom.activity;

import static com.melrotro.microclassroom.activity.AccountKit.clickUntilToast;
import static com.melrotro.microclassroom.activity.AccountKit.text;
import static com.melrotro.microclassroom.activity.AccountKit.type;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.text.InputType;
import android.widget.TextView;

import com.google.gson.JsonObject;
import com.melrotro.microclassroom.AppTestSupport;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import stubserver.Store;

// 修改姓名、昵称、学校；绑定手机、邮箱
@RunWith(RobolectricTestRunner.class)
public class ModifyUserinfoActivityTest {

	/**
	 * Controllers of every edit screen built in the current test, in the order built. The last one
	 * holds the screen that open returned.
	 */
	private final List<ActivityController<ModifyUserinfoActivity>> opened = new ArrayList<ActivityController<ModifyUserinfoActivity>>();
	/**
	 * The profile screen from the latest open or direct build, the one that saveAndReturn passes
	 * the result to.
	 */
	private UserinfoActivity userinfo;

	@After
	public void close() {
		// 停掉仍在走的倒计时
		for (ActivityController<ModifyUserinfoActivity> c : opened) {
			// Each screen is ended in lifecycle order. After methods run even when a test fails
			// partway, so countdowns never outlive their test.
			c.pause().stop().destroy();
		}
	}

	/** 在个人资料界面点某行，打开它为结果启动的修改界面。 */
	private ModifyUserinfoActivity open(int rowId) {
		userinfo = Robolectric.buildActivity(UserinfoActivity.class).setup().get();
		userinfo.findViewById(rowId).performClick();
		// peek leaves the started intent queued, so saveAndReturn can take it again with
		// getNextStartedActivityForResult when it passes the result back.
		Intent intent = shadowOf(userinfo).peekNextStartedActivityForResult().intent;
		// The edit screen is built from that very intent, so it gets exactly the extras the
		// profile row sent.
		opened.add(Robolectric.buildActivity(ModifyUserinfoActivity.class, intent).setup());
		return opened.get(opened.size() - 1).get();
	}

	/** 保存，等界面带结果8关闭，再把结果交回个人资料界面。 */
	private void saveAndReturn(ModifyUserinfoActivity activity, String value) {
		activity.findViewById(R.id.modify_user_info_ok).performClick();
		// Saving goes through the server, so the test waits for the screen to finish instead of
		// checking it at once.
		AppTestSupport.waitFor(() -> activity.isFinishing());
		assertEquals(8, shadowOf(activity).getResultCode());
		assertEquals(value, shadowOf(activity).getResultIntent().getStringExtra("value"));
		// receiveResult is given the original request intent so the result reaches the request the
		// profile screen made, which is why open only peeked at it.
		shadowOf(userinfo).receiveResult(shadowOf(userinfo).getNextStartedActivityForResult().intent, 8,
				shadowOf(activity).getResultIntent());
	}

	@Test
	public void nameIsChanged() {
		JsonObject row = AccountKit.logInNewUser("", "", "示范大学");
		ModifyUserinfoActivity activity = open(R.id.user_info_layout1);
		// The edit box opens filled with the stored name.
		assertEquals(Store.str(row, "Name"), text(activity, R.id.modify_user_info_input));
		type(activity, R.id.modify_user_info_input, "赵小龙");
		saveAndReturn(activity, "赵小龙");
		assertEquals("赵小龙", Store.str(row, "Name"));
		assertEquals("赵小龙", text(userinfo, R.id.user_info_name));
		// The new name must appear in all three places: the server row, the profile screen and the
		// cached current user.
		assertEquals("赵小龙", BaseActivity.application.getCurrentUser().getUserName());
	}

	@Test
	public void phoneIsBoundWithTheCode() {
		JsonObject row = AccountKit.logInNewUser("", "", "示范大学");
		ModifyUserinfoActivity activity = open(R.id.user_info_layout4);
		String phone = AccountKit.newPhone();
		type(activity, R.id.modify_user_info_input, phone);
		activity.findViewById(R.id.modify_info_send_code).performClick();
		String tick = activity.getString(R.string.send_code_times);
		// The send button's label ends with send_code_times only once the countdown ticks, which
		// shows that the code request went through.
		AppTestSupport.waitFor(() -> text(activity, R.id.modify_info_send_code).endsWith(tick));
		// AccountKit.code returns the code the stub server issued for that phone.
		type(activity, R.id.modify_info_check_code, AccountKit.code(phone));
		saveAndReturn(activity, phone);
		assertEquals(phone, Store.str(row, "Telephone"));
		assertEquals(phone, text(userinfo, R.id.user_info_phone));
		assertEquals(phone, BaseActivity.application.getCurrentUser().getUserTelephone());
	}

	/** 发码后切到后台再回来，倒计时照常开始；绑定失败后换号再发码，只有一个倒计时，走完后按钮复原。 */
	@Test
	public void codeSentAgainAfterFailedBindKeepsOneCountdown() throws Exception {
		AccountKit.logInNewUser("", "", "示范大学");
		ModifyUserinfoActivity activity = open(R.id.user_info_layout4);
		ActivityController<ModifyUserinfoActivity> controller = opened.get(opened.size() - 1);
		TextView send = (TextView) activity.findViewById(R.id.modify_info_send_code);
		String tick = activity.getString(R.string.send_code_times);
		type(activity, R.id.modify_user_info_input, AccountKit.newPhone());
		send.performClick();
		// Going to the background and back right after tapping send must not stop the countdown
		// from starting.
		controller.pause().stop();
		controller.restart().resume();
		AppTestSupport.waitFor(() -> send.getText().toString().endsWith(tick));
		type(activity, R.id.modify_info_check_code, "wrong");
		// A wrong code makes the bind fail with check_error_code. The screen stays open, and its
		// first countdown may still be running.
		clickUntilToast(activity, R.id.modify_user_info_ok, R.string.check_error_code);

		// The private timer field is read by reflection, so the test can later tell whether a
		// second send replaced it with a new object.
		Field timer = ModifyUserinfoActivity.class.getDeclaredField("timer");
		timer.setAccessible(true);
		Object first = timer.get(activity);
		type(activity, R.id.modify_user_info_input, AccountKit.newPhone());
		send.performClick();
		AppTestSupport.waitFor(() -> timer.get(activity) != first);
		Field time = ModifyUserinfoActivity.class.getDeclaredField("time");
		time.setAccessible(true);
		// Setting the private time field to 1 brings the countdown to its last tick, so the test
		// does not have to wait through it.
		time.setInt(activity, 1);
		AppTestSupport.waitFor(() -> send.isEnabled());
		// An extra 2500 ms gives any other timer still alive time to tick; the label must still
		// read send_code afterwards.
		long end = System.currentTimeMillis() + 2500;
		AppTestSupport.waitFor(() -> System.currentTimeMillis() > end);
		assertEquals(activity.getString(R.string.send_code), send.getText().toString());
	}

	/** 已绑定的不能再绑；校验与服务器拒绝：姓名格式、空值、昵称重复、邮箱已被占用、验证码错误。 */
	@Test
	public void refusalsAreShown() {
		// This user already has a phone, so tapping the phone row only shows setting_binding_phone
		// and starts nothing.
		JsonObject row = AccountKit.logInNewUser(AccountKit.newPhone(), "", "示范大学");
		userinfo = Robolectric.buildActivity(UserinfoActivity.class).setup().get();
		userinfo.findViewById(R.id.user_info_layout4).performClick();
		assertEquals(userinfo.getString(R.string.setting_binding_phone), ShadowToast.getTextOfLatestToast());
		assertNull(shadowOf(userinfo).getNextStartedActivity());
		ModifyUserinfoActivity name = open(R.id.user_info_layout1);
		// A name that mixes a Chinese character with a Latin letter fails the format check on the
		// device.
		type(name, R.id.modify_user_info_input, "赵a");
		name.findViewById(R.id.modify_user_info_ok).performClick();
		assertEquals(name.getString(R.string.name_type_tip), ShadowToast.getTextOfLatestToast());
		ModifyUserinfoActivity school = open(R.id.user_info_layout_school);
		assertEquals(Store.str(row, "School"), text(school, R.id.modify_user_info_input));
		// A single space counts as empty for the school field.
		type(school, R.id.modify_user_info_input, " ");
		school.findViewById(R.id.modify_user_info_ok).performClick();
		assertEquals(school.getString(R.string.input_inform_comment_null_tip), ShadowToast.getTextOfLatestToast());
		ModifyUserinfoActivity nickname = open(R.id.user_info_nickname);
		// User 1's nickname is already taken, so the server refuses it and the screen stays open.
		type(nickname, R.id.modify_user_info_input, Store.str(AppTestSupport.server().store().user(1), "NickName"));
		clickUntilToast(nickname, R.id.modify_user_info_ok, R.string.nickname_is_exist);
		assertFalse(nickname.isFinishing());


		ModifyUserinfoActivity email = open(R.id.user_info_layout3);
		// The email row sets the input to email-address text.
		assertEquals(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_WEB_EMAIL_ADDRESS,
				((TextView) email.findViewById(R.id.modify_user_info_input)).getInputType());
		// User 3's email is already in use, so even the request for a code is refused with
		// check_email_error_4.
		type(email, R.id.modify_user_info_input, Store.str(AppTestSupport.server().store().user(3), "Email"));
		clickUntilToast(email, R.id.modify_info_send_code, R.string.check_email_error_4);
		String address = AccountKit.newEmail();
		type(email, R.id.modify_user_info_input, address);
		email.findViewById(R.id.modify_info_send_code).performClick();
		// The test waits until the stub server has issued a code for the new address, so the wrong
		// code is typed after a real one exists.
		AppTestSupport.waitFor(() -> AccountKit.code(address) != null);
		type(email, R.id.modify_info_check_code, "wrong");
		clickUntilToast(email, R.id.modify_user_info_ok, R.string.check_error_code);
		// The row's Email is still empty, so nothing was bound.
		assertEquals("", Store.str(row, "Email"));
		assertFalse(email.isFinishing());
	}
}
