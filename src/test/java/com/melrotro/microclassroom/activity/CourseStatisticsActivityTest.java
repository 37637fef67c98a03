/*
 * Checks the course statistics screen in two modes chosen by the "statistcs" extra: by views and
 * by follows. It covers row values and bar widths, paging through network errors and leaving the
 * screen mid-load, and opening a ranked course. open resets the server, logs in user 1, starts the
 * screen and waits for the three seeded courses, then stores the activity for text to read.
 */
package com.melrotro.microclassroom.activity;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.JsonObject;
import com.melrotro.microclassroom.AppTestSupport;

import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

// 热门课程、关注排行、从排行打开课程（种子数据：浏览120/85/40，关注1/1/0）
@RunWith(RobolectricTestRunner.class)
public class CourseStatisticsActivityTest {

	/**
	 * Set by open and read by text, so text only works after open.
	 */
	private CourseStatisticsActivity activity;

	private ListView open(int statistcs) {
		// A fresh server restores the seeded counts, which the ordering and the bar-width
		// assertions depend on.
		AppTestSupport.freshServer();
		AppTestSupport.logIn(1);
		Intent intent = new Intent().putExtra("statistcs", statistcs);
		activity = Robolectric.buildActivity(CourseStatisticsActivity.class, intent).setup().get();
		final ListView list = (ListView) activity.findViewById(R.id.statistics_list);
		AppTestSupport.waitFor(() -> StatisticsTestKit.rows(list, R.id.tv_statistics_course_name).size() == 3);
		return list;
	}

	private String text(int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	@Test
	public void hotCoursesBarsScaleWithViews() {
		ListView list = open(1);
		assertEquals(activity.getResources().getStringArray(R.array.statistics_list)[0], text(R.id.tv_title));
		assertEquals(activity.getString(R.string.browse_num), text(R.id.tv_description));
		assertEquals(Arrays.asList("Java程序设计", "数据结构", "高等数学"), StatisticsTestKit.column(list, R.id.tv_statistics_course_name));
		assertEquals(Arrays.asList("120", "85", "40"), StatisticsTestKit.column(list, R.id.tv_statistics_course_value));
		// 最多的一门占满屏宽减60，其余按浏览量成比例
		int full = activity.getResources().getDisplayMetrics().widthPixels - 60;
		List<View> rows = StatisticsTestKit.rows(list, R.id.tv_statistics_course_value);
		assertEquals(full, ((TextView) rows.get(0).findViewById(R.id.tv_statistics_course_value)).getMaxWidth());
		assertEquals(full / 3, ((TextView) rows.get(2).findViewById(R.id.tv_statistics_course_value)).getMaxWidth());
	}

	@Test
	public void followedCoursesShowTooShortCountsBesideTheBar() {
		ListView list = open(2);
		assertEquals(activity.getString(R.string.attention_num), text(R.id.tv_description));
		// A zero count leaves the bar text empty and shows "0" in the second view beside the bar.
		assertEquals(Arrays.asList("1", "1", ""), StatisticsTestKit.column(list, R.id.tv_statistics_course_value));
		View last = StatisticsTestKit.rows(list, R.id.tv_statistics_course_value2).get(2);
		TextView beside = (TextView) last.findViewById(R.id.tv_statistics_course_value2);
		assertEquals(View.VISIBLE, beside.getVisibility());
		assertEquals("0", beside.getText().toString());
	}

	@Test
	public void nextPageArrivesAfterANetworkErrorOrLeavingMidLoad() {
		AppTestSupport.freshServer();
		// 40 extra courses plus the 3 seeded give 43 rows, loaded in pages of 20.
		List<JsonObject> added = Screens.addRows("courses", "Name", 40);
		try {
			AppTestSupport.logIn(1);
			ActivityController<CourseStatisticsActivity> screen = Robolectric.buildActivity(CourseStatisticsActivity.class,
					new Intent().putExtra("statistcs", 1)).setup();
			final ListView list = (ListView) screen.get().findViewById(R.id.statistics_list);
			AppTestSupport.waitFor(() -> Screens.rows(list) == 20);
			// 第二页因网络出错没取到，再点一次，取的时候离开再回来
			AppTestSupport.pointAppAtNoServer();
			// This load fails. The next one starts, and the screen is paused, stopped and
			// restarted while it runs; the second page still has to arrive, giving 40 rows.
			Screens.loadMore(list);
			AppTestSupport.waitFor(() -> !Screens.spinning(list));
			AppTestSupport.pointAppAtServer();
			Screens.loadMore(list);
			screen.pause().stop();
			screen.restart().resume();
			AppTestSupport.waitFor(() -> Screens.rows(list) == 40);
			// 下拉刷新因网络出错没成功，旧行还在；再往下取的是它们之后的行
			AppTestSupport.pointAppAtNoServer();
			// The failed pull-down keeps the 40 old rows, and the next page continues after them
			// with the last 3 instead of starting over, giving 43.
			Screens.pullDown(list);
			AppTestSupport.waitFor(() -> !Screens.spinning(list));
			AppTestSupport.pointAppAtServer();
			Screens.loadMore(list);
			AppTestSupport.waitFor(() -> !Screens.spinning(list));
			assertEquals(43, Screens.rows(list));
		} finally {
			// Removes the added rows even when an assertion fails, leaving the courses table as
			// seeded.
			AppTestSupport.server().store().rows("courses").removeAll(added);
		}
	}

	@Test
	public void tappingARankedCourseOpensIt() {
		ListView list = open(1);
		// Tapping list position 2 should open the course detail screen with courseId "2".
		shadowOf(list).performItemClick(2);
		Intent next = shadowOf(activity).getNextStartedActivity();
		assertEquals(MicroCourseTwoActivity.class.getName(), next.getComponent().getClassName());
		assertEquals("2", next.getStringExtra("courseId"));
	}
}
