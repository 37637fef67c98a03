/*
 * Covers editing one's own answer. AssignmentKit.answeredTask seeds an answer and returns the task
 * id then the answer id, and the edit screen is opened with the answer id under "Id". The open
 * helper resets the static NewSpeakingActivity.imageCount and waits for the edit box to fill,
 * because the content and existing pictures arrive from the server asynchronously. Saving updates
 * the "taskAnswers" row, and the result is passed back to the detail screen by hand so its list
 * can be checked.
 */
package com.melrotro.microclassroom.activity;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.EditText;
import android.widget.TextView;

import com.google.gson.JsonObject;
import com.melrotro.microclassroom.AppTestSupport;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import stubserver.Store;

// 修改我的答案
@RunWith(RobolectricTestRunner.class)
public class DoAssignmentEditActivityTest {

	private static DoAssignmentEditActivity open(Intent intent) {
		// The static count must start at zero; otherwise a count left over from another test would
		// be added to this answer's own pictures.
		NewSpeakingActivity.imageCount = 0;
		DoAssignmentEditActivity activity = Robolectric.buildActivity(DoAssignmentEditActivity.class, intent).setup().get();
		AppTestSupport.waitFor(() -> ((EditText) activity.findViewById(R.id.do_assignment_edit_content)).length() > 0);
		return activity;
	}

	@Test
	public void studentEditsOwnAnswer() {
		// User 3's answer with one picture; ids[0] is the task, ids[1] the answer.
		String[] ids = AssignmentKit.answeredTask(3, "", "a.png");
		String answer = ids[1];
		AssignmentDetailActivity detail = AssignmentDetailActivityTest.open(ids[0]);
		// Tapping the full-content area of one's own row opens the edit screen rather than the
		// read-only view.
		AssignmentKit.row(AssignmentDetailActivityTest.list(detail), R.id.assign_detail_content, "答案" + answer)
				.findViewById(R.id.assing_detail_allcontent).performClick();
		Intent started = shadowOf(detail).getNextStartedActivity();
		assertEquals(DoAssignmentEditActivity.class.getName(), started.getComponent().getClassName());

		DoAssignmentEditActivity activity = open(started);
		assertEquals("答案" + answer, ((EditText) activity.findViewById(R.id.do_assignment_edit_content)).getText().toString());
		// The picture already on the server shows up as one thumbnail.
		assertEquals(1, AssignmentKit.thumbnails(activity));
		String text = "改过的答案" + System.nanoTime();
		((EditText) activity.findViewById(R.id.do_assignment_edit_content)).setText(text);
		// Same countdown from 400 as the new-answer screen.
		assertEquals(String.valueOf(400 - text.length()), ((TextView) activity.findViewById(R.id.do_assignment_edit_textnum)).getText().toString());
		activity.findViewById(R.id.do_assignment_edit_save).performClick();
		AppTestSupport.waitFor(() -> activity.isFinishing());

		JsonObject stored = AppTestSupport.server().store().byId("taskAnswers", answer);
		assertEquals(text, Store.str(stored, "Content"));
		// Saving new text leaves the server's picture list unchanged.
		assertEquals("a.png", Store.str(stored, "Pictures"));
		assertEquals(activity.getString(R.string.modify_success), ShadowToast.getTextOfLatestToast());
		// The result is delivered by hand; the detail list's first row must then show the new
		// text.
		shadowOf(detail).receiveResult(started, shadowOf(activity).getResultCode(), shadowOf(activity).getResultIntent());
		TextView row = (TextView) AssignmentDetailActivityTest.list(detail).getAdapter().getView(0, null, null)
				.findViewById(R.id.assign_detail_content);
		assertEquals(text, row.getText().toString());
	}

	// 答案载入途中离开再回来，照样显示
	@Test
	public void answerLoadedWhileAwayIsShown() {
		String answer = AssignmentKit.answeredTask(3, "", "a.png")[1];
		NewSpeakingActivity.imageCount = 0;
		ActivityController<DoAssignmentEditActivity> screen = Robolectric.buildActivity(DoAssignmentEditActivity.class,
				new Intent().putExtra("Id", answer));
		// The whole start and the stop happen while the server holds the load reply.
		AppTestSupport.whileServerWaits(() -> screen.setup().pause().stop());
		screen.restart().resume();
		// The test waits on the thumbnail, because it arrives with the same late reply as the
		// content.
		AppTestSupport.waitFor(() -> AssignmentKit.thumbnails(screen.get()) == 1);
		assertEquals("答案" + answer, ((EditText) screen.get().findViewById(R.id.do_assignment_edit_content)).getText().toString());
	}

	// 答案已有3张图片时不能再添加
	@Test
	public void picturesOnServerCountTowardsThree() {
		// Three server pictures already fill the limit of three.
		String answer = AssignmentKit.answeredTask(3, "", "a.png;b.png;c.png")[1];
		DoAssignmentEditActivity activity = open(new Intent().putExtra("Id", answer));
		assertEquals(3, AssignmentKit.thumbnails(activity));
		// The add button is refused with the same limit toast used when local picks overflow.
		activity.findViewById(R.id.iv_add_image).performClick();
		assertEquals(AssignmentKit.limitToast(activity), ShadowToast.getTextOfLatestToast());
	}
}
