/*
 * Exercises the answer-submission screen against the stub server. Each test logs in, creates a
 * task with AssignmentKit and opens DoAssignmentActivity, either from the detail screen's commit
 * button or from an Intent built by hand that carries "assignmentId". The tests then check what
 * landed in the server's "taskAnswers" table. Picture tests reset the static
 * NewSpeakingActivity.imageCount before building the screen. The away-and-back test runs the click
 * and the pause/stop inside AppTestSupport.whileServerWaits, then restarts the screen and checks
 * that the outcome still reaches it.
 */
package com.melrotro.microclassroom.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.google.gson.JsonObject;
import com.melrotro.microclassroom.AppTestSupport;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import stubserver.Store;

// 提交答案
@RunWith(RobolectricTestRunner.class)
public class DoAssignmentActivityTest {

	@Test
	public void studentSubmitsAnswerWithPicture() {
		AppTestSupport.logIn(3);
		String id = AssignmentKit.newTask("");
		AssignmentDetailActivity detail = AssignmentDetailActivityTest.open(id);
		View commit = detail.findViewById(R.id.assign_detail_commit);
		// A user who has not answered yet sees the commit button; the end of this test checks that
		// it turns GONE once the answer is handed back.
		assertEquals(View.VISIBLE, commit.getVisibility());
		commit.performClick();
		// The Intent the detail screen fired is reused to build the answer screen, so it carries
		// exactly the extras the detail screen chose to send.
		Intent started = shadowOf(detail).getNextStartedActivity();
		assertEquals(DoAssignmentActivity.class.getName(), started.getComponent().getClassName());

		// imageCount is static and outlives one activity, so a count left over from an earlier
		// test would eat into this screen's picture allowance.
		NewSpeakingActivity.imageCount = 0;
		DoAssignmentActivity activity = Robolectric.buildActivity(DoAssignmentActivity.class, started).setup().get();
		// nanoTime makes the text unique, so the row looked up in the detail list afterwards can
		// only be this answer.
		String text = "我的答案" + System.nanoTime();
		((EditText) activity.findViewById(R.id.do_assignment_content)).setText(text);
		// The counter shows characters left out of 400: a 20-character answer, for example, shows
		// "380".
		assertEquals(String.valueOf(400 - text.length()), ((TextView) activity.findViewById(R.id.do_assignment_textnum)).getText().toString());
		AssignmentKit.pickPictures(activity, AssignmentKit.picture());
		// The picked picture turns into a thumbnail asynchronously, so the test waits for one
		// before committing.
		AppTestSupport.waitFor(() -> AssignmentKit.thumbnails(activity) == 1);
		activity.findViewById(R.id.do_assignment_commit).performClick();
		// The screen finishing marks a completed submission; only then is the result Intent set
		// and read.
		AppTestSupport.waitFor(() -> activity.isFinishing());

		Intent result = shadowOf(activity).getResultIntent();
		// The result's "id" extra is the new row's id in "taskAnswers".
		JsonObject answer = AppTestSupport.server().store().byId("taskAnswers", result.getStringExtra("id"));
		assertEquals(text, Store.str(answer, "Content"));
		assertEquals(3, Store.num(answer, "UserId"));
		// "Pictures" names a file that must exist in the store's image directory, which shows the
		// upload really arrived.
		assertEquals(true, new File(AppTestSupport.server().store().imageDir(), Store.str(answer, "Pictures")).isFile());
		// Robolectric does not route the result back by itself, so it is delivered to the detail
		// screen by hand.
		shadowOf(detail).receiveResult(started, shadowOf(activity).getResultCode(), result);
		assertNotNull(AssignmentKit.row(AssignmentDetailActivityTest.list(detail), R.id.assign_detail_content, text));
		assertEquals(View.GONE, commit.getVisibility());
	}

