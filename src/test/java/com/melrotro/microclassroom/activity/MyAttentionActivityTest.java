/*
 * Checks the followed-courses screen for user 2. The list fills from the server, a course row gets
 * its height from the stored screen height, and tapping a row starts a screen that carries that
 * Course.
 */
package com.melrotro.microclassroom.activity;

import static com.melrotro.microclassroom.activity.CourseTestSupport.*;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.AbsListView;

import com.melrotro.microclassroom.AppTestSupport;
import com.melrotro.microclassroom.bean.Course;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

// 我关注的课程
@RunWith(RobolectricTestRunner.class)
public class MyAttentionActivityTest {

	@Test
	public void followedCourseIsListedAndOpens() {
		AppTestSupport.logIn(2);
		((MyApplication) RuntimeEnvironment.getApplication()).setScreenHeight(1500);
		MyAttentionActivity activity = Robolectric.buildActivity(MyAttentionActivity.class).setup().get();
		AbsListView list = list(activity, R.id.my_attention_list);
		// The test waits for the list to load and does not treat a single child as loaded.
		AppTestSupport.waitFor(() -> list.getChildCount() > 1);
		assertEquals(200, row(list, "Java程序设计").getLayoutParams().height);
		click(list, "Java程序设计");
		Intent course = shadowOf(activity).getNextStartedActivity();
		// The course travels as a parcelable with a string id, and the followed course here has id
		// "1".
		assertEquals("1", ((Course) course.getParcelableExtra("course")).getId());
	}
}
