package com.melrotro.microclassroom.activity;

import static com.melrotro.microclassroom.activity.CourseTestSupport.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AbsListView;
import android.widget.ExpandableListView;
import android.widget.PopupWindow;

import com.melrotro.microclassroom.bean.ResourceDownload;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

// 任务45-50：课程资源列表、打开资源、“更多”弹出框、下载、问答与习题
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h1500dp")
public class CourseDirFragmentTest {

	@Test
	public void studentDownloadsFromPopupThenOpensPdfAndImageDecoded() throws Exception {
		MicroCourseTwoActivity activity = openCourse(2, 1);
		AbsListView list = (AbsListView) activity.findViewById(R.id.lv_course_dir);
		for (String name : new String[] { "第一课 Java简介", "类与对象示意图" }) {
			more(list, name).getContentView().findViewById(R.id.tv_download).performClick();
			confirm();
		}
		assertTrue(ShadowToast.showedToast(activity.getString(R.string.download_start)));
		waitDownloaded(1);
		waitDownloaded(2);
		ResourceDownload stored = downloads().getResourceInfo(indexOf(1));
		assertEquals("1", stored.getCourseId());
		assertEquals("Java程序设计", stored.getCourseName());

		click(list, "第一课 Java简介");
		Intent viewer = shadowOf(activity).getNextStartedActivity();
		assertEquals("application/pdf", viewer.getType());
		assertEquals(activity.getPackageName() + ".provider", viewer.getData().getAuthority());
		assertPlain("c1_intro.pdf", new File(stored(activity, "temp2"), "c1_intro.pdf"));

		click(list, "类与对象示意图");
		Intent image = shadowOf(activity).getNextStartedActivity();
		assertEquals(ShowImageActivity.class.getName(), image.getComponent().getClassName());
		assertEquals(stored(activity, "temp.png").getPath(), image.getStringArrayExtra("imagesName")[0]);
		assertPlain("c1_classes.png", stored(activity, "temp.png"));
		assertTrue(more(list, "第一课 Java简介").isShowing());
	}

	@Test
	public void rowsOpenOnlyWhatIsShownAndOpenable() throws Exception {
		MicroCourseTwoActivity activity = openCourse(2, 1);
		AbsListView list = (AbsListView) activity.findViewById(R.id.lv_course_dir);
		click(list, "第二课 变量与类型（视频）");
		Intent video = shadowOf(activity).getNextStartedActivity();
		assertEquals(VideoViewBuffer.class.getName(), video.getComponent().getClassName());
		assertEquals(3, ((ResourceDownload) video.getParcelableExtra("resource")).getResId());
		String[][] toasts = { { "第四课 异常处理（未发布）", activity.getString(R.string.no_release_toast) },
				{ "教学参考答案（仅教师）", activity.getString(R.string.no_power_rescourse) },
				{ "第三课 流程控制（动画）", activity.getString(R.string.not_open_swf) },
				{ "第一课 Java简介", activity.getString(R.string.please_download) } };
		for (String[] row : toasts) {
			click(list, row[0]);
			assertEquals(row[0], row[1], ShadowToast.getTextOfLatestToast());
		}
		PopupWindow before = shadowOf(activity.getApplication()).getLatestPopupWindow();
		row(list, "第四课 异常处理（未发布）").findViewById(R.id.iv_more).performClick();
		assertEquals(activity.getString(R.string.no_release_toast), ShadowToast.getTextOfLatestToast());
		assertEquals(before, shadowOf(activity.getApplication()).getLatestPopupWindow());
		assertNull(shadowOf(activity).getNextStartedActivity());

		activity = openCourse(2, 3);
		queue(12, null);
		waitDownloaded(12);
		click((AbsListView) activity.findViewById(R.id.lv_course_dir), "导数几何意义图");
		assertEquals(ShowImageActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
		assertPlain("c3_derivative.jpg", stored(activity, "temp.png"));
	}

	@Test
	public void directoryFormGroupsResourcesByChapter() {
		MicroCourseTwoActivity activity = openCourse(3, 2);
		ExpandableListView list = (ExpandableListView) activity.findViewById(R.id.lv_course_dir);
		assertEquals(2, list.getExpandableListAdapter().getGroupCount());
		row(list, "第一章 线性表");
		row(list, "第二章 树");
		assertEquals(2, list.getExpandableListAdapter().getChildrenCount(1));
		click(list, "线性表讲义");
		assertEquals(activity.getString(R.string.please_download), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void popupOffersQuestionsAndExerciseByStatusAndIdentity() {
		MicroCourseTwoActivity activity = openCourse(1, 1);
		AbsListView list = (AbsListView) activity.findViewById(R.id.lv_course_dir);
		View popup = more(list, "第一课 Java简介").getContentView();
		assertEquals(View.GONE, popup.findViewById(R.id.tv_exercise).getVisibility());
		popup.findViewById(R.id.tv_comment).performClick();
		Intent qa = shadowOf(activity).getNextStartedActivity();
		assertEquals(QuestionAnswerActivity.class.getName(), qa.getComponent().getClassName());
		assertEquals(1, ((ResourceDownload) qa.getParcelableExtra("resource")).getResId());

		assertEquals(View.GONE, more(list, "第三课 流程控制（动画）").getContentView().findViewById(R.id.tv_download).getVisibility());
		more(list, "第二课 变量与类型（视频）").getContentView().findViewById(R.id.tv_exercise).performClick();
		Bundle teacher = shadowOf(activity).getNextStartedActivity().getBundleExtra("bundle");
		assertTrue(teacher.getBoolean("isSearchAnswer"));
		assertEquals(3, teacher.getInt("value"));

		activity = openCourse(2, 1);
		list = (AbsListView) activity.findViewById(R.id.lv_course_dir);
		more(list, "第二课 变量与类型（视频）").getContentView().findViewById(R.id.tv_exercise).performClick();
		Intent exercise = shadowOf(activity).getNextStartedActivity();
		assertEquals(ExaminingActivity.class.getName(), exercise.getComponent().getClassName());
		Bundle student = exercise.getBundleExtra("bundle");
		assertFalse(student.getBoolean("isSearchAnswer"));
		assertEquals("getpaperbyresid", student.getString("methdoNameExam"));
		assertTrue(student.getBoolean("isPractice"));
	}

	@Test
	public void downloadFollowsWifiRule() {
		MicroCourseTwoActivity activity = openCourse(1, 1);
		AbsListView list = (AbsListView) activity.findViewById(R.id.lv_course_dir);
		remind(false);
		more(list, "第一课 Java简介").getContentView().findViewById(R.id.tv_download).performClick();
		assertEquals(activity.getString(R.string.not_wifi_not_download_toast_message),
				shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
		confirm();
		assertEquals(-1, indexOf(1));

		remind(true);
		more(list, "第一课 Java简介").getContentView().findViewById(R.id.tv_download).performClick();
		((android.app.AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(android.content.DialogInterface.BUTTON_NEGATIVE).performClick();
		assertEquals(-1, indexOf(1));

		wifi(true);
		android.app.Dialog shown = ShadowAlertDialog.getLatestDialog();
		more(list, "第一课 Java简介").getContentView().findViewById(R.id.tv_download).performClick();
		assertEquals(shown, ShadowAlertDialog.getLatestDialog());
		assertTrue(indexOf(1) >= 0);
	}
}
