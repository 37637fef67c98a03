/*
 * Drives the course screen, which fetches a course by the courseId extra and shows it under four
 * tabs, among them the abstract and the questions. Tests wait for the asynchronous fetch with
 * AppTestSupport.waitFor. After each tab click they idle the main looper, so the fragment is
 * attached before its views are read. The tests also cover a lifecycle interrupted mid-fetch,
 * paging again after a failed load, playing a voice question, and the follow toggle as recorded in
 * the store's follows table.
 */
package com.melrotro.microclassroom.activity;

import static com.melrotro.microclassroom.activity.CourseTestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.AbsListView;
import android.widget.ListView;
import android.widget.TextView;

import com.melrotro.microclassroom.AppTestSupport;
import com.melrotro.microclassroom.bean.Course;


import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import stubserver.Store;

// 课程详情、四个标签页、关注与取消关注、课程简介、课程问答
@RunWith(RobolectricTestRunner.class)
public class MicroCourseTwoActivityTest {

	@Test
	public void courseFetchedByIdShowsHeaderAbstractAndQuestions() {
		// 其他测试会给课程1加问题，这里用新种子数据
		AppTestSupport.freshServer();
		AppTestSupport.logIn(2);
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), MicroCourseTwoActivity.class);
		intent.putExtra("courseId", "1");
		MicroCourseTwoActivity activity = Robolectric.buildActivity(MicroCourseTwoActivity.class, intent).setup().get();
		AppTestSupport.waitFor(() -> activity.findViewById(R.id.tv_course_name) != null
				&& "Java程序设计".equals(((TextView) activity.findViewById(R.id.tv_course_name)).getText().toString()));
		assertEquals("王老师", ((TextView) activity.findViewById(R.id.tv_teach_name)).getText().toString());
		activity.findViewById(R.id.course_two_tap_2).performClick();
		// Idling the looper commits the tab's fragment so its views exist.
		shadowOf(android.os.Looper.getMainLooper()).idle();
		assertTrue(((TextView) activity.findViewById(R.id.tv_content_abstract)).getText().toString().contains("从零开始学习Java语言"));
		activity.findViewById(R.id.course_two_tap_4).performClick();
		shadowOf(android.os.Looper.getMainLooper()).idle();
		AbsListView questions = list(activity, R.id.lv_common_info);
		// Course 1 has four questions in the fresh seed data.
		AppTestSupport.waitFor(() -> questions.getAdapter().getCount() == 4);
		click(questions, "这张示意图里类和对象的关系怎么理解？");
		Intent answers = shadowOf(activity).getNextStartedActivity();
		assertEquals(AnswerListActivity.class.getName(), answers.getComponent().getClassName());
		// Questions opened from the course page are read-only.
		assertTrue(answers.getBooleanExtra("onlyRead", false));
		activity.findViewById(R.id.iv_to_my_download).performClick();
		// The download icon passes the course as a Parcelable carrying the same id.
		assertEquals("1", ((Course) shadowOf(activity).getNextStartedActivity().getParcelableExtra("course")).getId());
	}

	@Test
	public void leavingMidFetchThenRotatingShowsTheCourseWithOneTab() {
		AppTestSupport.logIn(2);
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), MicroCourseTwoActivity.class);
		intent.putExtra("courseId", "1");
		ActivityController<MicroCourseTwoActivity> screen = Robolectric.buildActivity(MicroCourseTwoActivity.class, intent)
				.create().start().resume();
		// 课程还在取时离开再回来；旋转后容器里只显示一个标签页
		screen.pause().stop();
		screen.restart().resume();
		AppTestSupport.waitFor(() -> "Java程序设计".equals(((TextView) screen.get().findViewById(R.id.tv_course_name)).getText().toString()));
		screen.recreate();
		AppTestSupport.waitFor(() -> "Java程序设计".equals(((TextView) screen.get().findViewById(R.id.tv_course_name)).getText().toString()));
		// Only non-hidden fragments are counted, and there must be exactly one after the recreate.
		assertEquals(1, screen.get().getFragmentManager().getFragments().stream().filter(f -> !f.isHidden()).count());
	}

	@Test
	public void courseQuestionsPageAfterANetworkErrorAndPlayWithoutBlocking() {
		// 课程3的资源12上20条文字问题，最新一条是语音问题
		for (int i = 0; i < 20; i++) {
			// Each note is a text question on resource 12 by user 2.
			PostingKit.note(12, 2, "高数问" + i, "");
		}
		// Inserted last, the voice question is the newest and sits at position 0.
		PostingKit.insert("notes", "ResId", 12, "UserId", 2, "Content", "", "Uploadpic", "", "PhoneVideo", "gs.3gp");
		MicroCourseTwoActivity activity = openCourse(2, 3);
		activity.findViewById(R.id.course_two_tap_4).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		ListView questions = (ListView) list(activity, R.id.lv_common_info);
		// The first page holds twenty rows, so the twenty-first question needs another load.
		PostingKit.waitForRows(questions, 20);
		QuestionAnswerFragment fragment = (QuestionAnswerFragment) activity.getFragmentManager().findFragmentById(R.id.common_container);
		AppTestSupport.pointAppAtNoServer();
		// Scrolling so that all 21 items are visible and then going idle starts the next page,
		// which fails because there is no server.
		fragment.onScroll(questions, 0, 21, 21);
		fragment.onScrollStateChanged(questions, AbsListView.OnScrollListener.SCROLL_STATE_IDLE);
		PostingKit.waitLoaded(questions);
		AppTestSupport.pointAppAtServer();
		// With the server back, an idle scroll state alone retries the failed page and brings the
		// list to 21 rows.
		fragment.onScrollStateChanged(questions, AbsListView.OnScrollListener.SCROLL_STATE_IDLE);
		PostingKit.waitForRows(questions, 21);

		View play = PostingKit.row(questions, 0).findViewById(R.id.iv_video_play);
		// The fragment's onPause is handed to the helper as the step that should end playback.
		PostingKit.playsWithoutBlockingAndReleases(play, "gs.3gp", () -> fragment.onPause());
	}

	@Test
	public void followThenUnfollow() {
		MicroCourseTwoActivity activity = openCourse(3, 1);
		Store store = AppTestSupport.server().store();
		// The button is clicked only after it is enabled.
		AppTestSupport.waitFor(() -> activity.findViewById(R.id.iv_attention).isEnabled());
		activity.findViewById(R.id.iv_attention).performClick();
		AppTestSupport.waitFor(() -> activity.getString(R.string.attention_success).equals(ShadowToast.getTextOfLatestToast()));
		// The toast alone is not proof; the store must also hold a follows row for user 3 and
		// course 1.
		assertTrue(store.rows("follows").stream().anyMatch(f -> Store.num(f, "UserId") == 3 && Store.num(f, "CourseId") == 1));
		activity.findViewById(R.id.iv_attention).performClick();
		AppTestSupport.waitFor(() -> activity.getString(R.string.cancle_attention_success).equals(ShadowToast.getTextOfLatestToast()));
		assertTrue(store.rows("follows").stream().noneMatch(f -> Store.num(f, "UserId") == 3 && Store.num(f, "CourseId") == 1));
	}
}
