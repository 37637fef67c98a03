/*
 * Tests the my-comments screen with comments inserted directly into the stub store's
 * courseComments table. The first test deletes a comment through its row's delete button and a
 * confirm dialog, then checks both the store and the list. The second test pages through 45
 * comments, with a failed request and a trip to the background along the way. scrollToEnd reaches
 * the list's bottom by calling the activity's scroll callbacks directly, and that is what asks for
 * the next page.
 */
package com.melrotro.microclassroom.activity;

import static com.melrotro.microclassroom.activity.CourseTestSupport.*;
import static org.junit.Assert.assertTrue;

import android.widget.AbsListView;

import com.google.gson.JsonObject;
import com.melrotro.microclassroom.AppTestSupport;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

import stubserver.Store;

// 我的评价
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h1500dp")
public class MyCommentActivityTest {

	@Test
	public void myCommentIsListedAndDeleted() {
		AppTestSupport.logIn(3);
		Store store = AppTestSupport.server().store();
		// nanoTime makes the text unique, so both the row and the store entry can be found by it.
		String mine = "复习时很有帮助" + System.nanoTime();
		store.insert("courseComments", Store.obj("CourseId", 2, "UserId", 3, "Comment", mine, "Star", 4.0, "CreateTime", store.now()));
		MyCommentActivity activity = Robolectric.buildActivity(MyCommentActivity.class).setup().get();
		AbsListView list = list(activity, R.id.my_comment_list);
		AppTestSupport.waitFor(() -> list.getChildCount() > 1);
		row(list, mine).findViewById(R.id.my_comment_del).performClick();
		confirm();
		AppTestSupport.waitFor(() -> store.rows("courseComments").stream().noneMatch(c -> mine.equals(Store.str(c, "Comment"))));
		// The adapter must also drop to 3 items, so the list reflects the delete and not only the
		// store.
		AppTestSupport.waitFor(() -> list.getAdapter().getCount() == 3);
	}

	private static void scrollToEnd(MyCommentActivity activity, AbsListView list) {
		// The whole adapter is reported as visible from item 0, which puts the last row on screen.
		// The idle state change that follows is what starts the load.
		int rows = list.getAdapter().getCount();
		activity.onScroll(list, 0, rows, rows);
		activity.onScrollStateChanged(list, AbsListView.OnScrollListener.SCROLL_STATE_IDLE);
	}

	/** 翻页请求遇到网络错误或切到后台没有答复时，再滑到底取的仍是没取到的那一页。 */
	@Test
	public void pageNotLoadedIsAskedForAgain() {
		JsonObject user = AccountKit.logInNewUser("", "", "示范大学");
		Store store = AppTestSupport.server().store();
		for (int i = 0; i < 45; i++) {
			store.insert("courseComments", Store.obj("CourseId", 2, "UserId", Store.num(user, "Id"), "Comment", "第" + i + "条",
					"Star", 4.0, "CreateTime", store.now()));
		}
		ActivityController<MyCommentActivity> controller = Robolectric.buildActivity(MyCommentActivity.class).setup();
		MyCommentActivity activity = controller.get();
		AbsListView list = list(activity, R.id.my_comment_list);
		// Counts run one item above the comments loaded: 21, then 41, then 46 for all 45, with
		// each page adding 20.
		AppTestSupport.waitFor(() -> list.getAdapter().getCount() == 21);
		// With no server the page request fails with load_fail, and the next scroll must ask for
		// that same second page, which shows as 41 items.
		AppTestSupport.pointAppAtNoServer();
		scrollToEnd(activity, list);
		AppTestSupport.waitFor(() -> activity.getString(R.string.load_fail).equals(ShadowToast.getTextOfLatestToast()));
		AppTestSupport.pointAppAtServer();
		scrollToEnd(activity, list);
		AppTestSupport.waitFor(() -> list.getAdapter().getCount() == 41);
		scrollToEnd(activity, list);
		// The third page's request is left by going to the background. After returning, all 45
		// comments must still arrive.
		controller.pause().stop();
		controller.restart().resume();
		AppTestSupport.waitFor(() -> list.getAdapter().getCount() == 46);
	}
}
