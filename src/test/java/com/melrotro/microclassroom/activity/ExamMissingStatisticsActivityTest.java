/*
 * Checks the absence screen: a pie chart of who took the exam against the class size, and a second
 * tab that pages through absent students. Each test gets a fresh StatisticsTestKit fixture, whose
 * class holds three students of whom one took the exam. The screen helper logs in the fixture
 * teacher and opens the screen with "examId" and "examName". Pie text and table rows come from
 * shared helpers in ExamScoreStatisticsActivityTest and StatisticsTestKit.
 */
package com.melrotro.microclassroom.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ListView;

import com.melrotro.microclassroom.AppTestSupport;

import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import stubserver.Store;

// 缺考率饼图、缺考名单
@RunWith(RobolectricTestRunner.class)
public class ExamMissingStatisticsActivityTest {

	/**
	 * JUnit builds a new test instance per method, so each test has its own exam and class.
	 */
	private final StatisticsTestKit exam = new StatisticsTestKit();

	private ActivityController<ExamMissingStatisticsActivity> screen() {
		AppTestSupport.logIn(exam.teacher);
		return Robolectric.buildActivity(ExamMissingStatisticsActivity.class,
				new Intent().putExtra("examId", exam.examId).putExtra("examName", exam.name)).setup();
	}

	@Test
	public void absencePieCountsTheClassStudents() {
		ExamMissingStatisticsActivity activity = ExamScoreStatisticsActivityTest.open(ExamMissingStatisticsActivity.class, exam);
		String pie = ExamScoreStatisticsActivityTest.pieText(activity);
		// 班上3人只有甲考了：已考的百分比取整，缺考取其补数
		assertTrue(pie, pie.contains(exam.name) && pie.contains("总人数：3人"));
		assertTrue(pie, pie.contains("已考：1人  33%") && pie.contains("缺考：2人  67%"));
	}

	@Test
	public void recreatedScreenShowsOnePie() {
		// After recreation the container must hold a single child, so the pie is not added a
		// second time.
		ActivityController<ExamMissingStatisticsActivity> screen = screen().recreate();
		ExamScoreStatisticsActivityTest.pieText(screen.get());
		assertEquals(1, ((ViewGroup) screen.get().findViewById(R.id.common_container)).getChildCount());
	}

	// 名单载入途中离开再回来照样显示；下一页加载失败后，再滑到底拿到的正是那一页
	@Test
	public void absenteePagesSurviveLeavingAndFailures() {
		// 35 extra students who did not sit the exam, plus the fixture's two absentees, give 37
		// names.
		for (int i = 0; i < 35; i++) {
			StatisticsTestKit.user("缺" + i + "_" + exam.cls, Store.STUDENT, exam.cls);
		}
		ActivityController<ExamMissingStatisticsActivity> screen = screen();
		ExamMissingStatisticsActivity activity = screen.get();
		AppTestSupport.whileServerWaits(() -> {
			// The looper is idled so the tab switch and its list request happen before the screen
			// pauses.
			activity.findViewById(R.id.exam_missing_tap2).performClick();
			shadowOf(Looper.getMainLooper()).idle();
			screen.pause().stop();
		});
		screen.restart().resume();
		ListView list = StatisticsTestKit.table(activity, 35);
		// The list fragment in common_container acts as the list's scroll listener, so the retry
		// helper can drive its load-more through it.
		AbsListView.OnScrollListener table = (AbsListView.OnScrollListener) activity.getFragmentManager()
				.findFragmentById(R.id.common_container);
		// 38 is the expected final count: the 37 absentees plus one, matching the heading row that
		// column() returns first in this file.
		StatisticsTestKit.retryFailedPage(table, list, R.id.student_name, 38);
	}

	@Test
	public void absenteeListHasNoScoreColumn() {
		ExamMissingStatisticsActivity activity = ExamScoreStatisticsActivityTest.open(ExamMissingStatisticsActivity.class, exam);
		activity.findViewById(R.id.exam_missing_tap2).performClick();
		ListView list = StatisticsTestKit.table(activity, 2);
		// The heading row comes first, then the two fixture students who did not sit the exam.
		assertEquals(Arrays.asList(activity.getString(R.string.stu_name), "乙" + exam.cls, "丙" + exam.cls), StatisticsTestKit.column(list, R.id.student_name));
		assertEquals(Arrays.asList(activity.getString(R.string.stu_username), StatisticsTestKit.account(exam.b),
				StatisticsTestKit.account(exam.c)), StatisticsTestKit.column(list, R.id.student_username));
		for (View row : StatisticsTestKit.rows(list, R.id.student_score)) {
			// The absentee table hides the score cell on every row, heading included.
			assertEquals(View.GONE, row.findViewById(R.id.student_score).getVisibility());
		}
	}
}
