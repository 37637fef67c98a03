/*
 * Tests registration through the real activity against the stub server: phone and email sign-up,
 * avatar upload, the agreement link, local form checks and server refusals. Each test starts from
 * the activity built in start, and close always tears it down. The helpers chain: fill types the
 * form, sendCode waits for the countdown to start, and register enters the code the server issued
 * and then reads back the stored user. Some tests drive the lifecycle through controller, so the
 * activity must come from it rather than a bare build.
 */
package com.melrotro.microclassroom.activity;

import static com.melrotro.microclassroom.activity.AccountKit.clickUntilToast;
import static com.melrotro.microclassroom.activity.AccountKit.type;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.drawable.Drawable;
import android.text.InputType;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.gson.JsonObject;
import com.melrotro.microclassroom.AppTestSupport;

import java.io.File;
import java.lang.reflect.Field;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import stubserver.Store;

// 手机注册、邮箱注册、注册时选头像；用户协议的入口(协议链接)
@RunWith(RobolectricTestRunner.class)
public class RegisterActivityTest {

	/**
	 * Kept so close and the background test can drive pause, stop, restart and resume on the same
	 * activity instance.
	 */
	private ActivityController<RegisterActivity> controller;
	private RegisterActivity activity;
	/**
	 * The send-code button; its text and enabled state are how the tests observe the countdown.
	 */
	private Button send;

	@Before
	public void start() {
		// Must run before the activity is built so that every request it makes goes to the test
		// server.
		AppTestSupport.pointAppAtServer();
		controller = Robolectric.buildActivity(RegisterActivity.class).setup();
		activity = controller.get();
		send = (Button) activity.findViewById(R.id.send_code);
	}

	@After
	public void close() {
		// 停掉仍在走的倒计时
		controller.pause().stop().destroy();
	}

	/**
	 * The account goes into mobile_number in both modes; switching to email mode changes that same
	 * field's input type rather than using another field.
	 */
	private static void fill(RegisterActivity a, String account, String name, String school, String pwd) {
		type(a, R.id.mobile_number, account);
		type(a, R.id.user_name, name);
		type(a, R.id.user_school, school);
		type(a, R.id.pwd_register, pwd);
	}

	/** 发验证码，等倒计时开始。 */
	private void sendCode(String account) {
		fill(activity, account, "张小明", "第一实验中学", "abc123");
		send.performClick();
		// A button label ending with the send_code_times suffix is the sign that the server
		// accepted and the countdown began; only then is the button expected to be locked.
		AppTestSupport.waitFor(() -> send.getText().toString().endsWith(activity.getString(R.string.send_code_times)));
		assertFalse(send.isEnabled());
	}

	/** 发验证码、填入收到的码、注册，返回服务器上新建的用户。 */
	private JsonObject register(String field, String account) {
		sendCode(account);
		// Reads the code the server holds for this account, so a correct code is entered without
		// parsing any message.
		type(activity, R.id.check_code, AccountKit.code(account));
		// Clicks repeatedly until the success toast appears, since the request is answered
		// asynchronously; a successful registration also finishes the activity.
		clickUntilToast(activity, R.id.register, R.string.resgister_success);
		assertTrue(activity.isFinishing());
		return AccountKit.user(field, account);
	}

	@Test
	public void registersByPhone() {
		// With no identity chosen the user is stored as a student, and the password is stored as
		// the MD5 of what was typed.
		JsonObject user = register("Telephone", AccountKit.newPhone());
		assertEquals("张小明", Store.str(user, "Name"));
		assertEquals("第一实验中学", Store.str(user, "School"));
		assertEquals("学生", Store.str(user, "Identity"));
		assertEquals(Store.md5("abc123"), Store.str(user, "PwdMd5"));
	}

