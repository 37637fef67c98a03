/*
 * Exercises the micro-space feed, posting a share, commenting, who may delete what, and emoji
 * rendering, all against the stub server. Posts and comments are inserted straight into the store,
 * then the feed is opened as a chosen user and awaited until it has rows. share finds a row by
 * rendering every data item afresh and matching its title text, so a returned view reflects
 * current adapter data, not a view on screen. Detail screens are built from an intent carrying
 * shareId and count as ready once their comment list has an adapter.
 */
package com.melrotro.microclassroom.activity;

import static com.melrotro.microclassroom.AppTestSupport.waitFor;
import static com.melrotro.microclassroom.activity.PostingKit.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.text.Spanned;
import android.text.style.ImageSpan;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.HeaderViewListAdapter;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.JsonObject;
import com.melrotro.microclassroom.AppTestSupport;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import stubserver.Store;

// 微空间(发表在NewSpeakingActivity，详情在SpaceDetailActivity)；谁能删分享和评论；表情名变成图片
@RunWith(RobolectricTestRunner.class)
public class SpaceActivityTest {

	/**
	 * Set by open; the helpers read whichever feed was opened last, so a second open in one test
	 * replaces both fields.
	 */
	private SpaceActivity activity;
	private ListView feed;

	/**
	 * Logging in must come before setup because the activity asks for the feed while being
	 * created; waiting for a non-empty adapter gives share() rows to search.
	 */
	private void open(int userId) {
		AppTestSupport.logIn(userId);
		activity = Robolectric.buildActivity(SpaceActivity.class).setup().get();
		feed = (ListView) activity.findViewById(R.id.space_share_list);
		waitFor(() -> !feed.getAdapter().isEmpty());
	}

	/** 内容为title的那条分享的行 */
	private View share(String title) {
		// The feed carries header views, so its adapter is a HeaderViewListAdapter; unwrapping it
		// keeps positions on data rows only.
		ListAdapter data = ((HeaderViewListAdapter) feed.getAdapter()).getWrappedAdapter();
		for (int i = 0; i < data.getCount(); i++) {
			View row = data.getView(i, null, feed);
			if (title.equals(text(row, R.id.space_share_title))) {
				return row;
			}
		}
		// Null means no row has that exact title; tests wait on this to see a share appear or
		// vanish.
		return null;
	}

	private ListView comments(String title) {
		return (ListView) share(title).findViewById(R.id.space_share_speaks);
	}

	private void longPressComment(String title, int position) {
		ListView speaks = comments(title);
		// The listener is called directly, with a null view and the position also used as id,
		// because the rendered row is not attached to a window.
		speaks.getOnItemLongClickListener().onItemLongClick(speaks, null, position, position);
	}

	/** 打开分享详情，等评论载入 */
	private static SpaceDetailActivity detail(Intent intent) {
		SpaceDetailActivity detail = Robolectric.buildActivity(SpaceDetailActivity.class, intent).setup().get();
		// The comment adapter is set only once the comments have loaded, so a non-null adapter
		// marks the end of loading.
		waitFor(() -> detailComments(detail).getAdapter() != null);
		return detail;
	}

	private static ListView detailComments(SpaceDetailActivity detail) {
		return (ListView) detail.findViewById(R.id.space_detail_list);
	}

	private SpaceDetailActivity detail(int userId, int postId) {
		AppTestSupport.logIn(userId);
		// The share id travels as a string extra.
		return detail(new Intent().putExtra("shareId", String.valueOf(postId)));
	}

	private String count(int n) {
		// The label is the number followed by the space_comment_num string, e.g. 7 gives "7" plus
		// that suffix.
		return n + activity.getString(R.string.space_comment_num);
	}

	static int post(int userId, String content) {
		// An empty Pictures value gives a post with no images; the return value is the new row's
		// id.
		return insert("spacePosts", "UserId", userId, "Content", content, "Pictures", "");
	}

	static int comment(int postId, int userId, String content) {
		return insert("spaceComments", "PostId", postId, "UserId", userId, "Content", content);
	}

