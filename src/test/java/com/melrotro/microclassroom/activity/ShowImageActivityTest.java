/*
 * Drives the image viewer with two images: a local PNG written to the cache directory, and a
 * server file name. It starts at index 1 and checks the position indicator and the URLs handed to
 * the pager's NetworkImageView children. start builds the intent, creates the activity and lets
 * the main looper run. urls then walks the pager's view tree through the recursive collect.
 */
package com.melrotro.microclassroom.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.android.volley.toolbox.NetworkImageView;
import com.melrotro.microclassroom.AppTestSupport;
import com.melrotro.microclassroom.util.ConstantUtil;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

// 图片查看：本地文件与服务器图片，从 index 起显示
@RunWith(RobolectricTestRunner.class)
public class ShowImageActivityTest {

	@Test
	public void showsGivenImagesFromIndexLocalAndRemote() throws Exception {
		// The remote entry's URL is built on ConstantUtil.IMAGE_BASE_URL, so the app must point at
		// the stub server before the activity is created.
		AppTestSupport.pointAppAtServer();
		File local = new File(RuntimeEnvironment.getApplication().getCacheDir(), "local.png");
		FileOutputStream out = new FileOutputStream(local);
		// A real 4x4 PNG is written so the local entry decodes to an actual bitmap instead of an
		// empty file.
		Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
		out.close();

		ShowImageActivity activity = start(null, local.getPath());
		// Index 1 is the second of two images, so the indicator reads one-based position over
		// count: "2/2".
		assertEquals("2/2", ((TextView) activity.findViewById(R.id.show_image_indicator)).getText().toString());
		assertTrue(urls(activity).contains(ConstantUtil.IMAGE_BASE_URL + "avatar_2.png"));

		// 扫码得到的图片带 address
		String address = ConstantUtil.BASE_URL + "VedioPlay/";
		// When an address extra is present it replaces IMAGE_BASE_URL as the prefix of the remote
		// name.
		assertTrue(urls(start(address, local.getPath())).contains(address + "avatar_2.png"));
	}

	private ShowImageActivity start(String address, String localPath) {
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), ShowImageActivity.class);
		intent.putExtra("imagesName", new String[] { localPath, "avatar_2.png" });
		// isLocal runs parallel to imagesName: entry 0 is a file path, entry 1 a server file name.
		intent.putExtra("isLocal", new boolean[] { true, false });
		intent.putExtra("index", 1);
		if (address != null) {
			intent.putExtra("address", address);
		}
		ShowImageActivity activity = Robolectric.buildActivity(ShowImageActivity.class, intent).setup().get();
		// Idling the main looper runs posted work, so the pager has built its pages before the
		// view tree is read.
		shadowOf(Looper.getMainLooper()).idle();
		return activity;
	}

	private static List<String> urls(ShowImageActivity activity) {
		List<String> urls = new ArrayList<String>();
		collect(activity.findViewById(R.id.show_image_pager), urls);
		return urls;
	}

	/**
	 * Depth-first search that collects URLs in child order; a NetworkImageView is recorded and not
	 * descended into.
	 */
	private static void collect(View view, List<String> urls) {
		if (view instanceof NetworkImageView) {
			urls.add(((NetworkImageView) view).getImageURL());
		} else if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				collect(((ViewGroup) view).getChildAt(i), urls);
			}
		}
	}
}
