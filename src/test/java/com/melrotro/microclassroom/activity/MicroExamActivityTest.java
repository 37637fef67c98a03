/*
 * Checks the exam list for both roles. teacherList resets the server and logs in as user 1, whose
 * list holds three exams. studentTab resets the server, logs in as user 2 and opens the chosen
 * tab. ExamTestKit.rows reads each row as its texts joined by bars, and retryFailedPage checks
 * that a page that failed to load is requested again. A row click picks the next screen from the
 * role and the row's state, and passes the exam details in a bundle extra.
 */
package com.melrotro.microclassroom.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.melrotro.microclassroom.AppTestSupport;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import stubserver.Store;

// 老师的考试列表、答题统计、排行榜；学生的待考与已考列表
@RunWith(RobolectricTestRunner.class)
public class MicroExamActivityTest {

	private MicroExamActivity teacherList() {
		AppTestSupport.freshServer();
		AppTestSupport.logIn(1);
		MicroExamActivity activity = Robolectric.buildActivity(MicroExamActivity.class).setup().get();
		ListView list = (ListView) activity.findViewById(R.id.micro_exam_list);
		// Waiting for three rows means the asynchronous load is done before any assertion runs.
		AppTestSupport.waitFor(() -> ExamTestKit.rows(list).size() == 3);
		return activity;
	}

	@Test
	public void teacherSeesOwnExamsNewestFirst() {
		MicroExamActivity activity = teacherList();
		assertEquals(View.GONE, activity.findViewById(R.id.micro_exam_layout1).getVisibility());
		List<String> rows = ExamTestKit.rows((ListView) activity.findViewById(R.id.micro_exam_list));
		// Newest first: the row reads title, start time and end time.
		assertEquals("期末测验|开始时间：2024-12-01 08:00:00|结束时间：2099-12-31 23:59:59|", rows.get(0));
		assertTrue(rows.get(1).startsWith("期中测验|"));
		assertTrue(rows.get(2).startsWith("第一次单元测验|"));
	}

	@Test
	public void teacherRowOpensAnswerStatistics() {
		MicroExamActivity activity = teacherList();
		ListView list = (ListView) activity.findViewById(R.id.micro_exam_list);
		// List positions start at 1 for the newest exam, so position 2 is the second exam, id 2.
		list.performItemClick(null, 2, 2);
		Intent intent = shadowOf(activity).getNextStartedActivity();
		Bundle bundle = intent.getBundleExtra("bundle");
		assertTrue(bundle.getBoolean("isSearchAnswer"));
		assertEquals(2, bundle.getInt("value"));

		// sit starts the statistics screen from the captured intent.
		ExaminingActivity review = ExamTestKit.sit(intent);
		String page = ExamTestKit.texts(ExamTestKit.page(review, R.id.vp, 0).findViewById(R.id.ll_answer_detail));
		// Both answers chose B, so B gets 2 people and the correct rate is 100%.
		assertTrue(page, page.contains("正确答案：|B|难度：|容易|正确率：|100%|答题统计|"));
		assertTrue(page, page.endsWith("各选项人数：|0人|2人|0人|"));
		// The bottom bar is hidden when only reviewing answers.
		assertEquals(View.GONE, review.findViewById(R.id.ll_exam_bottom_title).getVisibility());
	}

	@Test
	public void rankIconOpensExamRanking() {
		MicroExamActivity activity = teacherList();
		ListView list = (ListView) activity.findViewById(R.id.micro_exam_list);
		// Adapter position 3 is the oldest exam, id 1.
		list.getAdapter().getView(3, null, list).findViewById(R.id.lv_exam_teacher_rake).performClick();
		Intent intent = shadowOf(activity).getNextStartedActivity();
		assertEquals(RakingListActivity.class.getName(), intent.getComponent().getClassName());
		assertEquals("第一次单元测验", intent.getStringExtra("title"));
		assertFalse(intent.getBundleExtra("bundle").getBoolean("isPractice"));
		assertEquals(1, intent.getBundleExtra("bundle").getInt("value"));
	}

