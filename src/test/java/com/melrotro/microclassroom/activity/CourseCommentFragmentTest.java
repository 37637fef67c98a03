/*
 * Covers the course comment tab of the course detail screen: retrying a failed load by scrolling
 * to the end, and writing then deleting the user's own comment. comments opens the third tab, runs
 * the main looper so the fragment transaction completes, and waits for rows. Comments are checked
 * both on screen and in the stub store.
 */
package com.melrotro.microclassroom.activity;

import static com.melrotro.microclassroom.activity.CourseTestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.AbsListView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RatingBar;

import com.melrotro.microclassroom.AppTestSupport;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import stubserver.Store;

// 课程评价列表、写评价、删除评价
@RunWith(RobolectricTestRunner.class)
public class CourseCommentFragmentTest {

	/**
	 * The tab switch posts work to the main looper, so the looper is idled before the list is
	 * looked up; the wait then needs more than one child in the list.
	 */
	private static AbsListView comments(MicroCourseTwoActivity activity) {
		activity.findViewById(R.id.course_two_tap_3).performClick();
		shadowOf(android.os.Looper.getMainLooper()).idle();
		AbsListView list = list(activity, R.id.lv_common_info);
		AppTestSupport.waitFor(() -> list.getChildCount() > 1);
		return list;
	}

	@Test
	public void commentsFailingToLoadArriveWhenScrolledToTheFooter() {
		MicroCourseTwoActivity activity = openCourse(2, 3);
		// 评价因网络出错没取到，滑到底部再取
		AppTestSupport.pointAppAtNoServer();
		activity.findViewById(R.id.course_two_tap_3).performClick();
		shadowOf(android.os.Looper.getMainLooper()).idle();
		ListView list = (ListView) list(activity, R.id.lv_common_info);
		AppTestSupport.waitFor(() -> !Screens.spinning(list));
		AppTestSupport.pointAppAtServer();
		// The comment fragment itself is the list's scroll listener, and it is found by type among
		// the activity's fragments.
		AbsListView.OnScrollListener page = (AbsListView.OnScrollListener) activity.getFragmentManager().getFragments().stream()
				.filter(f -> f instanceof CourseCommentFragment).findFirst().get();
		// Reports the first and only item as visible out of a total of one, so the end is reached.
		// Going idle afterwards should start a load, and this time the server is reachable again.
		page.onScroll(list, 0, 1, 1);
		page.onScrollStateChanged(list, AbsListView.OnScrollListener.SCROLL_STATE_IDLE);
		AppTestSupport.waitFor(() -> Screens.rows(list) > 0);
	}

	@Test
	public void writeOwnCommentThenDeleteIt() {
		MicroCourseTwoActivity activity = openCourse(2, 3);
		AbsListView list = comments(activity);
		assertEquals(View.GONE, row(list, "讲义很详细，推荐大家看看。").findViewById(R.id.iv_rubbish).getVisibility());

		activity.findViewById(R.id.btn_input_info).performClick();
		Intent write = shadowOf(activity).getNextStartedActivity();
		assertEquals("3", write.getStringExtra("courseId"));
		CommentActivity comment = Robolectric.buildActivity(CommentActivity.class, write).setup().get();
		EditText text = (EditText) comment.findViewById(R.id.et_content);
		// A text this short is refused with a toast and nothing is sent.
		text.setText("太短");
		comment.findViewById(R.id.tv_commit).performClick();
		assertEquals(comment.getString(R.string.less_comment_content), ShadowToast.getTextOfLatestToast());
		// The nanoTime suffix makes the text unique, so the store check and the later row lookup
		// cannot match any other comment.
		String mine = "例题讲得很透彻" + System.nanoTime();
		text.setText(mine);
		((RatingBar) comment.findViewById(R.id.rb_star_num)).setRating(3);
		comment.findViewById(R.id.tv_commit).performClick();
		// On success the write screen finishes itself, so the test waits for that before checking
		// the toast and the stored Star of 3.
		AppTestSupport.waitFor(comment::isFinishing);
		assertEquals(comment.getString(R.string.commit_success), ShadowToast.getTextOfLatestToast());
		assertTrue(AppTestSupport.server().store().rows("courseComments").stream()
				.anyMatch(c -> mine.equals(Store.str(c, "Comment")) && Store.dbl(c, "Star") == 3));

		// Reopening loads a new list that includes the new comment, whose delete icon is shown
		// because the comment belongs to this user.
		MicroCourseTwoActivity again = openCourse(2, 3);
		row(comments(again), mine).findViewById(R.id.iv_rubbish).performClick();
		confirm();
		// Deletion completes asynchronously, so the test waits for the success toast before
		// checking that the store holds no such comment.
		AppTestSupport.waitFor(() -> again.getString(R.string.del_success).equals(ShadowToast.getTextOfLatestToast()));
		assertTrue(AppTestSupport.server().store().rows("courseComments").stream().noneMatch(c -> mine.equals(Store.str(c, "Comment"))));
	}
}
