/*
 * Checks the logged-in student's exam results screen, using StatisticsTestKit to seed users, exams
 * and results on the stub server. One test seeds 37 results for a new class and leaves the screen
 * while the first reply is held, then checks paging and a retried failed page. The other checks
 * the title, the header row and the score columns for one exam.
 */
package com.melrotro.microclassroom.activity;

import static org.junit.Assert.assertEquals;

import android.widget.ListView;
import android.widget.TextView;

import com.melrotro.microclassroom.AppTestSupport;

import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import stubserver.Store;

// 我的考试成绩
@RunWith(RobolectricTestRunner.class)
public class PersonalExamStatisticsActivityTest {

	// 载入途中离开再回来照样显示；下一页加载失败后，再滑到底拿到的正是那一页
	@Test
	public void pagesSurviveLeavingAndFailures() {
		// A unique class number keeps this student's results apart from data left by other tests.
		int cls = StatisticsTestKit.unique();
		int me = StatisticsTestKit.user("学" + cls, Store.STUDENT, cls);
		for (int i = 0; i < 37; i++) {
			// Each pass makes a new exam for the class and records one result for this student, 37
			// in all.
			StatisticsTestKit.take(StatisticsTestKit.exams(1, cls, 1), 1, me, 60, 1, 60, "[]");
		}
		AppTestSupport.logIn(me);
		ActivityController<PersonalExamStatisticsActivity> screen = Robolectric.buildActivity(PersonalExamStatisticsActivity.class);
		// setup, pause and stop all run while the server holds its reply, so the reply arrives
		// after the screen has stopped.
		AppTestSupport.whileServerWaits(() -> screen.setup().pause().stop());
		screen.restart().resume();
		ListView list = (ListView) screen.get().findViewById(R.id.lv_exam_type);
		// Seeing 36 exam_name rows after the restart shows that the reply which arrived while
		// stopped was applied.
		AppTestSupport.waitFor(() -> StatisticsTestKit.rows(list, R.id.exam_name).size() == 36);
		// The next page must fail, then arrive on retry, bringing the count to 38.
		StatisticsTestKit.retryFailedPage(screen.get(), list, R.id.exam_name, 38);
	}

	@Test
	public void myExamsShowTotalAndMyScore() {
		StatisticsTestKit exam = new StatisticsTestKit();
		AppTestSupport.logIn(exam.a);
		PersonalExamStatisticsActivity activity = Robolectric.buildActivity(PersonalExamStatisticsActivity.class).setup().get();
		final ListView list = (ListView) activity.findViewById(R.id.lv_exam_type);
		// More than one row means data has arrived beyond the header row, which also carries
		// exam_name.
		AppTestSupport.waitFor(() -> StatisticsTestKit.rows(list, R.id.exam_name).size() > 1);
		// The title is entry 4 of the statistics_list array.
		assertEquals(activity.getResources().getStringArray(R.array.statistics_list)[4],
				((TextView) activity.findViewById(R.id.tv_title)).getText().toString());
		// Each column starts with its header label, then the single exam's values: total 100 and
		// score 80 for user a.
		assertEquals(Arrays.asList(activity.getString(R.string.exam_name), exam.name), StatisticsTestKit.column(list, R.id.exam_name));
		assertEquals(Arrays.asList(activity.getString(R.string.exam_total_score), "100"), StatisticsTestKit.column(list, R.id.exam_total_score));
		assertEquals(Arrays.asList(activity.getString(R.string.exam_score), "80"), StatisticsTestKit.column(list, R.id.exam_get_score));
	}
}
