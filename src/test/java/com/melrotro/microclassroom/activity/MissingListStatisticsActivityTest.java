/*
 * Runs the shared checks in ExamListStatisticsActivityTest on the absence list: tapping a
 * teacher's exam opens ExamMissingStatisticsActivity, and paging holds up when the screen is left
 * or a load fails.
 */
package com.melrotro.microclassroom.activity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

// 缺考统计的考试列表
@RunWith(RobolectricTestRunner.class)
public class MissingListStatisticsActivityTest {

	@Test
	public void tappingAnExamOpensItsAbsences() {
		ExamListStatisticsActivityTest.tapTeachersExam(MissingListStatisticsActivity.class, ExamMissingStatisticsActivity.class);
	}

	@Test
	public void pagesSurviveLeavingAndFailures() {
		ExamListStatisticsActivityTest.pagesSurviveLeavingAndFailures(MissingListStatisticsActivity.class);
	}
}
