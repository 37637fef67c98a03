/*
 * Checks the download overview, which groups finished downloads by course. open logs in as user 2,
 * clears old downloads, and queues each resource through CourseTestSupport. It waits for every
 * download to finish before building the activity, so the list reflects completed records.
 * Deleting goes through choose mode and a confirm dialog, and it removes both the download records
 * and the stored files.
 */
package com.melrotro.microclassroom.activity;

import static com.melrotro.microclassroom.activity.CourseTestSupport.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.AbsListView;
import android.widget.TextView;

import com.lidroid.xutils.http.HttpHandler;
import com.melrotro.microclassroom.AppTestSupport;
import com.melrotro.microclassroom.util.ConstantUtil;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import stubserver.Store;

// 下载管理总览、按课程批量删除
@RunWith(RobolectricTestRunner.class)
public class MicroCourseActivityTest {

	/**
	 * Resources 1 and 2 belong to course 1 and resource 11 to course 3, so three downloads give
	 * two rows.
	 */
	private static MicroCourseActivity open() throws Exception {
		AppTestSupport.logIn(2);
		clearDownloads();
		for (int id : new int[] { 1, 2, 11 }) {
			// Each download is awaited so none is still running when the screen is built.
			queue(id, null);
			waitDownloaded(id);
		}
		return Robolectric.buildActivity(MicroCourseActivity.class).setup().get();
	}

	@Test
	public void finishedDownloadsShowOneRowPerCourse() throws Exception {
		MicroCourseActivity activity = open();
		AbsListView list = list(activity, R.id.micro_course_list);
		assertEquals(2, list.getAdapter().getCount());
		// The count column shows how many of that course's files are downloaded.
		assertEquals("2", ((TextView) row(list, "Java程序设计").findViewById(R.id.lv_micro_course_count_txt)).getText());
		// The unfinished-downloads bar stays hidden while nothing is pending.
		assertEquals(View.GONE, activity.findViewById(R.id.micro_course_layout).getVisibility());
		click(list, "高等数学");
		Intent detail = shadowOf(activity).getNextStartedActivity();
		assertEquals(MicroCourseDetailActivity.class.getName(), detail.getComponent().getClassName());
		assertEquals("3", detail.getStringExtra("courseId"));
		assertEquals("高等数学", detail.getStringExtra("courseName"));
	}

	@Test
	public void chosenCoursesAreDeletedAfterConfirm() throws Exception {
		MicroCourseActivity activity = open();
		AbsListView list = list(activity, R.id.micro_course_list);
		TextView del = (TextView) activity.findViewById(R.id.micro_course_del);
		// top_cancel enters choose mode. Clicking a row then marks it, and the delete label
		// carries the count of chosen courses.
		activity.findViewById(R.id.micro_course_top_cancel).performClick();
		click(list, "Java程序设计");
		assertEquals(activity.getString(R.string.delete) + "(1)", del.getText().toString());
		del.performClick();
		confirm();
		// Only course 3's record is left, and only its file remains on disk.
		assertEquals(1, downloads().getDownloadInfoListCount());
		assertFalse(stored("c1_intro.pdf").exists() || stored("c1_classes.png").exists());
		assertTrue(stored("c3_limits.pdf").exists());
		assertEquals(1, list.getAdapter().getCount());

		activity.findViewById(R.id.micro_course_top_cancel).performClick();
		// choose marks every remaining row, so the second delete empties the list and shows the
		// empty view.
		activity.findViewById(R.id.micro_course_choose).performClick();
		del.performClick();
		confirm();
		assertEquals(0, downloads().getDownloadInfoListCount());
		assertFalse(stored("c3_limits.pdf").exists());
		assertEquals(View.VISIBLE, activity.findViewById(R.id.micro_course_download_no_content).getVisibility());
	}

	@Test
	public void unfinishedDownloadIsChosenWithAllAndListedWhenDone() throws Exception {
		AppTestSupport.logIn(2);
		clearDownloads();
		// The server has no file by this name yet, so the download fails and stays unfinished.
		String late = "late" + System.nanoTime() + ".pdf";
		queue(11, ConstantUtil.VIDEO_BASE_URL + late);
		AppTestSupport.waitFor(() -> state(11) == HttpHandler.State.FAILURE);
		ActivityController<MicroCourseActivity> screen = Robolectric.buildActivity(MicroCourseActivity.class).setup();
		try {
			MicroCourseActivity activity = screen.get();
			assertEquals(View.VISIBLE, activity.findViewById(R.id.micro_course_layout).getVisibility());
			activity.findViewById(R.id.micro_course_top_cancel).performClick();
			activity.findViewById(R.id.micro_course_choose).performClick();
			// Choosing all counts the unfinished download too, which gives (1).
			assertEquals(activity.getString(R.string.delete) + "(1)",
					((TextView) activity.findViewById(R.id.micro_course_del)).getText().toString());

			// Saving the file under that name lets the resumed download succeed.
			AppTestSupport.server().store().saveResource(late, Store.wrap(new byte[3000]));
			downloads().resumeDownload(indexOf(11), null);
			AbsListView list = list(activity, R.id.micro_course_list);
			// The screen refreshes by itself when the download ends: the course row appears and
			// the pending bar hides.
			AppTestSupport.waitFor(() -> list.getAdapter().getCount() == 1);
			assertEquals(View.GONE, activity.findViewById(R.id.micro_course_layout).getVisibility());
		} finally {
			// Teardown runs even when an assertion fails, so the next test starts with no
			// downloads.
			screen.pause().stop().destroy();
			clearDownloads();
		}
	}
}