	@Test
	public void browsesSharesWithPicturesAndComments() {
		open(2);
		assertEquals("李明", text(feed.getRootView(), R.id.space_user_name));
		View row = share("欢迎大家来到微空间emoji001，有问题随时交流！");
		// The seeded welcome share has three pictures and seven comments, yet its row lists only
		// five comments while the counter shows all seven.
		assertEquals(3, ((GridView) row.findViewById(R.id.space_share_images)).getAdapter().getCount());
		assertEquals(5, ((ListView) row.findViewById(R.id.space_share_speaks)).getAdapter().getCount());
		assertEquals(count(7), text(row, R.id.space_share_personno));
	}

	/** 刷新或加载更多遇到网络错误后，列表结束加载状态，再加载时取的仍是没取到的那一页。 */
	@Test
	public void loadsThePageAgainAfterANetworkError() {
		List<JsonObject> added = new ArrayList<JsonObject>();
		for (int i = 0; i < 20; i++) {
			// Twenty extra posts guarantee the feed has more than one page.
			added.add(byId("spacePosts", post(3, "翻页" + i)));
		}
		try {
			open(2);
			// total is read while the server is still reachable; the final expectation caps it at
			// 40, two pages' worth: the one loaded by open and the retried one.
			int total = AppTestSupport.server().store().rows("spacePosts").size();
			AppTestSupport.pointAppAtNoServer();
			Screens.pullDown(feed);
			waitFor(() -> activity.getString(R.string.load_fail).equals(ShadowToast.getTextOfLatestToast()));
			// Reset so the next wait is satisfied only by the failed load-more toast, not the
			// earlier pull-down one.
			ShadowToast.reset();
			Screens.loadMore(feed);
			waitFor(() -> activity.getString(R.string.load_fail).equals(ShadowToast.getTextOfLatestToast()));
			AppTestSupport.pointAppAtServer();
			// Had the failed page been counted as loaded, this load would fetch the page after it
			// and the row count would not match.
			Screens.loadMore(feed);
			waitFor(() -> Screens.rows(feed) == Math.min(total, 40));
		} finally {
			// Removed in finally so later tests see the usual feed even when an assertion fails.
			AppTestSupport.server().store().rows("spacePosts").removeAll(added);
		}
	}

	@Test
	public void postsAShareWithAPicture() throws Exception {
		open(3);
		activity.findViewById(R.id.space_share).performClick();
		Intent started = shadowOf(activity).getNextStartedActivity();
		NewSpeakingActivity speaking = Robolectric.buildActivity(NewSpeakingActivity.class, started).setup().get();
		// imageCount is static, so it is reset before picking to avoid a value left over from
		// another test.
		NewSpeakingActivity.imageCount = 0;
		pickPictures(speaking, R.id.iv_add_image, 1);
		// Picking shows a dialog; committing before it closes would send the share without the
		// picture.
		waitFor(() -> !ShadowDialog.getLatestDialog().isShowing());
		type(speaking, R.id.new_speaking_content, "新分享emoji002");
		speaking.findViewById(R.id.new_speaking_commit).performClick();
		waitFor(() -> speaking.isFinishing());
		List<JsonObject> mine = where("spacePosts", "UserId", 3);
		// The newest post by user 3 is the last matching row in the store.
		JsonObject stored = mine.get(mine.size() - 1);
		assertEquals("新分享emoji002", Store.str(stored, "Content"));
		assertEquals(1, stored.getAsJsonArray("Pictures").size());
		// The result is passed back by hand; the feed then reloads and the new share's row
		// appears.
		shadowOf(activity).receiveResult(started, shadowOf(speaking).getResultCode(), shadowOf(speaking).getResultIntent());
		waitFor(() -> share("新分享emoji002") != null);
	}

	@Test
	public void commentsOnAShare() {
		int id = post(3, "待评");
		open(2);
		// Tapping a share's comment button reveals the shared comment input bar
		// (space_mylayout_1).
		share("待评").findViewById(R.id.space_share_show_content).performClick();
		assertEquals(View.VISIBLE, activity.findViewById(R.id.space_mylayout_1).getVisibility());
		type(activity, R.id.space_share_speak_content, "评一下");
		activity.findViewById(R.id.space_share_speak_send).performClick();
		waitFor(() -> comments("待评").getAdapter().getCount() == 1);
		// The counter updates together with the comment list, without reloading the feed.
		assertEquals(count(1), text(share("待评"), R.id.space_share_personno));
		assertEquals("评一下", Store.str(where("spaceComments", "PostId", id).get(0), "Content"));
	}

