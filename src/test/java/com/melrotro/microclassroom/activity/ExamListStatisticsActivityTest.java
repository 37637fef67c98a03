/*
 * Tests the exam list behind score statistics through two static scenarios that take the screen
 * class, so another list screen with the same layout can be run through them. One scenario logs in
 * the fixture teacher, checks the list shows only that teacher's exam and that tapping it starts
 * the next screen with "examId" and "examName". The other seeds 25 exams and checks paging
 * survives leaving mid-load and a failed page.
 */
package com.melrotro.microclassroom.activity;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.ListView;

import com.melrotro.microclassroom.AppTestSupport;

import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import stubserver.Store;

// 成绩统计的考试列表
@RunWith(RobolectricTestRunner.class)
public class ExamListStatisticsActivityTest {

	/** 老师打开考试列表，看到自己的考试，点它打开统计页 next。 */
	static void tapTeachersExam(Class<? extends Activity> screen, Class<? extends Activity> next) {
		// Each StatisticsTestKit instance creates its own teacher and exam.
		StatisticsTestKit exam = new StatisticsTestKit();
		AppTestSupport.logIn(exam.teacher);
		Activity activity = Robolectric.buildActivity(screen).setup().get();
		final ListView list = (ListView) activity.findViewById(R.id.lv_load_refresh);
		AppTestSupport.waitFor(() -> StatisticsTestKit.rows(list, R.id.tv_statistics_exam_name).size() > 0);
		assertEquals(Arrays.asList(exam.name), StatisticsTestKit.column(list, R.id.tv_statistics_exam_name));
		// 第0行是刷新头部
		shadowOf(list).performItemClick(1);
		Intent intent = shadowOf(activity).getNextStartedActivity();
		assertEquals(next.getName(), intent.getComponent().getClassName());
		// The extras must carry the fixture's exam id and name, since the next screen is opened
		// from them.
		assertEquals(exam.examId, intent.getIntExtra("examId", 0));
		assertEquals(exam.name, intent.getStringExtra("examName"));
	}

	/** 老师有25场考试：载入途中离开再回来照样显示；下一页加载失败后，再加载拿到的正是那一页。 */
	static void pagesSurviveLeavingAndFailures(Class<? extends Activity> screen) {
		// The unique suffix keeps this teacher apart from users created by other tests in the same
		// store.
		int teacher = StatisticsTestKit.user("师" + StatisticsTestKit.unique(), Store.TEACHER, 0);
		// 25 exams make a full first page of 20 plus a second page of 5.
		StatisticsTestKit.exams(teacher, 0, 25);
		AppTestSupport.logIn(teacher);
		ActivityController<? extends Activity> controller = Robolectric.buildActivity(screen);
		// setup, pause and stop run while the server holds its reply, so the first page lands
		// after the screen stopped.
		AppTestSupport.whileServerWaits(() -> controller.setup().pause().stop());
		controller.restart().resume();
		ListView list = (ListView) controller.get().findViewById(R.id.lv_load_refresh);
		// Only the first 20 are expected before paging.
		AppTestSupport.waitFor(() -> ExamTestKit.rows(list).size() == 20);
		// A failed next page followed by a retry must bring the total to exactly 25, so no page is
		// skipped or doubled.
		ExamTestKit.retryFailedPage(list, 25);
	}

	@Test
	public void tappingAnExamOpensItsScores() {
		tapTeachersExam(ExamListStatisticsActivity.class, ExamScoreStatisticsActivity.class);
	}

	@Test
	public void pagesSurviveLeavingAndFailures() {
		pagesSurviveLeavingAndFailures(ExamListStatisticsActivity.class);
	}
}
