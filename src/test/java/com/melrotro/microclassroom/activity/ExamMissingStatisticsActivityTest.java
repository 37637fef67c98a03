package com.melrotro.microclassroom.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.ListView;

import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

// 任务124、125：缺考率饼图、缺考名单
@RunWith(RobolectricTestRunner.class)
public class ExamMissingStatisticsActivityTest {

	private final StatisticsTestKit exam = new StatisticsTestKit();

	@Test
	public void absencePieCountsTheClassStudents() {
		ExamMissingStatisticsActivity activity = ExamScoreStatisticsActivityTest.open(ExamMissingStatisticsActivity.class, exam);
		String pie = ExamScoreStatisticsActivityTest.pieText(activity);
		// 班上3人只有甲考了：已考的百分比取整，缺考取其补数
		assertTrue(pie, pie.contains(exam.name) && pie.contains("总人数：3人"));
		assertTrue(pie, pie.contains("已考：1人  33%") && pie.contains("缺考：2人  67%"));
	}

	@Test
	public void absenteeListHasNoScoreColumn() {
		ExamMissingStatisticsActivity activity = ExamScoreStatisticsActivityTest.open(ExamMissingStatisticsActivity.class, exam);
		activity.findViewById(R.id.exam_missing_tap2).performClick();
		ListView list = StatisticsTestKit.table(activity, 2);
		assertEquals(Arrays.asList(activity.getString(R.string.stu_name), "乙" + exam.cls, "丙" + exam.cls), StatisticsTestKit.column(list, R.id.student_name));
		assertEquals(Arrays.asList(activity.getString(R.string.stu_username), StatisticsTestKit.account(exam.b),
				StatisticsTestKit.account(exam.c)), StatisticsTestKit.column(list, R.id.student_username));
		for (View row : StatisticsTestKit.rows(list, R.id.student_score)) {
			assertEquals(View.GONE, row.findViewById(R.id.student_score).getVisibility());
		}
	}
}
