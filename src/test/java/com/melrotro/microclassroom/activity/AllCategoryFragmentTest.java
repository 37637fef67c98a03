/*
 * Drives the category fragment and the per-category course list against the stub server. Tests
 * host the fragment in a plain Activity or through host(), and cycle the screen through pause,
 * stop, restart and resume while loads are in flight. They also follow each category into
 * OneCourseActivity, where firstCourse clicks the first row and reports the started course's name.
 */
package com.melrotro.microclassroom.activity;

import static com.melrotro.microclassroom.activity.CourseTestSupport.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.AbsListView;
import android.widget.ListView;
import android.widget.TextView;

import com.melrotro.microclassroom.AppTestSupport;
import com.melrotro.microclassroom.bean.Category;
import com.melrotro.microclassroom.bean.Course;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

// 课程分类、某分类的课程（全部、最新、最热、按分类）
@RunWith(RobolectricTestRunner.class)
public class AllCategoryFragmentTest {

	private static String firstCourse(Intent intent) {
		OneCourseActivity activity = Robolectric.buildActivity(OneCourseActivity.class, intent).setup().get();
		AbsListView list = list(activity, R.id.lv_one_course);
		AppTestSupport.waitFor(() -> list.getChildCount() > 1);
		list.performItemClick(list.getChildAt(0), 0, 0);
		Intent course = shadowOf(activity).getNextStartedActivity();
		assertEquals(MicroCourseTwoActivity.class.getName(), course.getComponent().getClassName());
		// Joins the course name with the adapter count minus one. For example, a course named
		// Java程序设计 in a list whose adapter holds 4 items gives Java程序设计3.
		return ((Course) course.getParcelableExtra("course")).getName() + (list.getAdapter().getCount() - 1);
	}

	@Test
	public void leavingWhileCategoriesLoadStillFillsTheList() {
		AppTestSupport.logIn(2);
		ActivityController<Activity> screen = Robolectric.buildActivity(Activity.class).setup();
		// commitNow attaches the fragment synchronously, so its category request is already under
		// way when the screen is paused below.
		screen.get().getFragmentManager().beginTransaction().add(android.R.id.content, new AllCategoryFragment()).commitNow();
		// 分类还在取时离开再回来
		screen.pause().stop();
		screen.restart().resume();
		AbsListView list = list(screen.get(), R.id.lv_all_category);
		// Five entries are expected, matching the five rows checked in
		// categoriesLeadToTheirCourses. Row 0 there is the all-courses entry.
		AppTestSupport.waitFor(() -> list.getAdapter().getCount() == 5);
		// The loading dialog must be closed even though the response arrived around the stop and
		// restart.
		assertFalse(ShadowDialog.getLatestDialog().isShowing());
	}

	@Test
	public void courseListFirstPageFailingOrLeftMidLoadStillArrives() {
		AppTestSupport.logIn(2);
		Category category = new Category();
		category.setId("2");
		category.setName("数学");
		// 第一页因网络出错没取到，滑到底部再取，取的时候离开再回来
		AppTestSupport.pointAppAtNoServer();
		ActivityController<OneCourseActivity> screen = Robolectric.buildActivity(OneCourseActivity.class,
				new Intent().putExtra("category", category)).setup();
		ListView list = (ListView) screen.get().findViewById(R.id.lv_one_course);
		AppTestSupport.waitFor(() -> !Screens.spinning(list));
		AppTestSupport.pointAppAtServer();
		// Reporting first 0, visible 1 and total 1 puts the list at its bottom. The idle scroll
		// state that follows is what asks for the page again.
		screen.get().onScroll(list, 0, 1, 1);
		screen.get().onScrollStateChanged(list, AbsListView.OnScrollListener.SCROLL_STATE_IDLE);
		screen.pause().stop();
		screen.restart().resume();
		AppTestSupport.waitFor(() -> Screens.rows(list) > 0);
	}

	@Test
	public void categoriesLeadToTheirCourses() {
		AppTestSupport.logIn(2);
		Activity host = host(new AllCategoryFragment());
		AbsListView list = list(host, R.id.lv_all_category);
		AppTestSupport.waitFor(() -> list.getChildCount() == 5);
		assertEquals(host.getString(R.string.all_courses) + String.format(host.getString(R.string.bracket), "3"),
				((TextView) list.getChildAt(0).findViewById(R.id.tv_type_name)).getText().toString());
		// Expected first course and count for each category row, in list order. Row 0 covers all
		// courses.
		String[] expected = { "Java程序设计3", "高等数学3", "Java程序设计3", "Java程序设计2", "高等数学1" };
		for (int i = 0; i < 5; i++) {
			list.performItemClick(list.getChildAt(i), i, i);
			Intent intent = shadowOf(host).getNextStartedActivity();
			assertEquals(OneCourseActivity.class.getName(), intent.getComponent().getClassName());
			assertEquals(expected[i], firstCourse(intent));
		}
	}
}
