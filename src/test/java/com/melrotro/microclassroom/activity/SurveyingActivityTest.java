/*
 * Answers the seeded survey in SurveyingActivity and checks paging, validation and what the stub
 * server stores. open builds the screen from ExamTestKit.startSurvey and waits until the index
 * label is filled, which marks the questions as loaded. sheet reads the stored answer row for a
 * user and survey, or null when none exists.
 */
package com.melrotro.microclassroom.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.widget.TextView;

import com.google.gson.JsonObject;
import com.melrotro.microclassroom.AppTestSupport;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

// 答问卷并提交
@RunWith(RobolectricTestRunner.class)
public class SurveyingActivityTest {

	private static SurveyingActivity open() {
		SurveyingActivity activity = Robolectric.buildActivity(SurveyingActivity.class, ExamTestKit.startSurvey()).setup().get();
		TextView index = (TextView) activity.findViewById(R.id.tv_survey_index);
		// The index label stays empty until the questions arrive.
		AppTestSupport.waitFor(() -> index.getText().length() > 0);
		return activity;
	}

	private static String index(SurveyingActivity activity) {
		return ((TextView) activity.findViewById(R.id.tv_survey_index)).getText().toString();
	}

	private static JsonObject sheet(int userId, int surveyId) {
		return ExamTestKit.stored("surveyAnswers", userId, "SurveyId", surveyId);
	}

	// 问卷载入途中离开再回来，题目照样显示
	@Test
	public void surveyLoadedWhileAwayIsShown() {
		ActivityController<SurveyingActivity> screen = Robolectric.buildActivity(SurveyingActivity.class, ExamTestKit.startSurvey());
		// Server replies are held while the screen is created, paused and stopped, so the survey
		// arrives in the background.
		AppTestSupport.whileServerWaits(() -> screen.setup().pause().stop());
		screen.restart().resume();
		AppTestSupport.waitFor(() -> index(screen.get()).equals("1/3"));
		// After resuming, the loading dialog must be closed as well as the first question shown.
		assertFalse(ShadowDialog.getLatestDialog().isShowing());
	}

	@Test
	public void answeredSurveyIsHandedIn() {
		SurveyingActivity activity = open();
		View next = activity.findViewById(R.id.iv_survey_next_subject);
		assertEquals("课程满意度调查", ((TextView) activity.findViewById(R.id.tv_survey_tile)).getText().toString());
		assertEquals("1/3", index(activity));
		assertEquals("单选题|1.你对本课程的总体评价？|非常满意|满意|一般|不满意|",
				ExamTestKit.texts(ExamTestKit.page(activity, R.id.my_vp, 0)));
		ExamTestKit.pick(activity, R.id.my_vp, 0, "满意");
		next.performClick();
		ExamTestKit.pick(activity, R.id.my_vp, 1, "视频", "案例");
		next.performClick();
		assertEquals("3/3", index(activity));
		// On the last question the next arrow is hidden, so hand-in is the only way forward.
		assertEquals(View.GONE, next.getVisibility());
		ExamTestKit.pick(activity, R.id.my_vp, 2, "1-3 小时");
		activity.findViewById(R.id.iv_survey_hand_in).performClick();
		AppTestSupport.waitFor(activity::isFinishing);
		assertEquals(SurveySuccessActivity.class.getName(),
				shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
		assertEquals("提交成功，感谢参与", ShadowToast.getTextOfLatestToast());
		// Stored answers pair question ids with chosen option ids; the second question keeps both
		// of its choices.
		assertEquals("[{\"QuestionId\":3,\"Answers\":[8]},{\"QuestionId\":4,\"Answers\":[11,14]},{\"QuestionId\":5,\"Answers\":[16]}]",
				sheet(3, 2).get("Answers").toString());
	}

	// 没选不能下一题；有题没答不提交；服务器拒收时提示失败
	@Test
	public void everyQuestionMustBeAnswered() {
		SurveyingActivity activity = open();
		View next = activity.findViewById(R.id.iv_survey_next_subject);
		assertFalse(next.isEnabled());
		ExamTestKit.pick(activity, R.id.my_vp, 0, "一般");
		assertTrue(next.isEnabled());
		next.performClick();
		assertFalse(next.isEnabled());
		// Picking the same option twice leaves the question unanswered, so next stays disabled.
		ExamTestKit.pick(activity, R.id.my_vp, 1, "课件", "课件");
		assertFalse(next.isEnabled());
		ExamTestKit.pick(activity, R.id.my_vp, 1, "习题");
		next.performClick();
		activity.findViewById(R.id.iv_survey_hand_in).performClick();
		assertEquals("请回答所有题目后再提交", ShadowToast.getTextOfLatestToast());
		// The check fails before any request is sent, so no progress dialog stays open.
		assertFalse(ShadowDialog.getLatestDialog().isShowing());

		ExamTestKit.pick(activity, R.id.my_vp, 2, "3 小时以上");
		// Changing the stored EndTime makes the server refuse the submission: the screen still
		// finishes, shows a failure toast, and nothing is stored.
		AppTestSupport.server().store().byId("surveys", 2).addProperty("EndTime", "2024-12-31 23:59:59");
		activity.findViewById(R.id.iv_survey_hand_in).performClick();
		AppTestSupport.waitFor(activity::isFinishing);
		assertEquals("提交失败", ShadowToast.getTextOfLatestToast());
		assertEquals(null, sheet(3, 2));
	}
}