	// 老师列表：下一页加载失败后，再加载拿到的正是那一页
	@Test
	public void teacherListLoadsFailedPageAgain() {
		// A new teacher with 25 exams gives a full first page of 20 and 5 left for the second
		// page.
		int teacher = StatisticsTestKit.user("师" + StatisticsTestKit.unique(), Store.TEACHER, 0);
		StatisticsTestKit.exams(teacher, 0, 25);
		AppTestSupport.logIn(teacher);
		MicroExamActivity activity = Robolectric.buildActivity(MicroExamActivity.class).setup().get();
		ListView list = (ListView) activity.findViewById(R.id.micro_exam_list);
		AppTestSupport.waitFor(() -> ExamTestKit.rows(list).size() == 20);
		ExamTestKit.retryFailedPage(list, 25);
	}

	// 学生的待考页签同样；界面重建后容器里只有一个列表
	@Test
	public void studentTabLoadsFailedPageAgainAndSurvivesRecreation() {
		// A unique class keeps these 25 exams apart from other tests' students.
		int cls = StatisticsTestKit.unique();
		StatisticsTestKit.exams(1, cls, 25);
		AppTestSupport.logIn(StatisticsTestKit.user("学" + cls, Store.STUDENT, cls));
		ActivityController<MicroExamActivity> screen = Robolectric.buildActivity(MicroExamActivity.class).setup();
		AppTestSupport.waitFor(() -> ExamTestKit.rows(ExamTestKit.shownList(screen.get())).size() == 20);
		ExamTestKit.retryFailedPage(ExamTestKit.shownList(screen.get()), 25);
		// Recreating must not leave a second list in common_container.
		screen.recreate();
		AppTestSupport.waitFor(() -> ExamTestKit.rows(ExamTestKit.shownList(screen.get())).size() == 20);
		assertEquals(1, ((ViewGroup) screen.get().findViewById(R.id.common_container)).getChildCount());
	}

	private MicroExamActivity studentTab(int tabId, int rows) {
		AppTestSupport.freshServer();
		AppTestSupport.logIn(2);
		MicroExamActivity activity = Robolectric.buildActivity(MicroExamActivity.class).setup().get();
		activity.findViewById(tabId).performClick();
		AppTestSupport.waitFor(() -> ExamTestKit.rows(ExamTestKit.shownList(activity)).size() == rows);
		return activity;
	}

	// 已结束或已考过的行(IsShow 0)点了不动，进行中的打开答题页
	@Test
	public void studentTakesOpenExamsOnly() {
		// The to-take tab lists three exams for user 2, newest first.
		MicroExamActivity activity = studentTab(R.id.exam_tap1, 3);
		ListView list = ExamTestKit.shownList(activity);
		assertTrue(ExamTestKit.rows(list).get(0).startsWith("期末测验|"));
		list.performItemClick(null, 2, 2);
		list.performItemClick(null, 3, 3);
		assertNull(shadowOf(activity).getNextStartedActivity());

		// Position 1 is the open exam, id 3, so it alone starts ExaminingActivity.
		list.performItemClick(null, 1, 1);
		Intent intent = shadowOf(activity).getNextStartedActivity();
		assertEquals(ExaminingActivity.class.getName(), intent.getComponent().getClassName());
		Bundle bundle = intent.getBundleExtra("bundle");
		assertEquals(3, bundle.getInt("value"));
		assertEquals("期末测验", bundle.getString("title"));
		assertEquals("getexambyexamid", bundle.getString("methdoNameExam"));
		assertFalse(bundle.getBoolean("isSearchAnswer"));
	}

	@Test
	public void takenExamOpensItsResult() {
		// The taken tab lists two exams.
		MicroExamActivity activity = studentTab(R.id.exam_tap2, 2);
		ListView list = ExamTestKit.shownList(activity);
		assertTrue(ExamTestKit.rows(list).get(0).startsWith("期中测验|"));
		list.performItemClick(null, 1, 1);
		Intent intent = shadowOf(activity).getNextStartedActivity();
		assertEquals(ExamResultActivity.class.getName(), intent.getComponent().getClassName());
		// The result intent carries the store's record for paper 2: score 60, 700 seconds,
		// finished.
		assertEquals(2, intent.getIntExtra("paperId", 0));
		assertEquals(60, intent.getIntExtra("score", 0));
		assertEquals(700, intent.getIntExtra("seconds", 0));
		assertEquals(1, intent.getIntExtra("isOver", 0));
		assertEquals(2, intent.getBundleExtra("bundle").getInt("examId"));
		// Results open with isSearchAnswer set, as in the teacher's statistics.
		assertTrue(intent.getBundleExtra("bundle").getBoolean("isSearchAnswer"));
	}
}