	/** 评论还没答复时切到后台：回来后评论照常加上，发送按钮可再用(列表和详情)。 */
	@Test
	public void commentSentBeforeGoingToBackgroundStillArrives() {
		int id = post(3, "后台评");
		AppTestSupport.logIn(2);
		ActivityController<SpaceActivity> list = Robolectric.buildActivity(SpaceActivity.class).setup();
		activity = list.get();
		feed = (ListView) activity.findViewById(R.id.space_share_list);
		waitFor(() -> share("后台评") != null);
		share("后台评").findViewById(R.id.space_share_show_content).performClick();
		type(activity, R.id.space_share_speak_content, "列表里评");
		activity.findViewById(R.id.space_share_speak_send).performClick();
		// Pausing and stopping right after sending makes the reply arrive while the activity is in
		// the background.
		list.pause().stop();
		list.restart().resume();
		waitFor(() -> comments("后台评").getAdapter().getCount() == 1);
		// The send button is disabled while sending; if it stayed so after the late reply, no
		// second comment could be sent.
		assertTrue(activity.findViewById(R.id.space_share_speak_send).isEnabled());

		ActivityController<SpaceDetailActivity> page = Robolectric.buildActivity(SpaceDetailActivity.class,
				new Intent().putExtra("shareId", String.valueOf(id))).setup();
		SpaceDetailActivity detail = page.get();
		waitFor(() -> detailComments(detail).getAdapter() != null);
		detail.findViewById(R.id.space_detail_send_image).performClick();
		type(detail, R.id.space_detail_send_content, "详情里评");
		detail.findViewById(R.id.space_share_detail_send).performClick();
		page.pause().stop();
		// The detail screen goes through the same background cycle; its counter must still reach 2
		// and its send button come back.
		page.restart().resume();
		waitFor(() -> "2".equals(text(detail.findViewById(R.id.space_detail_personno), R.id.space_detail_personno)));
		assertTrue(detail.findViewById(R.id.space_share_detail_send).isEnabled());
	}

	@Test
	public void deletesOnlyOwnShareUnlessDeleteSay() {
		post(2, "他享");
		int id = post(3, "删享");
		open(1);
		// User 1 sees the delete button on another user's share; user 3 sees it only on their own.
		assertEquals(View.VISIBLE, share("他享").findViewById(R.id.space_delete).getVisibility());
		open(3);
		assertEquals(View.GONE, share("他享").findViewById(R.id.space_delete).getVisibility());
		share("删享").findViewById(R.id.space_delete).performClick();
		// Deleting goes through a confirmation dialog.
		confirm();
		waitFor(() -> share("删享") == null);
		// The share is gone from the store, not only from the list.
		assertNull(byId("spacePosts", id));
	}

	@Test
	public void deletesOnlyOwnShareCommentUnlessDeleteSay() {
		int id = post(2, "删评");
		comment(id, 2, "他评");
		int mine = comment(id, 3, "我评");
		open(1);
		// Whether a long press offers deletion is judged by whether a new dialog appears.
		Dialog before = ShadowDialog.getLatestDialog();
		longPressComment("删评", 0);
		assertNotEquals(before, ShadowDialog.getLatestDialog());
		open(3);
		before = ShadowDialog.getLatestDialog();
		longPressComment("删评", 0);
		assertEquals(before, ShadowDialog.getLatestDialog());
		// Position 1 is user 3's own comment, inserted after the other user's.
		longPressComment("删评", 1);
		confirm();
		waitFor(() -> comments("删评").getAdapter().getCount() == 1);
		assertEquals(count(1), text(share("删评"), R.id.space_share_personno));
		assertNull(byId("spaceComments", mine));
	}

	@Test
	public void shareDetailShowsAllAndHandsBackTheComments() {
		int id = post(3, "详情");
		open(2);
		share("详情").findViewById(R.id.space_share_content_all).performClick();
		ShadowActivity.IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
		// Request code 3 is what the feed gets back when the detail screen closes.
		assertEquals(3, started.requestCode);
		// Pictures and six comments are added after the feed row was rendered, so the detail
		// screen must fetch fresh data; the four semicolon-separated names become four image
		// views.
		byId("spacePosts", id).addProperty("Pictures", "space_1.png;space_2.png;space_3.png;space_4.png");
		for (int i = 0; i < 6; i++) {
			comment(id, 1, "后评" + i);
		}
		SpaceDetailActivity detail = detail(started.intent);
		assertEquals("详情", text(detail.findViewById(R.id.space_detail_content), R.id.space_detail_content));
		assertEquals(4, ((ViewGroup) detail.findViewById(R.id.space_detail_images)).getChildCount());
		assertEquals(6, detailComments(detail).getAdapter().getCount());
		detail.findViewById(R.id.iv_back).performClick();
		shadowOf(activity).receiveResult(started.intent, shadowOf(detail).getResultCode(), shadowOf(detail).getResultIntent());
		assertEquals(count(6), text(share("详情"), R.id.space_share_personno));
		// The detail screen hands the comments back: the counter shows all six while the row lists
		// five.
		assertEquals(5, comments("详情").getAdapter().getCount());
	}

