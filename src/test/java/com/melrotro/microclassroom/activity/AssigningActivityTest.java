/*
 * Tests the assignment-publishing screen. open resets a static picture counter, starts
 * AssigningActivity and waits until the class and course names arrive from the stub. The main test
 * runs the whole flow from the list's button, through class choice, a picture and submit, and then
 * hands the result back to AssignmentActivity. The others cover the required title, a repeated
 * title and the three-picture cap.
 */
package com.melrotro.microclassroom.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.JsonObject;
import com.melrotro.microclassroom.AppTestSupport;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import stubserver.Store;

// 布置作业
@RunWith(RobolectricTestRunner.class)
public class AssigningActivityTest {

	private static AssigningActivity open() {
		// The field is static, so a count left by an earlier test in the same JVM would otherwise
		// carry over into this one.
		NewSpeakingActivity.imageCount = 0;
		AssigningActivity activity = Robolectric.buildActivity(AssigningActivity.class).setup().get();
		// Both names come from network calls. The steps that follow need them filled in first.
		AppTestSupport.waitFor(() -> text(activity, R.id.assign_class_name).length() > 0
				&& text(activity, R.id.assign_course_name).length() > 0);
		return activity;
	}

	private static String text(AssigningActivity activity, int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	@Test
	public void teacherPublishesTaskForChosenClassWithPicture() {
		AppTestSupport.logIn(1);
		AssignmentActivity list = Robolectric.buildActivity(AssignmentActivity.class).setup().get();
		list.findViewById(R.id.assign).performClick();
		Intent started = shadowOf(list).getNextStartedActivity();
		assertEquals(AssigningActivity.class.getName(), started.getComponent().getClassName());

		AssigningActivity activity = open();
		activity.findViewById(R.id.assign_spinner_classname).performClick();
		ListView classes = (ListView) shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
		// In the seed data, position 1 of the class popup is 软件工程2班.
		classes.performItemClick(null, 1, 1);
		assertEquals("软件工程2班", text(activity, R.id.assign_class_name));
		String title = "新作业" + System.nanoTime();
		((EditText) activity.findViewById(R.id.assigning_title)).setText(title);
		((EditText) activity.findViewById(R.id.assigning_content)).setText("写一篇总结");
		AssignmentKit.pickPictures(activity, AssignmentKit.picture());
		AppTestSupport.waitFor(() -> AssignmentKit.thumbnails(activity) == 1);
		activity.findViewById(R.id.assiging_commit).performClick();
		// Submitting uploads the picture and saves the task asynchronously. The test waits until
		// the screen finishes.
		AppTestSupport.waitFor(() -> activity.isFinishing());

		Intent result = shadowOf(activity).getResultIntent();
		// Result code 2, together with the task id under id and the course name under where, is
		// exactly what is fed back to the list screen below.
		assertEquals(2, shadowOf(activity).getResultCode());
		JsonObject task = AppTestSupport.server().store().byId("tasks", result.getStringExtra("id"));
		assertEquals(title, Store.str(task, "Title"));
		assertEquals(2, Store.num(task, "ClassId"));
		assertEquals("写一篇总结", Store.str(task, "Content"));
		assertEquals(text(activity, R.id.assign_course_name), result.getStringExtra("where"));
		// The stored Pictures value names a file in the stub's image directory, which shows the
		// upload reached the server.
		assertEquals(true, new File(AppTestSupport.server().store().imageDir(), Store.str(task, "Pictures")).isFile());

		// Delivering the result to the list with the intent it started must add a row carrying the
		// new title.
		shadowOf(list).receiveResult(started, 2, result);
		assertNotNull(AssignmentKit.row((ListView) list.findViewById(R.id.assign_list), R.id.assignment_title, title));
	}

	// 标题必填；同一班级课程的同名作业被拒
	@Test
	public void titleRequiredAndRepeatRefused() {
		AppTestSupport.logIn(1);
		AssigningActivity activity = open();
		activity.findViewById(R.id.assiging_commit).performClick();
		// An empty title is rejected before any request is sent, so the toast is checked at once
		// without waiting.
		assertEquals(activity.getString(R.string.assigning_all_not_null), ShadowToast.getTextOfLatestToast());

		// The title is 作业 followed by the id of a task newTask has just created, the same title
		// the list tests look for. Submitting it again must bring the already-exists toast.
		String title = "作业" + AssignmentKit.newTask("");
		((EditText) activity.findViewById(R.id.assigning_title)).setText(title);
		activity.findViewById(R.id.assiging_commit).performClick();
		AppTestSupport.waitFor(() -> activity.getString(R.string.assigning_is_exist).equals(ShadowToast.getTextOfLatestToast()));
		assertFalse(activity.isFinishing());
	}

	// 最多3张图片：一次选4张只留3张，再点添加只得到提示
	@Test
	public void atMostThreePictures() {
		AppTestSupport.logIn(1);
		AssigningActivity activity = open();
		String p = AssignmentKit.picture();
		AssignmentKit.pickPictures(activity, p, p, p, p);
		// Four picks of the same file must produce the limit toast and leave exactly three
		// thumbnails.
		AppTestSupport.waitFor(() -> AssignmentKit.limitToast(activity).equals(ShadowToast.getTextOfLatestToast())
				&& AssignmentKit.thumbnails(activity) == 3);
		ShadowToast.reset();
		// With three pictures already chosen, tapping add shows the limit toast right away.
		activity.findViewById(R.id.iv_add_image).performClick();
		assertEquals(AssignmentKit.limitToast(activity), ShadowToast.getTextOfLatestToast());
	}
}
