/*
 * Each test points the app at the server through AppTestSupport and then builds a VideoViewBuffer
 * with Robolectric, using start() to put a ResourceDownload in the launch intent. It checks the
 * result by reading back the URI that the activity handed to its VideoView, through the view's
 * shadow. The second test must write the preference before start(), because start() runs the whole
 * activity setup. After a dialog button is clicked, it drains the main looper before checking
 * isFinishing.
 */
package com.melrotro.microclassroom.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.widget.VideoView;

import com.melrotro.microclassroom.AppTestSupport;
import com.melrotro.microclassroom.bean.ResourceDownload;
import com.melrotro.microclassroom.util.ConstantUtil;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

// 视频播放：从视频服务器地址播放；"仅WiFi播放"开启且不在WiFi下时先询问
@RunWith(RobolectricTestRunner.class)
public class VideoViewBufferTest {

	@Test
	public void playsResourceFromVideoServer() {
		AppTestSupport.pointAppAtServer();
		VideoViewBuffer activity = start();
		assertNull(ShadowAlertDialog.getLatestAlertDialog());
		// The expected URI joins the server prefix to resName ("intro.flv"), not to the display
		// name set in start().
		assertEquals(ConstantUtil.VIDEO_WATCH_URL + "intro.flv", videoUri(activity));
	}

	@Test
	public void asksBeforePlayingOffWifiWhenWifiOnlyIsOn() {
		AppTestSupport.pointAppAtServer();
		RuntimeEnvironment.getApplication().getSharedPreferences(ConstantUtil.FILE_NAME_SHARE, Context.MODE_PRIVATE)
				.edit().putBoolean("isWifiPlay", true).commit();
		VideoViewBuffer activity = start();
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(dialog.isShowing());
		// While the dialog is open, the VideoView has been given no URI at all.
		assertNull(videoUri(activity));
		dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		// Runs any tasks the click posted to the main looper, so that finishing has taken effect
		// before the assertion.
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(activity.isFinishing());

		// A fresh activity is built; the preference is still true, so the dialog appears again.
		activity = start();
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertFalse(activity.isFinishing());
		assertEquals(ConstantUtil.VIDEO_WATCH_URL + "intro.flv", videoUri(activity));
	}

	private static VideoViewBuffer start() {
		ResourceDownload resource = new ResourceDownload();
		resource.setName("课程介绍");
		resource.setResName("intro.flv");
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), VideoViewBuffer.class);
		intent.putExtra("resource", resource);
		// setup() drives the activity through create, start and resume, so the dialog or playback
		// already exists on return.
		return Robolectric.buildActivity(VideoViewBuffer.class, intent).setup().get();
	}

	private static String videoUri(VideoViewBuffer activity) {
		// getVideoURIString is null when nothing has been set on the view.
		return shadowOf((VideoView) activity.findViewById(R.id.video_view)).getVideoURIString();
	}
}
