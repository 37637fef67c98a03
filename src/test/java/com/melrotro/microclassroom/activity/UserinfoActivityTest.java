/*
 * Shows the logged-in user's profile and edits the avatar, sex and identity against the stub
 * server. choose taps a row, taps an item in the dialog it opens and waits for the modify_success
 * toast. Each test then compares the store row, the screen and the app's current user.
 */
package com.melrotro.microclassroom.activity;

import static com.melrotro.microclassroom.activity.AccountKit.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.widget.ImageView;

import com.google.gson.JsonObject;
import com.melrotro.microclassroom.AppTestSupport;
import com.melrotro.microclassroom.util.ImageUtil;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import stubserver.Store;

// 查看个人资料，修改头像、性别、身份
@RunWith(RobolectricTestRunner.class)
public class UserinfoActivityTest {

	private static UserinfoActivity open() {
		return Robolectric.buildActivity(UserinfoActivity.class).setup().get();
	}

	/** 点某行，在弹出的对话框里点某项，等服务器答复"修改成功"。 */
	private static void choose(UserinfoActivity activity, int rowId, int itemId) {
		activity.findViewById(rowId).performClick();
		// Reset after the row click so only a toast caused by the item tap can satisfy the wait.
		ShadowToast.reset();
		ShadowDialog.getLatestDialog().findViewById(itemId).performClick();
		String ok = activity.getString(R.string.modify_success);
		AppTestSupport.waitFor(() -> ok.equals(ShadowToast.getTextOfLatestToast()));
	}

	@Test
	public void profileShowsTheUserAndDownloadsTheAvatar() {
		AppTestSupport.logIn(1);
		JsonObject row = AppTestSupport.server().store().user(1);
		UserinfoActivity activity = open();
		assertEquals(Store.str(row, "Name"), text(activity, R.id.user_info_name));
		assertEquals(Store.str(row, "NickName"), text(activity, R.id.user_info_nickname));
		assertEquals(Store.str(row, "Sex"), text(activity, R.id.user_info_sex));
		// The identity is shown as a display label rather than the stored value.
		assertEquals("教师", text(activity, R.id.user_info_id));
		assertEquals(Store.str(row, "School"), text(activity, R.id.user_info_school));
		assertEquals(activity.getString(R.string.user_info_department), text(activity, R.id.user_info_department_name));
		assertEquals(Store.str(row, "Depat"), text(activity, R.id.user_info_department));
		assertEquals(Store.str(row, "Telephone"), text(activity, R.id.user_info_phone));
		// 头像下载进本地缓存后显示
		ImageView picture = (ImageView) activity.findViewById(R.id.user_info_picture);
		// The avatar is cached under picturesPath with the file name from the user row.
		File cached = new File(ImageUtil.picturesPath(activity), Store.str(row, "Picture"));
		// Waits until the cached file has bytes and the shown bitmap matches the decoded file,
		// proving display came from the download.
		AppTestSupport.waitFor(() -> cached.length() > 0
				&& ((BitmapDrawable) picture.getDrawable()).getBitmap().sameAs(BitmapFactory.decodeFile(cached.getPath())));
	}

	@Test
	public void avatarIsUploadedAndStored() {
		JsonObject row = AccountKit.logInNewUser("", "", "示范大学");
		UserinfoActivity activity = open();
		AccountKit.pickAvatar(activity, R.id.user_info_picture);
		String ok = activity.getString(R.string.modify_success);
		AppTestSupport.waitFor(() -> ok.equals(ShadowToast.getTextOfLatestToast()));
		String name = Store.str(row, "Picture");
		// The uploaded file lands in the store's image directory under the name now saved in the
		// user row.
		assertTrue(new File(AppTestSupport.server().store().imageDir(), name).isFile());
		// The app's current user is updated too, not only the server row.
		assertEquals(name, BaseActivity.application.getCurrentUser().getPicture());
	}

	@Test
	public void sexIsChanged() {
		JsonObject row = AccountKit.logInNewUser("", "", "示范大学");
		UserinfoActivity activity = open();
		// In the sex dialog the tv_select_photo item stands for female.
		choose(activity, R.id.user_info_layout2, R.id.tv_select_photo);
		String female = activity.getString(R.string.female);
		assertEquals(female, Store.str(row, "Sex"));
		assertEquals(female, text(activity, R.id.user_info_sex));
		assertEquals(female, BaseActivity.application.getCurrentUser().getUserSex());
	}

	/** 只有没填学校的用户能改身份；选"教师"时存下全应用通用的"老师"。 */
	@Test
	public void identityIsStoredAsTeacherOnlyWithoutSchool() {
		AccountKit.logInNewUser("", "", "示范大学");
		// performClick returns false when the row has no click listener, so a user with a school
		// has no identity editor.
		assertFalse(open().findViewById(R.id.user_info_layout_id).performClick());

		JsonObject row = AccountKit.logInNewUser("", "", "");
		UserinfoActivity activity = open();
		// In the identity dialog tv_take_photo picks teacher, which is stored as "老师" both on the
		// server and in the current user.
		choose(activity, R.id.user_info_layout_id, R.id.tv_take_photo);
		assertEquals("老师", Store.str(row, "Identity"));
		assertEquals("老师", BaseActivity.application.getCurrentUser().getIdentity());
	}
}
