/*
 * Hosts ThemeFragment in an activity and clicks each of its six tiles, checking that each one
 * starts its screen. tiles and screens are parallel arrays, so their order must stay matched.
 */
package com.melrotro.microclassroom.activity;

import static com.melrotro.microclassroom.activity.CourseTestSupport.*;
import static org.junit.Assert.assertEquals;

import android.app.Activity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

// 主题页的六个入口
@RunWith(RobolectricTestRunner.class)
public class ThemeFragmentTest {

	@Test
	public void sixTilesOpenTheirScreens() {
		Activity host = host(new ThemeFragment());
		int[] tiles = { R.id.theme_course, R.id.theme_space, R.id.theme_exam, R.id.theme_survey, R.id.theme_homework, R.id.theme_count };
		Class<?>[] screens = { MicroCourseActivity.class, SpaceActivity.class, MicroExamActivity.class,
				MicroSurveyActivity.class, AssignmentActivity.class, MicroStatisticsActivity.class };
		for (int i = 0; i < tiles.length; i++) {
			// Each click is checked right away, so each assertion reads the activity started by
			// that tile.
			host.findViewById(tiles[i]).performClick();
			assertEquals(screens[i].getName(), started(host));
		}
	}
}
