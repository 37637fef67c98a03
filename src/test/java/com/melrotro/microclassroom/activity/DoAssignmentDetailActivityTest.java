/*
 * Checks the read-only answer screen, which is opened with an answer id under "Id" and fills its
 * content from the stub server asynchronously. The open helper builds the screen and waits for the
 * content text, so assertions run only after loading. Answers are seeded with
 * AssignmentKit.newAnswer, whose last argument is a ";"-separated list of picture names, as the
 * grid counts and the image-name array below show.
 */
package com.melrotro.microclassroom.activity;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import com.melrotro.microclassroom.AppTestSupport;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

// 查看一个答案
@RunWith(RobolectricTestRunner.class)
public class DoAssignmentDetailActivityTest {

	private static DoAssignmentDetailActivity open(Intent intent) {
		DoAssignmentDetailActivity activity = Robolectric.buildActivity(DoAssignmentDetailActivity.class, intent).setup().get();
		// Non-empty content is the loaded signal; an answer seeded with empty text would leave
		// this wait unsatisfied.
		AppTestSupport.waitFor(() -> ((TextView) activity.findViewById(R.id.do_assignment_detail_content)).length() > 0);
		return activity;
	}

	@Test
	public void teacherOpensAnswerAndItsPicture() {
		String id = AssignmentKit.newTask("");
		// Seeds an answer by user 2 with two pictures; its text is "答案" followed by the answer id,
		// which the row lookup and content check rely on.
		String answer = AssignmentKit.newAnswer(id, 2, "a.png;b.png");
		// Logging in after seeding means the screens are viewed as user 1, not as the answer's
		// author.
		AppTestSupport.logIn(1);
		AssignmentDetailActivity detail = AssignmentDetailActivityTest.open(id);
		ListView list = AssignmentDetailActivityTest.list(detail);
		AssignmentKit.click(list, AssignmentKit.row(list, R.id.assign_detail_content, "答案" + answer));
		Intent started = shadowOf(detail).getNextStartedActivity();
		assertEquals(DoAssignmentDetailActivity.class.getName(), started.getComponent().getClassName());

		DoAssignmentDetailActivity activity = open(started);
		assertEquals("答案" + answer, ((TextView) activity.findViewById(R.id.do_assignment_detail_content)).getText().toString());
		assertEquals("李明", ((TextView) activity.findViewById(R.id.do_assignment_detail_name)).getText().toString());
		GridView grid = (GridView) activity.findViewById(R.id.do_assignment_detail_images);
		assertEquals(2, grid.getAdapter().getCount());
		// Clicking grid position 1 must open the viewer on the second picture, passing every
		// picture name plus the index so the viewer can page between them.
		grid.performItemClick(null, 1, 1);
		Intent show = shadowOf(activity).getNextStartedActivity();
		assertEquals(ShowImageActivity.class.getName(), show.getComponent().getClassName());
		assertArrayEquals(new String[] { "a.png", "b.png" }, show.getStringArrayExtra("imagesName"));
		assertEquals(1, show.getIntExtra("index", -1));
	}

	// 答案载入途中离开再回来，照样显示
	@Test
	public void answerLoadedWhileAwayIsShown() {
		AppTestSupport.logIn(1);
		String answer = AssignmentKit.newAnswer(AssignmentKit.newTask(""), 2, "a.png");
		ActivityController<DoAssignmentDetailActivity> screen = Robolectric.buildActivity(DoAssignmentDetailActivity.class,
				new Intent().putExtra("Id", answer));
		// setup, pause and stop all run while the server holds its reply, so the load finishes
		// only after the screen has stopped.
		AppTestSupport.whileServerWaits(() -> screen.setup().pause().stop());
		// After restart and resume the late reply must still fill the content.
		screen.restart().resume();
		AppTestSupport.waitFor(() -> ((TextView) screen.get().findViewById(R.id.do_assignment_detail_content)).length() > 0);
		assertEquals("答案" + answer, ((TextView) screen.get().findViewById(R.id.do_assignment_detail_content)).getText().toString());
	}

	// 没有图片的答案不显示图片格
	@Test
	public void answerWithoutPicturesShowsNoImage() {
		AppTestSupport.logIn(1);
		String answer = AssignmentKit.newAnswer(AssignmentKit.newTask(""), 2, "");
		DoAssignmentDetailActivity activity = open(new Intent().putExtra("Id", answer));
		// An empty picture string must give zero grid items rather than one item with an empty
		// name.
		assertEquals(0, ((GridView) activity.findViewById(R.id.do_assignment_detail_images)).getAdapter().getCount());
	}
}