	@Test
	public void emojiPickerPutsTheEmojiIntoTheComment() {
		post(3, "表情");
		open(2);
		share("表情").findViewById(R.id.space_share_show_content).performClick();
		Spanned input = pickEmoji(activity, R.id.space_share_expression, R.id.space_share_speak_content, 2);
		// Choosing the emoji at index 2 inserts its name as text carrying one image span.
		assertEquals("emoji002", input.toString());
		assertEquals(1, emojiImages(input));
	}

	@Test
	public void commentsInDetail() {
		int id = post(2, "详评");
		comment(id, 2, "旧");
		SpaceDetailActivity detail = detail(3, id);
		detail.findViewById(R.id.space_detail_send_image).performClick();
		assertEquals(View.VISIBLE, detail.findViewById(R.id.space_detail_layout2).getVisibility());
		type(detail, R.id.space_detail_send_content, "新评");
		detail.findViewById(R.id.space_share_detail_send).performClick();
		waitFor(() -> detailComments(detail).getAdapter().getCount() == 2);
		assertEquals("2", text(detail.findViewById(R.id.space_detail_personno), R.id.space_detail_personno));
		assertEquals("新评", Store.str(where("spaceComments", "PostId", id).get(1), "Content"));
	}

	/** 详情因网络错误没载入，发评论仍成功：计数加一，不崩溃。 */
	@Test
	public void commentsInDetailAfterFailedLoad() {
		int id = post(2, "未载入");
		AppTestSupport.logIn(3);
		AppTestSupport.pointAppAtNoServer();
		SpaceDetailActivity detail = Robolectric.buildActivity(SpaceDetailActivity.class,
				new Intent().putExtra("shareId", String.valueOf(id))).setup().get();
		waitFor(() -> detail.getString(R.string.load_fail).equals(ShadowToast.getTextOfLatestToast()));
		AppTestSupport.pointAppAtServer();
		detail.findViewById(R.id.space_detail_send_image).performClick();
		type(detail, R.id.space_detail_send_content, "新评");
		detail.findViewById(R.id.space_share_detail_send).performClick();
		// The counter goes from nothing loaded to "1" even though the detail never loaded its
		// comments.
		waitFor(() -> "1".equals(text(detail.findViewById(R.id.space_detail_personno), R.id.space_detail_personno)));
		assertEquals("新评", Store.str(where("spaceComments", "PostId", id).get(0), "Content"));
	}

	@Test
	public void emojiNamesTurnIntoImages() {
		int id = post(2, "开心emoji003和emoji012");
		comment(id, 3, "好emoji005");
		SpaceDetailActivity detail = detail(3, id);
		Spanned content = (Spanned) ((TextView) detail.findViewById(R.id.space_detail_content)).getText();
		// Only one image span is found in the content, starting at offset 2, right after the two
		// leading characters.
		assertEquals(1, emojiImages(content));
		assertEquals(2, content.getSpanStart(content.getSpans(0, content.length(), ImageSpan.class)[0]));
		TextView comment = (TextView) row(detailComments(detail), 0).findViewById(R.id.space_comment_detail_content);
		// A comment line shows the commenter's name and class, then " : " and the content; the
		// emoji name stays in the text under an ImageSpan.
		assertEquals("张华 | 软件工程1班 : 好emoji005", comment.getText().toString());
		assertEquals(1, emojiImages(comment.getText()));

		detail.findViewById(R.id.space_detail_send_image).performClick();
		Spanned input = pickEmoji(detail, R.id.space_detail_expression, R.id.space_detail_send_content, 0);
		assertEquals("emoji000", input.toString());
		assertEquals(1, emojiImages(input));
	}
}
