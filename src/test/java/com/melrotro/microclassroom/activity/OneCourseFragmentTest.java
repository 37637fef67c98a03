package com.melrotro.microclassroom.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.ListView;
import android.widget.TextView;

import com.melrotro.microclassroom.AppTestSupport;
import com.melrotro.microclassroom.bean.Category;
import com.melrotro.microclassroom.bean.Course;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

// 任务34：某分类的课程（Fragment形式，由MainActivity.onItemSelected显示）
@RunWith(RobolectricTestRunner.class)
public class OneCourseFragmentTest {

	@Test
	public void categoryCoursesShowOpenSearchAndGoBack() {
		MainActivity main = Screens.startMain(2);
		Category category = new Category();
		category.setId("2");
		category.setName("数学");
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
		main.findViewById(R.id.iv_back).performClick();
		assertTrue(Screens.shownPage(main) instanceof IndexFragment);
	}
}
