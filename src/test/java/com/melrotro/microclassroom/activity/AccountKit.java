/*
 * Shared helpers for account screen tests. A shared counter produces phone numbers and emails that
 * are unique within a run. New users are made by cloning seed user 2 into the stub store, and
 * verification codes and users are read straight from its rows. pickAvatar walks through the
 * gallery pick and then the crop result.
 */
package com.melrotro.microclassroom.activity;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.widget.TextView;

import com.google.gson.JsonObject;
import com.melrotro.microclassroom.AppTestSupport;

import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import stubserver.Store;

/** 账户界面测试共用：唯一的号码与邮箱、新建用户、读取桩服务器发出的验证码。 */
final class AccountKit {
	/**
	 * Seeded from the clock modulo 10,000,000, so it starts below eight digits; for example
	 * 1234567 gives the phone 13901234567. newPhone and newEmail both advance it, so no two values
	 * share a number.
	 */
	private static int seq = (int) (System.currentTimeMillis() % 10000000);

	private AccountKit() {
	}

	static synchronized String newPhone() {
		return String.format("139%08d", seq++);
	}

	static synchronized String newEmail() {
		return "u" + seq++ + "@example.com";
	}

	/** 复制种子学生(2)为新用户，密码123456，返回其Id。 */
	static int newUser(String telephone, String email, String school) {
		JsonObject row = AppTestSupport.server().store().user(2).deepCopy();
		row.remove("Id");
		row.addProperty("NickName", "nick" + newPhone());
		row.addProperty("Telephone", telephone);
		row.addProperty("Email", email);
		row.addProperty("School", school);
		return Store.num(AppTestSupport.server().store().insert("users", row), "Id");
	}

	/** 以新用户登录，返回其在桩服务器中的数据行。 */
	static JsonObject logInNewUser(String telephone, String email, String school) {
		int id = newUser(telephone, email, school);
		AppTestSupport.logIn(id);
		return AppTestSupport.server().store().user(id);
	}

	/** 桩服务器为该号码或邮箱保存的验证码，没有时为null。 */
	static String code(String target) {
		for (JsonObject c : AppTestSupport.server().store().rows("codes")) {
			// Returns the first matching row in rows order. If a target has several codes, later
			// ones are never reached.
			if (target.equals(Store.str(c, "Target"))) {
				return Store.str(c, "Code");
			}
		}
		return null;
	}

	/** 按电话或邮箱找用户。 */
	static JsonObject user(String field, String value) {
		for (JsonObject u : AppTestSupport.server().store().rows("users")) {
			if (value.equals(Store.str(u, field))) {
				return u;
			}
		}
		return null;
	}

	static void type(Activity activity, int id, String text) {
		((TextView) activity.findViewById(id)).setText(text);
	}

	static String text(Activity activity, int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	/** 点击控件，等到出现该字符串资源的提示。 */
	static void clickUntilToast(Activity activity, int id, int stringId) {
		String expected = activity.getString(stringId);
		// Clearing the toast first stops a leftover toast from an earlier step from satisfying the
		// wait.
		ShadowToast.reset();
		activity.findViewById(id).performClick();
		AppTestSupport.waitFor(() -> expected.equals(ShadowToast.getTextOfLatestToast()));
	}

	/** 点头像，在对话框里选"相册"，交回所选图片和裁剪后的位图。 */
	static void pickAvatar(Activity activity, int pictureId) {
		activity.findViewById(pictureId).performClick();
		ShadowDialog.getLatestDialog().findViewById(R.id.tv_select_photo).performClick();
		ShadowActivity shadow = shadowOf(activity);
		// The first started activity is the gallery picker. Answering it with a content URI makes
		// the screen start a crop intent, which is taken next.
		shadow.receiveResult(shadow.getNextStartedActivity(), Activity.RESULT_OK,
				new Intent().setData(Uri.parse("content://media/external/images/media/7")));
		Intent crop = shadow.getNextStartedActivity();
		assertEquals("com.android.camera.action.CROP", crop.getAction());
		// The crop result carries a 100x100 ARGB bitmap under the key data.
		shadow.receiveResult(crop, Activity.RESULT_OK,
				new Intent().putExtra("data", Bitmap.createBitmap(100, 100, Bitmap.Config.ARGB_8888)));
	}
}
