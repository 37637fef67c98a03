/*
 * Checks the assignment detail screen against the stub server. Each test seeds a task and answers
 * through AssignmentKit, then opens the screen with open, which waits until the title shows the
 * seeded title and the answer list has either an adapter or is hidden. The tests then check
 * picture thumbnails, deletion of the student's own answer, and which answer controls a teacher
 * and a student each see. AppTestSupport.logIn decides which answers are listed and which buttons
 * show, so it must run before open.
 */
package com.melrotro.microclassroom.activity;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.TextView;

import com.melrotro.microclassroom.AppTestSupport;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

// 作业详情和答案；删除我的答案
@RunWith(RobolectricTestRunner.class)
public class AssignmentDetailActivityTest {

	/**
	 * The screen loads asynchronously, so the wait needs both halves: answers arrived (adapter
	 * set), or there was nothing to show (list GONE). Without the second half, a task with no
	 * visible answers would never satisfy the wait.
	 */
	static AssignmentDetailActivity open(String taskId) {
		Intent intent = new Intent().putExtra("assignmentId", taskId);
		AssignmentDetailActivity activity = Robolectric.buildActivity(AssignmentDetailActivity.class, intent).setup().get();
		AppTestSupport.waitFor(() -> ("作业" + taskId).equals(((TextView) activity.findViewById(R.id.assign_detail_title)).getText().toString())
				&& (list(activity).getAdapter() != null || list(activity).getVisibility() == View.GONE));
		return activity;
	}

	static ListView list(AssignmentDetailActivity activity) {
		return (ListView) activity.findViewById(R.id.assign_detail_list);
	}

	@Test
	public void taskWithPicturesAndAnswerIsShown() {
		// answeredTask logs in user 2 and returns {taskId, answerId}. The three
		// semicolon-separated names should give three thumbnails.
		String[] ids = AssignmentKit.answeredTask(2, "a.png;b.png;c.png", "");
		String id = ids[0];
		AssignmentDetailActivity activity = open(id);
		assertEquals("王老师", ((TextView) activity.findViewById(R.id.assign_detail_teacher_name)).getText().toString());
		WebView content = (WebView) activity.findViewById(R.id.assign_detail_content);
		// The task body reaches the WebView through loadDataWithBaseURL, and the shadow keeps the
		// last data string, so the HTML seeded by newTask is compared verbatim.
		assertEquals("<p>内容" + id + "</p>", shadowOf(content).getLastLoadDataWithBaseURL().data);
		// row returns null when no row has this answer text, so a missing answer fails with a
		// NullPointerException on the next line.
		View row = AssignmentKit.row(list(activity), R.id.assign_detail_content, "答案" + ids[1]);
		assertEquals("李明", ((TextView) row.findViewById(R.id.assign_detail_student)).getText().toString());

		ViewGroup images = (ViewGroup) activity.findViewById(R.id.assign_detail_images);
		assertEquals(3, images.getChildCount());
		// Tapping the second thumbnail should start the image viewer with all three names and
		// index 1, which selects b.png.
		images.getChildAt(1).performClick();
		Intent show = shadowOf(activity).getNextStartedActivity();
		assertEquals(ShowImageActivity.class.getName(), show.getComponent().getClassName());
		assertArrayEquals(new String[] { "a.png", "b.png", "c.png" }, show.getStringArrayExtra("imagesName"));
		assertEquals(1, show.getIntExtra("index", -1));
	}

	@Test
	public void studentDeletesOwnAnswer() {
		String[] ids = AssignmentKit.answeredTask(3, "", "");
		String answer = ids[1];
		AssignmentDetailActivity activity = open(ids[0]);
		// The commit button stays hidden while user 3 already has an answer, and it only reappears
		// after the deletion.
		assertEquals(View.GONE, activity.findViewById(R.id.assign_detail_commit).getVisibility());
		AssignmentKit.row(list(activity), R.id.assign_detail_content, "答案" + answer).findViewById(R.id.assign_detail_del).performClick();
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		// Deletion is an asynchronous server call, so the test waits for the commit button to turn
		// visible before it reads the store.
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		AppTestSupport.waitFor(() -> activity.findViewById(R.id.assign_detail_commit).getVisibility() == View.VISIBLE);
		assertNull(AppTestSupport.server().store().byId("taskAnswers", answer));
		assertEquals(activity.getString(R.string.del_success), ShadowToast.getTextOfLatestToast());
		// With no answers left, the list is hidden rather than shown empty.
		assertEquals(View.GONE, list(activity).getVisibility());
	}

	// 老师看到全部答案，但不能提交、修改、删除；学生只能改删自己的
	@Test
	public void onlyStudentMayEditAndDeleteOwnAnswer() {
		// No pictures are needed here; answers come from users 2 and 3, and newTask makes user 1
		// the task's TeacherId.
		String id = AssignmentKit.newTask("");
		String a2 = AssignmentKit.newAnswer(id, 2, "");
		String a3 = AssignmentKit.newAnswer(id, 3, "");
		AppTestSupport.logIn(1);
		AssignmentDetailActivity teacher = open(id);
		assertEquals(View.GONE, teacher.findViewById(R.id.assign_detail_commit).getVisibility());
		// The teacher's list holds every answer to the task.
		assertEquals(2, list(teacher).getAdapter().getCount());
		View row = AssignmentKit.row(list(teacher), R.id.assign_detail_content, "答案" + a3);
		assertEquals(View.GONE, row.findViewById(R.id.assign_detail_del).getVisibility());
		assertEquals(View.GONE, row.findViewById(R.id.assing_detail_allcontent).getVisibility());

		AppTestSupport.logIn(2);
		// The same task opened as user 2 lists only that user's own answer, with delete and edit
		// shown.
		AssignmentDetailActivity student = open(id);
		assertEquals(1, list(student).getAdapter().getCount());
		row = AssignmentKit.row(list(student), R.id.assign_detail_content, "答案" + a2);
		assertEquals(View.VISIBLE, row.findViewById(R.id.assign_detail_del).getVisibility());
		assertEquals(View.VISIBLE, row.findViewById(R.id.assing_detail_allcontent).getVisibility());
	}
}
