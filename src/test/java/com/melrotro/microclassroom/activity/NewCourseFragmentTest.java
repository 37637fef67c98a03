/*
 * Seeds 20 extra course rows on the stub server, opens the main screen and waits for the first
 * page of 20 newest courses. A load-more and then a pull-down refresh are each tried with the
 * server unreachable and then again with it back. The failed attempts must stop spinning, and the
 * retries must bring the whole table and then the first page. A row tap must then start
 * MicroCourseTwoActivity with the chosen Course. The seeded rows are removed in the finally block
 * so other tests see the original table.
 */
package com.melrotro.microclassroom.activity;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.ListView;

import com.google.gson.JsonObject;
import com.melrotro.microclassroom.AppTestSupport;
import com.melrotro.microclassroom.bean.Course;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

// 最新课程（下拉刷新、加载更多、点开课程）
@RunWith(RobolectricTestRunner.class)
public class NewCourseFragmentTest {

	@Test
	public void newestCoursesPageRefreshAndOpen() {
		List<JsonObject> added = Screens.addRows("courses", "Name", 20);
		try {
			MainActivity main = Screens.startMain(2);
			final ListView list = (ListView) main.findViewById(R.id.lv_new_courses);
			AppTestSupport.waitFor(() -> Screens.rows(list) == 20);
			// The count includes rows other tests put in the courses table, so the check after
			// load-more compares the list with the whole server table, not with 40.
			final int total = AppTestSupport.server().store().rows("courses").size();
			// 网络出错时加载、刷新都会结束，联网后同一页仍能取到
			AppTestSupport.pointAppAtNoServer();
			Screens.loadMore(list);
			AppTestSupport.waitFor(() -> !Screens.spinning(list));
			// The retry runs the same load-more again, so reaching total shows the failed attempt
			// did not skip a page.
			AppTestSupport.pointAppAtServer();
			Screens.loadMore(list);
			AppTestSupport.waitFor(() -> Screens.rows(list) == total);
			AppTestSupport.pointAppAtNoServer();
			Screens.pullDown(list);
			AppTestSupport.waitFor(() -> !Screens.spinning(list));
			AppTestSupport.pointAppAtServer();
			Screens.pullDown(list);
			// A successful refresh goes back to the first page of 20 rows instead of keeping the
			// accumulated total.
			AppTestSupport.waitFor(() -> Screens.rows(list) == 20);

			// Item position 1 is clicked with no view; the Course parcelable in the "course" extra
			// is checked by name.
			list.performItemClick(null, 1, 0);
			Intent next = shadowOf(main).getNextStartedActivity();
			assertEquals(MicroCourseTwoActivity.class.getName(), next.getComponent().getClassName());
			assertEquals("Java程序设计", ((Course) next.getParcelableExtra("course")).getName());
		} finally {
			// Removing by the returned row objects leaves rows from other tests in place, even
			// when an assertion above fails.
			AppTestSupport.server().store().rows("courses").removeAll(added);
		}
	}
}
