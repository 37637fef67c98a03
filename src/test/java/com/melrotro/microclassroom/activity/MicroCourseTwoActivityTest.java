package com.melrotro.microclassroom.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.widget.ExpandableListView;
import android.widget.TextView;

import com.melrotro.microclassroom.AppTestSupport;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

// 任务40、41、42、45：课程详情、标签页、关注、资源列表
@RunWith(RobolectricTestRunner.class)
public class MicroCourseTwoActivityTest {

	@Test
	public void courseHeaderAndResources() {
		AppTestSupport.logIn(2);
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), MicroCourseTwoActivity.class);
		intent.putExtra("course", CourseTestSupport.course(1));
		MicroCourseTwoActivity activity = Robolectric.buildActivity(MicroCourseTwoActivity.class, intent).setup().get();
		assertEquals("Java程序设计", ((TextView) activity.findViewById(R.id.tv_course_name)).getText().toString());
		final ExpandableListView list = (ExpandableListView) activity.findViewById(R.id.lv_course_dir);
		AppTestSupport.waitFor(() -> list.getExpandableListAdapter().getGroupCount() > 0);
		assertEquals(6, list.getExpandableListAdapter().getGroupCount());
		assertTrue(activity.findViewById(R.id.iv_attention).isEnabled());
	}
}
