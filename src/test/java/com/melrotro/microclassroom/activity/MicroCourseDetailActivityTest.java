/*
 * Tests the per-course download screen, which start builds with a courseId extra. The id "-1"
 * lists unfinished downloads rather than one course's files. open logs in as user 2, clears old
 * downloads and fetches the given resources to completion before building the screen. Finished
 * rows open a PDF or an image viewer, and a file deleted from disk is fetched again after
 * confirming. Unfinished rows pause and resume one by one or all at once.
 */
package com.melrotro.microclassroom.activity;

import static com.lidroid.xutils.http.HttpHandler.State.*;
import static com.melrotro.microclassroom.activity.CourseTestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.AbsListView;
import android.widget.TextView;

import com.melrotro.microclassroom.AppTestSupport;
import com.melrotro.microclassroom.customview.PDFActivity;
import com.melrotro.microclassroom.util.ConstantUtil;

import java.net.InetAddress;
import java.net.ServerSocket;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import stubserver.Store;

// 下载中的资源（暂停与继续）、某课程已下载的文件、批量删除
@RunWith(RobolectricTestRunner.class)
public class MicroCourseDetailActivityTest {

	private static MicroCourseDetailActivity open(String courseId, int... resIds) throws Exception {
		AppTestSupport.logIn(2);
		clearDownloads();
		for (int id : resIds) {
			queue(id, null);
			waitDownloaded(id);
		}
		return start(courseId).get();
	}

	private static ActivityController<MicroCourseDetailActivity> start(String courseId) {
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), MicroCourseDetailActivity.class);
		intent.putExtra("courseId", courseId);
		return Robolectric.buildActivity(MicroCourseDetailActivity.class, intent).setup();
	}

	@Test
	public void downloadedFilesOpenAndMissingOneIsFetchedAgain() throws Exception {
		// Resource 11 belongs to another course, so course 1 lists two files.
		MicroCourseDetailActivity activity = open("1", 1, 2, 11);
		AbsListView list = list(activity, R.id.micro_course_detail_list);
		assertEquals(2, list.getAdapter().getCount());
		click(list, "第一课 Java简介");
		Intent pdf = shadowOf(activity).getNextStartedActivity();
		assertEquals(PDFActivity.class.getName(), pdf.getComponent().getClassName());
		// The PDF viewer receives the stored file's path as the intent data.
		assertEquals(stored("c1_intro.pdf").getPath(), pdf.getData().getPath());
		assertEquals("第一课 Java简介", pdf.getStringExtra("resName"));
		click(list, "类与对象示意图");
		assertEquals(ShowImageActivity.class.getName(), started(activity));
		// The image is copied to temp.png for ShowImageActivity, and the copy must match
		// c1_classes.png.
		assertPlain("c1_classes.png", stored("temp.png"));

		// With its file gone, a finished record asks to fetch again, and confirming downloads it
		// anew.
		assertTrue(stored("c1_intro.pdf").delete());
		click(list, "第一课 Java简介");
		confirm();
		AppTestSupport.waitFor(() -> stored("c1_intro.pdf").exists() && state(1) == SUCCESS);
	}

	@Test
	public void chosenFilesAreDeletedAfterConfirm() throws Exception {
		MicroCourseDetailActivity activity = open("1", 1, 2);
		activity.findViewById(R.id.micro_course_detail_top_cancel).performClick();
		activity.findViewById(R.id.micro_course_detail_choose).performClick();
		TextView del = (TextView) activity.findViewById(R.id.micro_course_detail_del);
		assertEquals(activity.getString(R.string.delete) + "(2)", del.getText().toString());
		del.performClick();
		confirm();
		assertEquals(0, downloads().getDownloadInfoListCount());
		assertFalse(stored("c1_intro.pdf").exists() || stored("c1_classes.png").exists());
		assertEquals(View.VISIBLE, activity.findViewById(R.id.micro_course_detail_download_no_content).getVisibility());
	}

	@Test
	public void unfinishedDownloadsPauseAndResume() throws Exception {
		// A listening socket that never answers keeps resource 12 in STARTED, so that download
		// stays in progress.
		ServerSocket silent = new ServerSocket(0, 10, InetAddress.getLoopbackAddress());
		ActivityController<MicroCourseDetailActivity> screen = null;
		try {
			// Passing no ids only logs in and clears downloads.
			open("1");
			queue(12, "http://127.0.0.1:" + silent.getLocalPort() + "/FileDown/c3_derivative.jpg");
			String late = "late" + System.nanoTime() + ".pdf";
			queue(11, ConstantUtil.VIDEO_BASE_URL + late);
			// Resource 11 fails because its file does not exist yet, while resource 12 hangs on
			// the silent socket.
			AppTestSupport.waitFor(() -> state(11) == FAILURE && state(12) == STARTED);
			screen = start("-1");
			MicroCourseDetailActivity activity = screen.get();
			AbsListView list = list(activity, R.id.micro_course_detail_list);
			// A running row shows the stop label.
			assertEquals(activity.getString(R.string.stop),
					((TextView) row(list, "函数与极限讲义").findViewById(R.id.download_show_stop)).getText().toString());

			// Clicking a running row pauses it, which leaves its handler CANCELLED.
			click(list, "导数几何意义图");
			assertEquals(CANCELLED, state(12));
			AppTestSupport.server().store().saveResource(late, Store.wrap(new byte[3000]));
			wifi(true);
			click(list, "函数与极限讲义");
			// Once resource 11 succeeds it leaves the unfinished list, and only resource 12
			// remains.
			AppTestSupport.waitFor(() -> state(11) == SUCCESS && list.getAdapter().getCount() == 1);
			// The stored length equals the server's size, so the whole body was written.
			assertEquals(AppTestSupport.server().store().resourceSize(late), stored("c3_limits.pdf").length());

			TextView bar = (TextView) activity.findViewById(R.id.micro_course_detail_all_start_txt);
			// The first press makes the bar offer start-all. The second press restarts everything,
			// which puts the cancelled resource 12 back to WAITING.
			activity.findViewById(R.id.micro_course_detail_layout).performClick();
			assertEquals(activity.getString(R.string.start_all_download), bar.getText().toString());
			activity.findViewById(R.id.micro_course_detail_layout).performClick();
			assertEquals(activity.getString(R.string.stop_all_download), bar.getText().toString());
			assertEquals(WAITING, state(12));
		} finally {
			if (screen != null) {
				screen.pause().stop().destroy();
			}
			clearDownloads();
			// The socket is closed last, after the downloads that use it are cleared.
			silent.close();
		}
	}
}
