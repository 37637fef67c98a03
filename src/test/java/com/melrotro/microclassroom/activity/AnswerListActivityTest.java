/*
 * Tests the answer screen for one question. open builds a Question from a stub notes row, passes
 * it together with the onlyRead flag, and waits for the first page of replies. Tests seed notes
 * and replies through PostingKit, then check the header, the reply rows, posting by picture or
 * voice, who may delete, and that reloads after posting start again at page one.
 */
package com.melrotro.microclassroom.activity;

import static com.melrotro.microclassroom.AppTestSupport.waitFor;
import static com.melrotro.microclassroom.activity.PostingKit.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.View;
import android.widget.AbsListView;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.ListView;

import com.google.gson.JsonObject;
import com.melrotro.microclassroom.AppTestSupport;
import com.melrotro.microclassroom.bean.Question;


import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import stubserver.Store;

// 问题及其回复；谁能删回复
@RunWith(RobolectricTestRunner.class)
public class AnswerListActivityTest {

	private AnswerListActivity activity;
	private ListView list;

	/**
	 * Logs in first, so the screen's requests are made as that user. onlyRead decides whether the
	 * reply bar and delete icons appear, as the tests below assert.
	 */
	private void open(int userId, int noteId, boolean onlyRead) {
		AppTestSupport.logIn(userId);
		JsonObject note = byId("notes", noteId);
		Question question = new Question();
		question.setId(String.valueOf(noteId));
		question.setQuestionContent(Store.str(note, "Content"));
		question.setImages(Store.str(note, "Uploadpic"));
		question.setVideo("");
		Intent intent = new Intent().putExtra("question", question).putExtra("onlyRead", onlyRead);
		activity = Robolectric.buildActivity(AnswerListActivity.class, intent).setup().get();
		list = (ListView) activity.findViewById(R.id.lv_answer_info);
		waitLoaded(list);
	}

	private String header(int id) {
		// Header views sit outside the list rows, so they are looked up from the root view.
		return text(list.getRootView(), id);
	}

	@Test
	public void showsTheQuestionAndItsReplies() {
		// The two semicolon-separated file names become the two images counted in the header
		// below.
		int id = note(1, 2, "两图", "qa_note1a.png;qa_note1b.png");
		reply(id, 1, "一图", "qa_reply1.png");
		open(2, id, true);
		assertEquals("两图", header(R.id.tv_question_content));
		assertEquals(2, ((LinearLayout) activity.findViewById(R.id.answer_grid_image)).getChildCount());
		assertEquals(activity.getString(R.string.answer_num, 1), header(R.id.tv_num));
		assertEquals("一图", text(row(list, 0), R.id.tv_content));
		assertEquals(1, ((GridView) row(list, 0).findViewById(R.id.show_list_images)).getAdapter().getCount());
		// Opened with onlyRead true, so the reply bar at the bottom is hidden.
		assertEquals(View.GONE, activity.findViewById(R.id.rl_answer_listbottom).getVisibility());
	}

	@Test
	public void repliesWithTextAndAPicture() throws Exception {
		int id = note(1, 2, "待答", "");
		open(3, id, false);
		pickPictures(activity, R.id.question_upload_image, 1);
		waitFor(() -> activity.findViewById(R.id.show_question_images).getVisibility() == View.VISIBLE);
		type(activity, R.id.et_send_info, "我答");
		activity.findViewById(R.id.btn_send_info).performClick();
		waitForRows(list, 1);
		JsonObject reply = where("replies", "NoteId", id).get(0);
		assertEquals("我答", Store.str(reply, "Content"));
		assertTrue(Store.str(reply, "Uploadpic").endsWith(".jpg"));
		assertEquals(View.VISIBLE, row(list, 0).findViewById(R.id.show_list_images).getVisibility());
	}

	@Test
	public void repliesByVoice() throws Exception {
		int id = note(1, 2, "待语音", "");
		open(1, id, false);
		record(activity, 100);
		waitForRows(list, 1);
		// A voice reply is uploaded and stored with a PhoneVideo file name ending in .3gp.
		assertTrue(Store.str(where("replies", "NoteId", id).get(0), "PhoneVideo").endsWith(".3gp"));
		View play = row(list, 0).findViewById(R.id.iv_video_play);
		assertEquals(View.VISIBLE, play.getVisibility());
		// 回放不阻塞界面线程(准备2秒)；换播放器和离开界面时释放旧的
		playsWithoutBlockingAndReleases(play, Store.str(where("replies", "NoteId", id).get(0), "PhoneVideo"), () -> activity.onPause());
	}

	@Test
	public void deletesOnlyOwnReplyUnlessDeleteKnowledge() {
		int id = note(1, 2, "两答", "");
		reply(id, 1, "师答", "");
		int mine = reply(id, 3, "删答", "");
		open(1, id, true);
		assertEquals(View.GONE, row(list, 0).findViewById(R.id.iv_rubbish).getVisibility());
		open(1, id, false);
		assertEquals(View.VISIBLE, row(list, 1).findViewById(R.id.iv_rubbish).getVisibility());
		open(3, id, false);
		assertEquals(View.GONE, row(list, 0).findViewById(R.id.iv_rubbish).getVisibility());
		row(list, 1).findViewById(R.id.iv_rubbish).performClick();
		// After the dialog is confirmed, the list reloads to a single row and the header count
		// drops to 1.
		confirm();
		waitForRows(list, 1);
		assertNull(byId("replies", mine));
		assertEquals(activity.getString(R.string.answer_num, 1), header(R.id.tv_num));
	}

	@Test
	public void reloadAfterReplyingStartsAtTheFirstPage() throws Exception {
		int id = note(1, 2, "多答", "");
		// Twenty-one replies fill more than one 20-row page, so the list can be paged before
		// posting.
		for (int i = 0; i < 21; i++) {
			reply(id, 1, "答" + i, "");
		}
		open(2, id, false);
		postAfterPaging(activity, list, "翻页答");
		waitFor(() -> where("replies", "NoteId", id).size() == 22);
		waitForRows(list, 20);
		// After the post, only page one is shown again, beginning with the oldest reply.
		assertEquals("答0", text(row(list, 0), R.id.tv_content));
		// 语音回复后也从第一页重载
		activity.onScroll(list, 0, 21, 21);
		activity.onScrollStateChanged(list, AbsListView.OnScrollListener.SCROLL_STATE_IDLE);
		waitForRows(list, 22);
		record(activity, 100);
		waitFor(() -> where("replies", "NoteId", id).size() == 23);
		waitForRows(list, 20);
		assertEquals("答0", text(row(list, 0), R.id.tv_content));
	}

	@Test
	public void networkErrorsLeaveNoSpinnerAndSkipNoPage() throws Exception {
		int id = note(0, 2, "断网", "");
		for (int i = 0; i < 21; i++) {
			reply(id, 1, "答" + i, "");
		}
		open(2, id, false);
		// The shared scenario fails a photo pick and a page fetch, then loads successfully. No
		// spinner may stay behind and no page may be skipped.
		failPhotoAndPageThenLoad(activity, list);
	}
}