	@Test
	public void registersByEmailAsTeacher() {
		// Switching to email mode must turn the account field into an email-address text field.
		activity.findViewById(R.id.register_switch_b).performClick();
		assertEquals(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_WEB_EMAIL_ADDRESS,
				((TextView) activity.findViewById(R.id.mobile_number)).getInputType());
		activity.findViewById(R.id.rb1).performClick();
		JsonObject user = register("Email", AccountKit.newEmail());
		assertEquals("老师", Store.str(user, "Identity"));
		// An email registration leaves Telephone as an empty string instead of omitting it.
		assertEquals("", Store.str(user, "Telephone"));
	}

	@Test
	public void uploadedAvatarIsSentWithRegistration() {
		ImageView picture = (ImageView) activity.findViewById(R.id.picture);
		// The original drawable reference is compared by identity to detect when the picked image
		// has been set.
		Drawable before = picture.getDrawable();
		AccountKit.pickAvatar(activity, R.id.picture);
		AppTestSupport.waitFor(() -> picture.getDrawable() != before);
		JsonObject user = register("Telephone", AccountKit.newPhone());
		// The stored user's Picture value must name a file that really exists in the server's
		// image directory, which proves the avatar was uploaded along with the registration.
		assertTrue(new File(AppTestSupport.server().store().imageDir(), Store.str(user, "Picture")).isFile());
	}

