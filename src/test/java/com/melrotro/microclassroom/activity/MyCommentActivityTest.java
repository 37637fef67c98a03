package com.melrotro.microclassroom.activity;

import static com.melrotro.microclassroom.activity.CourseTestSupport.*;
import static org.junit.Assert.assertTrue;

import android.widget.AbsListView;

import com.melrotro.microclassroom.AppTestSupport;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import stubserver.Store;

// 任务63：我的评价
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h1500dp")
public class MyCommentActivityTest {

	@Test
	public void myCommentIsListedAndDeleted() {
		AppTestSupport.logIn(3);
		Store store = AppTestSupport.server().store();
		String mine = "复习时很有帮助" + System.nanoTime();
		store.insert("courseComments", Store.obj("CourseId", 2, "UserId", 3, "Comment", mine, "Star", 4.0, "CreateTime", store.now()));
		MyCommentActivity activity = Robolectric.buildActivity(MyCommentActivity.class).setup().get();
		AbsListView list = list(activity, R.id.my_comment_list);
		AppTestSupport.waitFor(() -> list.getChildCount() > 1);
		row(list, mine).findViewById(R.id.my_comment_del).performClick();
		confirm();
		AppTestSupport.waitFor(() -> store.rows("courseComments").stream().noneMatch(c -> mine.equals(Store.str(c, "Comment"))));
		AppTestSupport.waitFor(() -> list.getAdapter().getCount() == 3);
	}
}