	// 一次交回4张只留3张；删掉一张后又能添加
	@Test
	public void droppedFourthPictureLeavesRoomAfterADelete() {
		AppTestSupport.logIn(3);
		NewSpeakingActivity.imageCount = 0;
		Intent intent = new Intent().putExtra("assignmentId", AssignmentKit.newTask(""));
		DoAssignmentActivity activity = Robolectric.buildActivity(DoAssignmentActivity.class, intent).setup().get();
		String picture = AssignmentKit.picture();
		// Four pictures are picked at once against a limit of three; the fourth is expected to be
		// dropped with the limit toast.
		AssignmentKit.pickPictures(activity, picture, picture, picture, picture);
		// Both conditions matter: the toast shows the drop happened, and the closed dialog shows
		// the picture processing is over.
		AppTestSupport.waitFor(() -> AssignmentKit.limitToast(activity).equals(ShadowToast.getTextOfLatestToast())
				&& !ShadowDialog.getLatestDialog().isShowing());
		assertEquals(3, AssignmentKit.thumbnails(activity));
		((ViewGroup) activity.findViewById(R.id.iv_add_image).getParent()).getChildAt(0).performClick();
		PostingKit.confirm();
		AppTestSupport.waitFor(() -> AssignmentKit.thumbnails(activity) == 2);
		// With one deleted, a single new pick fits and brings the count back up to three.
		AssignmentKit.pickPictures(activity, picture);
		AppTestSupport.waitFor(() -> AssignmentKit.thumbnails(activity) == 3 && !ShadowDialog.getLatestDialog().isShowing());
	}

	// 提交途中离开再回来，提交完成、界面关闭
	@Test
	public void answerSentWhileAwayClosesTheScreen() {
		AppTestSupport.logIn(3);
		Intent intent = new Intent().putExtra("assignmentId", AssignmentKit.newTask(""));
		ActivityController<DoAssignmentActivity> screen = Robolectric.buildActivity(DoAssignmentActivity.class, intent).setup();
		((EditText) screen.get().findViewById(R.id.do_assignment_content)).setText("离开时提交");
		// The click and the pause/stop both happen while the server holds its reply, so the
		// request is still open when the screen stops.
		AppTestSupport.whileServerWaits(() -> {
			screen.get().findViewById(R.id.do_assignment_commit).performClick();
			screen.pause().stop();
		});
		// Coming back must let the pending success still close the screen.
		screen.restart().resume();
		AppTestSupport.waitFor(() -> screen.get().isFinishing());
	}

	// 内容必填；已答过的作业再提交被服务器拒绝，界面不关闭
	@Test
	public void emptyTextAndSecondAnswerAreRefused() {
		AppTestSupport.logIn(3);
		String id = AssignmentKit.newTask("");
		// User 3 has already answered this task, so the later answer is expected to be refused by
		// the server.
		AssignmentKit.newAnswer(id, 3, "");
		Intent intent = new Intent().putExtra("assignmentId", id);
		DoAssignmentActivity activity = Robolectric.buildActivity(DoAssignmentActivity.class, intent).setup().get();
		// With empty content the refusal is local: a toast and no request.
		activity.findViewById(R.id.do_assignment_commit).performClick();
		assertEquals(activity.getString(R.string.do_assigning_not_null), ShadowToast.getTextOfLatestToast());

		((EditText) activity.findViewById(R.id.do_assignment_content)).setText("再答一次");
		activity.findViewById(R.id.do_assignment_commit).performClick();
		// The dialog closing shows the server has replied; the screen must stay open after the
		// refusal.
		AppTestSupport.waitFor(() -> !ShadowDialog.getLatestDialog().isShowing());
		assertFalse(activity.isFinishing());
		// Still exactly one answer row for this task, so the refused answer was not stored.
		assertEquals(1, AppTestSupport.server().store().rows("taskAnswers").stream()
				.filter(a -> id.equals(Store.str(a, "TaskId"))).count());
	}
}
