/*
 * Drives the course resource list in the course detail screen. It covers opening rows, the per-row
 * "more" popup, downloads and their decoded files, chapter grouping, question and exercise screens
 * by user, and the Wi-Fi download rule. The tall screen configuration lets every resource row be
 * laid out, because CourseTestSupport.row searches only laid-out children. Each test starts
 * through openCourse, which clears downloads and the FileProvider cache.
 */
package com.melrotro.microclassroom.activity;

import static com.melrotro.microclassroom.activity.CourseTestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AbsListView;
import android.widget.ExpandableListView;

import com.melrotro.microclassroom.bean.ResourceDownload;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

// 课程资源列表、打开资源、“更多”弹出框、下载、问答与习题
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h1500dp")
public class CourseDirFragmentTest {
	/**
	 * Names of seeded resources in course 1, used to find their rows.
	 */
	private static final String PDF = "第一课 Java简介";
	private static final String VIDEO = "第二课 变量与类型（视频）";
	private static final String FLASH = "第三课 流程控制（动画）";

	@Test
	public void studentDownloadsFromPopupThenOpensPdfAndImageDecoded() throws Exception {
		MicroCourseTwoActivity activity = openCourse(2, 1);
		AbsListView list = list(activity, R.id.lv_course_dir);
		// Each download goes through the popup's download item, then the confirm dialog.
		for (String name : new String[] { PDF, "类与对象示意图" }) {
			more(list, name, R.id.tv_download);
			confirm();
		}
		assertTrue(ShadowToast.showedToast(activity.getString(R.string.download_start)));
		// Waits for resources 1 and 2 to reach SUCCESS in the download manager, which also records
		// the course name.
		waitDownloaded(1);
		waitDownloaded(2);
		assertEquals("Java程序设计", downloads().getResourceInfo(indexOf(1)).getCourseName());

		click(list, PDF);
		Intent viewer = shadowOf(activity).getNextStartedActivity();
		// A downloaded PDF opens in an outside viewer through a content URI, whose authority is
		// the package name plus ".provider".
		assertEquals("application/pdf", viewer.getType());
		assertEquals(activity.getPackageName() + ".provider", viewer.getData().getAuthority());
		// Opening the PDF leaves its decoded copy under temp2, and that copy must match the
		// server's file.
		assertPlain("c1_intro.pdf", new File(stored("temp2"), "c1_intro.pdf"));
		click(list, "类与对象示意图");
		assertEquals(ShowImageActivity.class.getName(), started(activity));
		assertPlain("c1_classes.png", stored("temp.png"));
	}

	@Test
	public void rowsOpenOnlyWhatIsShownAndOpenable() throws Exception {
		MicroCourseTwoActivity activity = openCourse(2, 1);
		AbsListView list = list(activity, R.id.lv_course_dir);
		// The video opens in VideoViewBuffer with resource 3 even though it was never downloaded.
		click(list, VIDEO);
		Intent video = shadowOf(activity).getNextStartedActivity();
		assertEquals(VideoViewBuffer.class.getName(), video.getComponent().getClassName());
		assertEquals(3, ((ResourceDownload) video.getParcelableExtra("resource")).getResId());
		// Each pair holds a row name and the toast that tapping it should show; the PDF is not
		// downloaded in this test, so it asks for a download.
		String[][] toasts = { { "第四课 异常处理（未发布）", activity.getString(R.string.no_release_toast) },
				{ "教学参考答案（仅教师）", activity.getString(R.string.no_power_rescourse) },
				{ FLASH, activity.getString(R.string.not_open_swf) }, { PDF, activity.getString(R.string.please_download) } };
		for (String[] row : toasts) {
			click(list, row[0]);
			assertEquals(row[1], ShadowToast.getTextOfLatestToast());
		}
		// An unreleased row refuses even its "more" button: it shows a toast, and no popup or
		// activity appears.
		row(list, "第四课 异常处理（未发布）").findViewById(R.id.iv_more).performClick();
		assertEquals(activity.getString(R.string.no_release_toast), ShadowToast.getTextOfLatestToast());
		assertNull(shadowOf(activity.getApplication()).getLatestPopupWindow());
		assertNull(shadowOf(activity).getNextStartedActivity());

		activity = openCourse(2, 3);
		// Queues resource 12 directly with the server URL rather than through the popup, then
		// opens the image once it has downloaded.
		queue(12, null);
		waitDownloaded(12);
		click(list(activity, R.id.lv_course_dir), "导数几何意义图");
		assertEquals(ShowImageActivity.class.getName(), started(activity));
		assertPlain("c3_derivative.jpg", stored("temp.png"));
	}

