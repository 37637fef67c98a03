/*
 * Checks the statistics menu screen and what each of its rows starts. open logs in as the given
 * user id before building the activity, so the menu is built for that user. For user 2 the row
 * labels must equal the statistics_list string array, and each of the five rows must start the
 * screen at the same index in screens. User 1 gets one row fewer.
 */
package com.melrotro.microclassroom.activity;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.ListView;

import com.melrotro.microclassroom.AppTestSupport;

import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

// 统计菜单
@RunWith(RobolectricTestRunner.class)
public class MicroStatisticsActivityTest {

	private static MicroStatisticsActivity open(int userId) {
		AppTestSupport.logIn(userId);
		return Robolectric.buildActivity(MicroStatisticsActivity.class).setup().get();
	}

	@Test
	public void studentRowsOpenTheirStatisticsScreens() {
		MicroStatisticsActivity activity = open(2);
		ListView list = (ListView) activity.findViewById(R.id.lv_exam_type);
		String[] names = activity.getResources().getStringArray(R.array.statistics_list);
		assertEquals(Arrays.asList(names), StatisticsTestKit.column(list, R.id.tv_statistics_name));
		Class<?>[] screens = { CourseStatisticsActivity.class, CourseStatisticsActivity.class, ExamListStatisticsActivity.class,
				MissingListStatisticsActivity.class, PersonalExamStatisticsActivity.class };
		for (int i = 0; i < screens.length; i++) {
			shadowOf(list).performItemClick(i);
			Intent next = shadowOf(activity).getNextStartedActivity();
			assertEquals(screens[i].getName(), next.getComponent().getClassName());
			// Only the first two rows start the same course screen, so they differ by the
			// statistcs extra: row 0 sends 1 and row 1 sends 2. Reading it with a default of 0
			// means a missing extra fails the check.
			if (i < 2) {
				assertEquals(i + 1, next.getIntExtra("statistcs", 0));
			}
		}
	}

	@Test
	public void teacherHasNoRowForOwnScores() {
		ListView list = (ListView) open(1).findViewById(R.id.lv_exam_type);
		// Four rows, against the five that user 2 sees.
		assertEquals(4, StatisticsTestKit.column(list, R.id.tv_statistics_name).size());
	}
}
