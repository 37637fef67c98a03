/*
 * Tests the server-address settings. The URL constants in ConstantUtil are all derived from the
 * base address and are rebuilt from the saved address when the application is created again. An
 * empty field is refused without changing the address, and restoring the default host saves it to
 * the "ip_info" preferences.
 */
package com.melrotro.microclassroom.activity;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;

import com.melrotro.microclassroom.AppTestSupport;
import com.melrotro.microclassroom.util.ConstantUtil;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

// 服务器地址设置
@RunWith(RobolectricTestRunner.class)
public class SetNetWorkActivityTest {

	@Test
	public void savedAddressRewritesEveryUrlAndOutlivesRestart() {
		AppTestSupport.pointAppAtServer();
		String base = "http://127.0.0.1:" + AppTestSupport.server().port() + "/";
		assertEquals(base, ConstantUtil.BASE_URL);
		// The image, upload and video URLs are all derived from the base address.
		assertEquals(base + "FetchFile/temporary/0/", ConstantUtil.IMAGE_BASE_URL);
		assertEquals(base + "ServiceHandler/UploadFile.ashx?filetype=-9", ConstantUtil.UPLOADPIC);
		assertEquals(base + "hls/", ConstantUtil.VIDEO_WATCH_URL);

		// Overwrites the constants in memory only; recreating the application must restore the
		// saved address and the URLs derived from it.
		ConstantUtil.BASE_URL = "http://microclassroom.example:2008/";
		ConstantUtil.IMAGE_BASE_URL = ConstantUtil.BASE_URL + "FetchFile/temporary/0/";
		RuntimeEnvironment.getApplication().onCreate();
		assertEquals(base, ConstantUtil.BASE_URL);
		assertEquals(base + "FetchFile/temporary/0/", ConstantUtil.IMAGE_BASE_URL);
	}

	@Test
	public void emptyFieldIsRefused() {
		AppTestSupport.pointAppAtServer();
		SetNetWorkActivity activity = Robolectric.buildActivity(SetNetWorkActivity.class).setup().get();
		// Clearing only the port is enough to get the empty-field refusal.
		activity.etPort.setText("");
		activity.btn_save.performClick();
		assertEquals(activity.getString(R.string.network_setting_empty), ShadowToast.getTextOfLatestToast());
		// The refused save leaves the address unchanged.
		assertEquals("http://127.0.0.1:" + AppTestSupport.server().port() + "/", ConstantUtil.BASE_URL);
	}

	@Test
	public void backToCommonRestoresDefaultHost() {
		AppTestSupport.pointAppAtServer();
		SetNetWorkActivity activity = Robolectric.buildActivity(SetNetWorkActivity.class).setup().get();
		activity.btn_back_to_common.performClick();
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// Runs the work queued by the dialog's confirm button before the address is checked.
		shadowOf(android.os.Looper.getMainLooper()).idle();
		assertEquals("http://microclassroom.example:2008/", ConstantUtil.BASE_URL);
		assertEquals("http://microclassroom.example:2008/", activity.getSharedPreferences("ip_info", Context.MODE_PRIVATE).getString("BASE_URL", ""));
	}
}