	@Test
	public void agreementLinkOpensAgreement() {
		TextView link = (TextView) activity.findViewById(R.id.register_agreement);
		Spanned text = (Spanned) link.getText();
		// Takes the first clickable span; the next assertion checks that it covers exactly the
		// agreement title and not the whole sentence.
		ClickableSpan span = text.getSpans(0, text.length(), ClickableSpan.class)[0];
		assertEquals("微课堂用户注册协议", text.subSequence(text.getSpanStart(span), text.getSpanEnd(span)).toString());
		span.onClick(link);
		assertEquals(AgreementActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
	}

	/** 依次校验号码、姓名、学校、密码、验证码、协议，第一处不合格即提示，不发请求。 */
	@Test
	public void formIsCheckedInOrder() {
		// Each row breaks only the first check in the order phone, name, school, password, so the
		// toast names that check; for example, an empty phone reports input_mobile_number even
		// though everything else is valid.
		String[][] phoneCases = {
				{ "", "张小明", "第一实验中学", "abc123", activity.getString(R.string.input_mobile_number) },
				{ "12912345678", "张小明", "第一实验中学", "abc123", activity.getString(R.string.phone_type_tip) },
				{ "13912345678", "张", "第一实验中学", "abc123", activity.getString(R.string.name_type_tip) },
				{ "13912345678", "Tom1", "第一实验中学", "abc123", activity.getString(R.string.name_type_tip) },
				{ "13912345678", "张小明", "一中", "abc123", "输入的学校名称不符要求，必须4~20个字符" },
				{ "13912345678", "张小明", "第一实验中学", "abc12", activity.getString(R.string.pwd_type_tip) },
				{ "13912345678", "张小明", "第一实验中学", "abc 123", activity.getString(R.string.pwd_type_tip) },
				// 全部合格时才轮到验证码
				{ "013912345678", "Tom", "第一实验中学", "abc123", activity.getString(R.string.check_null_tip) } };
		for (String[] c : phoneCases) {
			fill(activity, c[0], c[1], c[2], c[3]);
			activity.findViewById(R.id.register).performClick();
			// The four inputs are joined into the failure message so that a failing row can be
			// identified.
			assertEquals(c[0] + c[1] + c[2] + c[3], c[4], ShadowToast.getTextOfLatestToast());
		}
		// The click on register_checkbox leaves the agreement unaccepted, so with a code present
		// the agreement is the only check left to fail.
		type(activity, R.id.check_code, "123456");
		((TextView) activity.findViewById(R.id.register_checkbox)).performClick();
		activity.findViewById(R.id.register).performClick();
		assertEquals(activity.getString(R.string.read_agreement), ShadowToast.getTextOfLatestToast());

		activity.findViewById(R.id.register_switch_b).performClick();
		// Email mode checks the account and password when sending the code; the school is left
		// empty to show that sending does not check it.
		String[][] emailCases = {
				{ "a@b", "abc123", activity.getString(R.string.email_type_tip) },
				{ "a.b-c@x-y.org", "abc中文12", activity.getString(R.string.pwd_cn_tip) } };
		for (String[] c : emailCases) {
			fill(activity, c[0], "张小明", "", c[1]);
			send.performClick();
			assertEquals(c[0], c[2], ShadowToast.getTextOfLatestToast());
		}
		// No case got past the local checks, so no countdown started and the button is still
		// enabled.
		assertTrue(send.isEnabled());
	}

	/** 倒计时中按钮锁住；切换方式或倒计时走完都会解锁并让服务器清掉验证码。 */
	@Test
	public void countdownLocksSendingUntilSwitchedOrOver() throws Exception {
		String phone = AccountKit.newPhone();
		sendCode(phone);
		// A second activity asks for a code for the same phone while the first countdown is
		// running, and the server refuses it with check_error_3.
		RegisterActivity other = Robolectric.buildActivity(RegisterActivity.class).setup().get();
		fill(other, phone, "张小明", "第一实验中学", "abc123");
		clickUntilToast(other, R.id.send_code, R.string.check_error_3);

		activity.findViewById(R.id.register_switch_b).performClick();
		assertTrue(send.isEnabled());
		assertEquals(activity.getString(R.string.send_email), send.getText().toString());
		// Switching mode while counting down must also make the server drop the pending code for
		// the phone.
		AppTestSupport.waitFor(() -> AccountKit.code(phone) == null);

		String email = AccountKit.newEmail();
		sendCode(email);
		// Sets the private countdown field to 1 so the test does not have to sit through the full
		// countdown before checking that the button unlocks.
		Field time = RegisterActivity.class.getDeclaredField("time");
		time.setAccessible(true);
		time.setInt(activity, 1);
		AppTestSupport.waitFor(() -> send.isEnabled());
		assertEquals(activity.getString(R.string.send_email), send.getText().toString());
		AppTestSupport.waitFor(() -> AccountKit.code(email) == null);
	}

	/** 请求还没答复时切到后台：回来后发码的倒计时照常开始，注册的等待框照常关掉。 */
	@Test
	public void requestsSentBeforeGoingToBackgroundStillFinish() {
		fill(activity, AccountKit.newPhone(), "张小明", "第一实验中学", "abc123");
		send.performClick();
		// The app goes to the background before the reply arrives, then comes back; the countdown
		// must still start.
		controller.pause().stop();
		controller.restart().resume();
		AppTestSupport.waitFor(() -> send.getText().toString().endsWith(activity.getString(R.string.send_code_times)));
		type(activity, R.id.check_code, "wrong");
		activity.findViewById(R.id.register).performClick();
		// The same round trip happens during registration; the wrong-code toast must still show
		// and the waiting dialog must be dismissed.
		controller.pause().stop();
		controller.restart().resume();
		AppTestSupport.waitFor(() -> activity.getString(R.string.check_error_code).equals(ShadowToast.getTextOfLatestToast()));
		assertFalse(ShadowDialog.getLatestDialog().isShowing());
	}

	@Test
	public void serverRefusalsAreShown() {
		Store store = AppTestSupport.server().store();
		// User 1's phone is already registered, so sending a code is refused with check_error_4
		// before any code is issued.
		fill(activity, Store.str(store.user(1), "Telephone"), "张小明", "第一实验中学", "abc123");
		clickUntilToast(activity, R.id.send_code, R.string.check_error_4);
		sendCode(AccountKit.newPhone());
		type(activity, R.id.check_code, "wrong");
		// A wrong code is refused and the activity stays open so the user can try again.
		clickUntilToast(activity, R.id.register, R.string.check_error_code);
		assertFalse(activity.isFinishing());

		activity.findViewById(R.id.register_switch_b).performClick();
		// User 3's email is already taken; email mode has its own refusal string.
		fill(activity, Store.str(store.user(3), "Email"), "张小明", "", "abc123");
		clickUntilToast(activity, R.id.send_code, R.string.check_email_error_4);
	}
}
