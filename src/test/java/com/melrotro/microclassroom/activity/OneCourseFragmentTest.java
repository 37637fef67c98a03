/*
 * Exercises the course list for one category, which MainActivity shows as a fragment once
 * onItemSelected gets a Category from the all-category list. The first test checks the header
 * name, opening a course, the search button and back to IndexFragment. The second shows that a
 * first page lost to a network error is fetched again by scrolling to the bottom. That fetch still
 * arrives when the activity is stopped and restarted while it runs.
 */
package com.melrotro.microclassroom.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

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

// 某分类的课程（Fragment形式，由MainActivity.onItemSelected显示）
@RunWith(RobolectricTestRunner.class)
public class OneCourseFragmentTest {

	@Test
	public void categoryCoursesShowOpenSearchAndGoBack() {
		MainActivity main = Screens.startMain(2);
		Category category = new Category();
		category.setId("2");
		category.setName("数学");
		// Calling onItemSelected with the all-category list id swaps the shown page to
		// OneCourseFragment for category id 2.
		main.onItemSelected(R.id.lv_all_category, category);
		assertTrue(Screens.shownPage(main) instanceof OneCourseFragment);
		assertEquals("数学", ((TextView) main.findViewById(R.id.tv_category_name)).getText().toString());
		final ListView list = (ListView) main.findViewById(R.id.lv_one_course);
		AppTestSupport.waitFor(() -> Screens.rows(list) > 0);
		list.performItemClick(null, 0, 0);
		Intent next = shadowOf(main).getNextStartedActivity();
		assertEquals(MicroCourseTwoActivity.class.getName(), next.getComponent().getClassName());
		assertEquals("高等数学", ((Course) next.getParcelableExtra("course")).getName());
		main.findViewById(R.id.iv_search).performClick();
		assertEquals(SearchActivity.class.getName(), Screens.nextScreen(main));
		// Back returns to the index page inside the same activity rather than finishing it.
		main.findViewById(R.id.iv_back).performClick();
		assertTrue(Screens.shownPage(main) instanceof IndexFragment);
	}

	@Test
	public void firstPageFailingOrLeftMidLoadStillArrives() {
		AppTestSupport.logIn(2);
		// Built through an ActivityController instead of Screens.startMain so the test can drive
		// pause, stop, restart and resume itself.
		ActivityController<MainActivity> screen = Robolectric.buildActivity(MainActivity.class).setup();
		MainActivity main = screen.get();
		Category category = new Category();
		category.setId("2");
		category.setName("数学");
		// 第一页因网络出错没取到，滑到底部再取，取的时候离开再回来
		AppTestSupport.pointAppAtNoServer();
		// With the server unreachable, the fragment's first page request fails and the list stays
		// empty.
		main.onItemSelected(R.id.lv_all_category, category);
		OneCourseFragment page = (OneCourseFragment) Screens.shownPage(main);
		final ListView list = (ListView) main.findViewById(R.id.lv_one_course);
		// Waits only for the spinner to stop; no rows are expected yet.
		AppTestSupport.waitFor(() -> !Screens.spinning(list));
		AppTestSupport.pointAppAtServer();
		// onScroll with first 0, visible 1, total 1 reports the last item in view, and the idle
		// state then starts the next fetch.
		page.onScroll(list, 0, 1, 1);
		page.onScrollStateChanged(list, AbsListView.OnScrollListener.SCROLL_STATE_IDLE);
		// Stopping and restarting while that request is in flight checks that its rows still reach
		// the same list.
		screen.pause().stop();
		screen.restart().resume();
		AppTestSupport.waitFor(() -> Screens.rows(list) > 0);
	}
}
