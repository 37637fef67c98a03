/*
 * Opens InformationDetailActivity for a news row inserted through PostingKit and checks the header
 * and comments, posting a comment and handing the new count back to the caller, and who sees the
 * delete button on each comment. open logs in, builds the screen with the news id as a string
 * extra and waits until the comment adapter is set and the comment input layout is hidden. The
 * activity and list fields are replaced on every open, so the helpers act on the latest screen.
 */
package com.melrotro.microclassroom.activity;

import static com.melrotro.microclassroom.AppTestSupport.waitFor;
import static com.melrotro.microclassroom.activity.PostingKit.*;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.webkit.WebView;
import android.widget.ListView;

import com.melrotro.microclassroom.AppTestSupport;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

// 文章详情；谁能删文章评论
@RunWith(RobolectricTestRunner.class)
public class InformationDetailActivityTest {

	private InformationDetailActivity activity;
	private ListView list;

	/** 一篇新文章，带学生2和学生3各一条评论。 */
	private int article() {
		// Inserts an article with two comments, user 2's before user 3's, and returns its id.
		int id = insert("news", "Title", "新文章", "Content", "<p>正文</p>", "PicName", "news_1.png");
		insert("newsComments", "NewsId", id, "UserId", 2, "Content", "评2");
		insert("newsComments", "NewsId", id, "UserId", 3, "Content", "评3");
		return id;
	}

	private void open(int userId, int newsId) {
		AppTestSupport.logIn(userId);
		activity = Robolectric.buildActivity(InformationDetailActivity.class, new Intent().putExtra("id", String.valueOf(newsId))).setup().get();
		list = (ListView) activity.findViewById(R.id.inform_comment_answer);
		// Both conditions must hold before the list is read.
		waitFor(() -> list.getAdapter() != null && activity.findViewById(R.id.inform_comment_layout).getVisibility() == View.GONE);
	}

	private String count() {
		// The comment count sits in the list header, so it is read from the root view.
		return text(list.getRootView(), R.id.inform_detail_peo);
	}

	private View delete(int position) {
		return row(list, position).findViewById(R.id.inform_item_but);
	}

	@Test
	public void readsTheArticleWithItsComments() {
		open(2, article());
		// Row 0 is the header with title and content; comments start at row 1, newest first, so
		// user 3's later comment comes before user 2's.
		View head = row(list, 0);
		assertEquals("新文章", text(head, R.id.inform_detail_title));
		// The content is loaded into the WebView with loadDataWithBaseURL, whose last data the
		// shadow records.
		assertEquals("<p>正文</p>", shadowOf((WebView) head.findViewById(R.id.inform_detail_content)).getLastLoadDataWithBaseURL().data);
		assertEquals("2" + activity.getString(R.string.my_comment_person), count());
		assertEquals("评3", text(row(list, 1), R.id.information_comment_content));
	}

	@Test
	public void commentsAndHandsBackTheNewCount() {
		int id = article();
		open(3, id);
		type(activity, R.id.inform_comment_content, "我评");
		activity.findViewById(R.id.send).performClick();
		// The count label starts with the number, so 3 shows the new comment was counted.
		waitFor(() -> count().startsWith("3"));
		assertEquals("我评", text(row(list, 1), R.id.information_comment_content));
		assertEquals(3, where("newsComments", "NewsId", id).size());
		activity.findViewById(R.id.iv_back).performClick();
		// Going back sets result code 2 with the new count of 3 in commentNum.
		assertEquals(2, shadowOf(activity).getResultCode());
		assertEquals(3, shadowOf(activity).getResultIntent().getIntExtra("commentNum", -1));
	}

	@Test
	public void deletesOnlyOwnCommentUnlessDeleteMessage() {
		int id = article();
		open(1, id);
		// User 1 sees the delete button on user 2's comment at row 2.
		assertEquals(View.VISIBLE, delete(2).getVisibility());
		open(3, id);
		// User 3 does not see it on user 2's comment but deletes their own at row 1.
		assertEquals(View.GONE, delete(2).getVisibility());
		delete(1).performClick();
		confirm();
		waitFor(() -> count().startsWith("1"));
		assertEquals("评2", text(row(list, 1), R.id.information_comment_content));
		assertEquals(1, where("newsComments", "NewsId", id).size());
	}
}
