/*
 * Exercises the assignment list against the stub. A student sees and opens a class task, and a
 * teacher with 25 tasks gets a first page of 20 and recovers a failed next page. Whether the
 * publish button and submission counts show depends on the logged-in user. Rows are found by
 * title, because the shared store collects tasks across tests.
 */
package com.melrotro.microclassroom.activity;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.melrotro.microclassroom.AppTestSupport;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import stubserver.Store;

// 作业列表
@RunWith(RobolectricTestRunner.class)
public class AssignmentActivityTest {

	@Test
	public void studentSeesClassTaskAndOpensIt() {
		AppTestSupport.logIn(3);
		// newTask returns the new id as a string, and the row's title is 作业 followed by that id.
		String id = AssignmentKit.newTask("");
		AssignmentActivity activity = Robolectric.buildActivity(AssignmentActivity.class).setup().get();
		ListView list = (ListView) activity.findViewById(R.id.assign_list);
		AppTestSupport.waitFor(() -> AssignmentKit.row(list, R.id.assignment_title, "作业" + id) != null);
		AssignmentKit.click(list, AssignmentKit.row(list, R.id.assignment_title, "作业" + id));
		Intent next = shadowOf(activity).getNextStartedActivity();
		assertEquals(AssignmentDetailActivity.class.getName(), next.getComponent().getClassName());
		assertEquals(id, next.getStringExtra("assignmentId"));
	}

	// 下一页加载失败后，再加载拿到的正是那一页
	@Test
	public void failedPageIsLoadedAgain() {
		Store s = AppTestSupport.server().store();
		// A new teacher keeps these 25 tasks separate from the tasks other tests created.
		int teacher = StatisticsTestKit.user("师" + StatisticsTestKit.unique(), Store.TEACHER, 0);
		for (int i = 0; i < 25; i++) {
			s.insert("tasks", Store.obj("TeacherId", teacher, "CourseId", 1, "ClassId", 0, "Title", "作业" + i,
					"Content", "", "Pictures", "", "CreateTime", s.now()));
		}
		AppTestSupport.logIn(teacher);
		AssignmentActivity activity = Robolectric.buildActivity(AssignmentActivity.class).setup().get();
		ListView list = (ListView) activity.findViewById(R.id.assign_list);
		// The first page holds 20 rows. retryFailedPage checks that the next page, the remaining 5
		// tasks, arrives after a failed first attempt.
		AppTestSupport.waitFor(() -> ExamTestKit.rows(list).size() == 20);
		ExamTestKit.retryFailedPage(list, 25);
	}

	// 只有老师能布置作业、看到提交人数；游客只得到无权限提示
	@Test
	public void onlyTeacherMayPublishAndSeeCounts() {
		// The task and user 2's answer to it are created before anyone logs in, so each of the
		// three users below sees the same data.
		String id = AssignmentKit.newTask("");
		AssignmentKit.newAnswer(id, 2, "");
		AppTestSupport.logIn(1);
		AssignmentActivity teacher = Robolectric.buildActivity(AssignmentActivity.class).setup().get();
		assertEquals(View.VISIBLE, teacher.findViewById(R.id.assign).getVisibility());
		ListView list = (ListView) teacher.findViewById(R.id.assign_list);
		AppTestSupport.waitFor(() -> AssignmentKit.row(list, R.id.assignment_title, "作业" + id) != null);
		TextView count = (TextView) AssignmentKit.row(list, R.id.assignment_title, "作业" + id).findViewById(R.id.finish_num);
		assertEquals(View.VISIBLE, count.getVisibility());
		// The teacher's row formats the committed string with 1, counting the single answer added
		// above.
		assertEquals(String.format(teacher.getString(R.string.committed), 1), count.getText().toString());

		AppTestSupport.logIn(2);
		AssignmentActivity student = Robolectric.buildActivity(AssignmentActivity.class).setup().get();
		assertEquals(View.GONE, student.findViewById(R.id.assign).getVisibility());
		ListView studentList = (ListView) student.findViewById(R.id.assign_list);
		AppTestSupport.waitFor(() -> AssignmentKit.row(studentList, R.id.assignment_title, "作业" + id) != null);
		assertEquals(View.GONE, AssignmentKit.row(studentList, R.id.assignment_title, "作业" + id).findViewById(R.id.finish_num).getVisibility());

		// User 4 gets the no-permission toast on open and no publish button. Once loading ends,
		// the empty-content view is shown.
		AppTestSupport.logIn(4);
		AssignmentActivity guest = Robolectric.buildActivity(AssignmentActivity.class).setup().get();
		assertEquals(guest.getString(R.string.assigning_no_power), ShadowToast.getTextOfLatestToast());
		assertEquals(View.GONE, guest.findViewById(R.id.assign).getVisibility());
		AppTestSupport.waitFor(() -> guest.findViewById(R.id.assgin_no_content).getVisibility() == View.VISIBLE);
	}
}
