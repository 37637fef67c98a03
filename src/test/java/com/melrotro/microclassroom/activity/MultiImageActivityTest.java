/*
 * Checks multi-image picking against a fake media store. MediaStub answers every query with three
 * images in two folders, and NewSpeakingActivity.imageCount tells the picker how many images are
 * already chosen. The list shows a header row for each folder followed by that folder's images,
 * and clicks pick images. Confirming returns the picked paths under moreImagePath with RESULT_OK.
 * The static count is reset after each test so it cannot carry into another.
 */
package com.melrotro.microclassroom.activity;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.MediaStore;
import android.widget.ListView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

// 多图选择：按文件夹列出本机图片，最多勾选 3 - imageCount 张，返回 moreImagePath
@RunWith(RobolectricTestRunner.class)
public class MultiImageActivityTest {

	/** 本机的媒体库：两个文件夹里的三张图片 */
	public static class MediaStub extends ContentProvider {
		/**
		 * The same cursor, with only the path and folder columns, comes back whatever uri,
		 * projection, selection or order is asked for.
		 */
		@Override
		public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
			MatrixCursor cursor = new MatrixCursor(new String[] { MediaStore.Images.Media.DATA,
					MediaStore.Images.Media.BUCKET_DISPLAY_NAME });
			// The two DCIM images are separated by the Pictures one, so the picker must group a
			// and c under one header itself.
			cursor.addRow(new Object[] { "/sdcard/DCIM/a.jpg", "DCIM" });
			cursor.addRow(new Object[] { "/sdcard/Pictures/b.png", "Pictures" });
			cursor.addRow(new Object[] { "/sdcard/DCIM/c.jpg", "DCIM" });
			return cursor;
		}

		@Override
		public boolean onCreate() {
			return true;
		}

		@Override
		public String getType(Uri uri) {
			return null;
		}

		@Override
		public Uri insert(Uri uri, ContentValues values) {
			return null;
		}

		@Override
		public int delete(Uri uri, String selection, String[] args) {
			return 0;
		}

		@Override
		public int update(Uri uri, ContentValues values, String selection, String[] args) {
			return 0;
		}
	}

	@After
	public void resetCount() {
		NewSpeakingActivity.imageCount = 0;
	}

	@Test
	public void picksUpToThreeLessAlreadyChosenGroupedByFolder() {
		// Registered under MediaStore.AUTHORITY so that the picker's image queries reach
		// MediaStub.
		Robolectric.setupContentProvider(MediaStub.class, MediaStore.AUTHORITY);
		// One image is already chosen, which leaves room for two of the limit of 3.
		NewSpeakingActivity.imageCount = 1;
		MultiImageActivity activity = Robolectric.buildActivity(MultiImageActivity.class).setup().get();
		ListView list = (ListView) activity.findViewById(R.id.multi_image_list);
		// 行：DCIM, a, c, Pictures, b
		assertEquals(5, list.getAdapter().getCount());
		// Positions 1 and 4 pick a and b. Position 2, image c, would be a third pick, so it is
		// refused, and the toast states the full limit of 3 rather than the two that were left.
		list.performItemClick(null, 1, 1);
		list.performItemClick(null, 4, 4);
		list.performItemClick(null, 2, 2);
		assertEquals(activity.getString(R.string.no_than_three) + 3 + activity.getString(R.string.zhang),
				ShadowToast.getTextOfLatestToast());

		activity.findViewById(R.id.multi_image_confirm).performClick();
		assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
		// Only the two accepted paths come back, in this order, and the refused c is not among
		// them.
		assertArrayEquals(new String[] { "/sdcard/DCIM/a.jpg", "/sdcard/Pictures/b.png" },
				shadowOf(activity).getResultIntent().getStringArrayExtra("moreImagePath"));
	}
}
