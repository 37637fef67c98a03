/*
 * Exercises the standalone question form and, for the same rules, the inline input bar of
 * QuestionAnswerActivity, using PostingKit to pick pictures, type and read the stub server's notes
 * table. Forms open as user 2, usually on a fresh resource id, so the notes found by ResId belong
 * to that test alone. The cases cover a stored text-and-picture question and a failed commit that
 * leaves the form usable. A fourth picture is refused on the form, while the inline bar keeps only
 * three, and five characters are refused on both.
 */
package com.melrotro.microclassroom.activity;

import static com.melrotro.microclassroom.AppTestSupport.waitFor;
import static com.melrotro.microclassroom.activity.PostingKit.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.gson.JsonObject;
import com.melrotro.microclassroom.AppTestSupport;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import stubserver.Store;

// 提问表单；提问至少六个字、最多三张图
@RunWith(RobolectricTestRunner.class)
public class QuestionActivityTest {

	private QuestionActivity open(int resId) {
		AppTestSupport.logIn(2);
		// 前面的界面都已关闭时，共用的图片计数为0
		NewSpeakingActivity.imageCount = 0;
		return Robolectric.buildActivity(QuestionActivity.class, new Intent().putExtra("resourceId", resId)).setup().get();
	}

	@Test
	public void asksWithTextAndAPicture() throws Exception {
		int res = freshId();
		QuestionActivity activity = open(res);
		pickPictures(activity, R.id.iv_add_image, 1);
		type(activity, R.id.et_content, "表单里的问题");
		// Waits for the dialog shown while the picture is handled to close before committing.
		waitFor(() -> !ShadowDialog.getLatestDialog().isShowing());
		activity.findViewById(R.id.tv_commit).performClick();
		waitFor(() -> activity.isFinishing());
		// get(0) is the only note, since the fresh resource had none before.
		JsonObject note = where("notes", "ResId", res).get(0);
		assertEquals("表单里的问题", Store.str(note, "Content"));
		// The stored picture name ends in .jpg although a PNG was picked.
		assertTrue(Store.str(note, "Uploadpic").endsWith(".jpg"));
		assertEquals(activity.getString(R.string.commit_success), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void aFailedCommitKeepsTheForm() {
		QuestionActivity activity = open(freshId());
		type(activity, R.id.et_content, "断网时的问题");
		AppTestSupport.pointAppAtNoServer();
		activity.findViewById(R.id.tv_commit).performClick();
		// The commit fails asynchronously, so the test waits for the failure toast; afterwards the
		// form stays open, the button enabled and the text intact.
		waitFor(() -> activity.getString(R.string.commit_failure).equals(ShadowToast.getTextOfLatestToast()));
		assertFalse(activity.isFinishing());
		assertTrue(activity.findViewById(R.id.tv_commit).isEnabled());
		assertEquals("断网时的问题", ((TextView) activity.findViewById(R.id.et_content)).getText().toString());
		AppTestSupport.pointAppAtServer();
	}

	@Test
	public void noMoreThanThreePictures() throws Exception {
		QuestionActivity activity = open(1);
		// Expected toast: the no_than_three text, then 3, then the zhang text.
		String limit = activity.getString(R.string.no_than_three) + 3 + activity.getString(R.string.zhang);
		pickPictures(activity, R.id.iv_add_image, 3);
		Dialog before = ShadowDialog.getLatestDialog();
		activity.findViewById(R.id.iv_add_image).performClick();
		// The same latest dialog and no started activity show the fourth click opened no picker.
		assertEquals(before, ShadowDialog.getLatestDialog());
		assertEquals(limit, ShadowToast.getTextOfLatestToast());
		assertNull(shadowOf(activity).getNextStartedActivity());

		// 问答界面的输入栏不拦加图，只留下先传完的三张
		ShadowToast.reset();
		QuestionAnswerActivity inline = questions(2, 1);
		pickPictures(inline, R.id.question_upload_image, 3);
		// A fourth picture by camera is accepted by the bar at first, then refused with the limit
		// toast, leaving three image views.
		takePhoto(inline, R.id.question_upload_image);
		waitFor(() -> limit.equals(ShadowToast.getTextOfLatestToast()));
		assertEquals(3, ((LinearLayout) inline.findViewById(R.id.show_question_images)).getChildCount());
	}

	@Test
	public void questionsNeedSixCharacters() {
		int res = freshId();
		QuestionActivity form = open(res);
		String refused = form.getString(R.string.not_null_comment_content);
		// "五个字问题" has five characters, one short of the six required.
		type(form, R.id.et_content, "五个字问题");
		form.findViewById(R.id.tv_commit).performClick();
		assertEquals(refused, ShadowToast.getTextOfLatestToast());
		assertFalse(form.isFinishing());

		QuestionAnswerActivity inline = questions(2, res);
		type(inline, R.id.et_send_info, "五个字问题");
		inline.findViewById(R.id.btn_send_info).performClick();
		assertEquals(refused, ShadowToast.getTextOfLatestToast());
		type(inline, R.id.et_send_info, "六个字的问题");
		inline.findViewById(R.id.btn_send_info).performClick();
		// The form refused its question and stored nothing, so exactly one note shows the
		// six-character inline question was posted.
		waitFor(() -> where("notes", "ResId", res).size() == 1);
	}
}