	@Test
	public void directoryFormGroupsResourcesByChapter() {
		MicroCourseTwoActivity activity = openCourse(3, 2);
		ExpandableListView list = (ExpandableListView) list(activity, R.id.lv_course_dir);
		// User 3 on course 2 gets an expandable list grouped by chapter: two groups.
		assertEquals(2, list.getExpandableListAdapter().getGroupCount());
		// Called only for its check: row throws an AssertionError when the chapter header is not
		// shown.
		row(list, "第二章 树");
		assertEquals(2, list.getExpandableListAdapter().getChildrenCount(1));
		for (String name : new String[] { "线性表讲义", "链表结构图" }) {
			// Resetting the toasts makes each assertion see only the toast from this tap.
			ShadowToast.reset();
			click(list, name);
			assertEquals(name, activity.getString(R.string.please_download), ShadowToast.getTextOfLatestToast());
		}
	}

	@Test
	public void popupOffersQuestionsAndExerciseByStatusAndIdentity() {
		MicroCourseTwoActivity activity = openCourse(1, 1);
		AbsListView list = list(activity, R.id.lv_course_dir);
		// For user 1 the popup hides the exercise item on the PDF, hides download on the flash
		// resource, and the video's exercise item opens with isSearchAnswer true.
		assertEquals(View.GONE, more(list, PDF).findViewById(R.id.tv_exercise).getVisibility());
		more(list, PDF, R.id.tv_comment);
		Intent qa = shadowOf(activity).getNextStartedActivity();
		assertEquals(QuestionAnswerActivity.class.getName(), qa.getComponent().getClassName());
		assertEquals(1, ((ResourceDownload) qa.getParcelableExtra("resource")).getResId());
		assertEquals(View.GONE, more(list, FLASH).findViewById(R.id.tv_download).getVisibility());
		more(list, VIDEO, R.id.tv_exercise);
		assertTrue(shadowOf(activity).getNextStartedActivity().getBundleExtra("bundle").getBoolean("isSearchAnswer"));

		activity = openCourse(2, 1);
		more(list(activity, R.id.lv_course_dir), VIDEO, R.id.tv_exercise);
		Intent exercise = shadowOf(activity).getNextStartedActivity();
		assertEquals(ExaminingActivity.class.getName(), exercise.getComponent().getClassName());
		Bundle student = exercise.getBundleExtra("bundle");
		// For user 2 the exercise opens with isSearchAnswer false, a method name, and the video's
		// resource id 3 as value.
		assertFalse(student.getBoolean("isSearchAnswer"));
		assertEquals("getpaperbyresid", student.getString("methdoNameExam"));
		assertEquals(3, student.getInt("value"));
	}

	@Test
	public void downloadFollowsWifiRule() {
		MicroCourseTwoActivity activity = openCourse(1, 1);
		AbsListView list = list(activity, R.id.lv_course_dir);
		// With the reminder off, a download off Wi-Fi shows a message dialog. With it on,
		// cancelling the confirm dialog leaves resource 1 unqueued.
		remind(false);
		more(list, PDF, R.id.tv_download);
		assertEquals(activity.getString(R.string.not_wifi_not_download_toast_message), dialogMessage());
		confirm();
		remind(true);
		more(list, PDF, R.id.tv_download);
		ShadowAlertDialog.getLatestAlertDialog().getButton(android.content.DialogInterface.BUTTON_NEGATIVE).performClick();
		assertEquals(-1, indexOf(1));

		// On Wi-Fi no new dialog appears (the latest dialog is unchanged), and the download is
		// queued directly.
		wifi(true);
		android.app.Dialog asked = ShadowAlertDialog.getLatestDialog();
		more(list, PDF, R.id.tv_download);
		assertEquals(asked, ShadowAlertDialog.getLatestDialog());
		assertTrue(indexOf(1) >= 0);
	}
}
