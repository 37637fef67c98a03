/*
 * Tests the survey list, its report tab and its paging against the stub server through
 * ExamTestKit. ExamTestKit.rows flattens each row's texts into one string joined with pipes, so
 * the expected strings list every visible label in order. Tapping a list position starts either
 * SurveyAbstractActivity or ReportActivity with the chosen Survey as the parcelable extra
 * "survey". Whether a tap opens anything depends on the survey's state, and the second test
 * rebuilds the screen to check that paging and the list container still hold up.
 */
package com.melrotro.microclassroom.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.ViewGroup;
import android.widget.ListView;

import com.melrotro.microclassroom.AppTestSupport;
import com.melrotro.microclassroom.bean.Survey;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import stubserver.Store;

// 问卷列表与统计列表
@RunWith(RobolectricTestRunner.class)
public class MicroSurveyActivityTest {

	@Test
	public void surveyAndReportTabsListSurveys() {
		MicroSurveyActivity activity = ExamTestKit.surveys(3);
		ListView list = ExamTestKit.shownList(activity);
		assertEquals("课程满意度调查|开始时间：2024-11-01 00:00:00|结束时间：2099-12-31 23:59:59|已有2人参与|",
				ExamTestKit.rows(list).get(0));
		assertEquals("学习习惯调查|已结束|开始时间：2024-10-01 00:00:00|结束时间：2024-10-31 23:59:59|已有2人参与|",
				ExamTestKit.rows(list).get(1));
		// The click goes to the list with a null view, so the position alone picks the survey:
		// position 1 here carries the survey with id 2.
		list.performItemClick(null, 1, 1);
		Intent intent = shadowOf(activity).getNextStartedActivity();
		assertEquals(SurveyAbstractActivity.class.getName(), intent.getComponent().getClassName());
		assertEquals(2, ((Survey) intent.getParcelableExtra("survey")).getId());

		// The second tab replaces the shown list, so the list is looked up again after the wait
		// instead of reusing list.
		activity.findViewById(R.id.survey_tap2).performClick();
		AppTestSupport.waitFor(() -> ExamTestKit.rows(ExamTestKit.shownList(activity)).size() == 2);
		ListView reports = ExamTestKit.shownList(activity);
		assertEquals("学习习惯调查|开始时间：2024-10-01 00:00:00|结束时间：2024-10-31 23:59:59|参与人数：2|",
				ExamTestKit.rows(reports).get(1));
		// Report rows start ReportActivity instead of the summary screen, and the same Survey
		// extra carries the pick, here id 1 from position 2.
		reports.performItemClick(null, 2, 2);
		intent = shadowOf(activity).getNextStartedActivity();
		assertEquals(ReportActivity.class.getName(), intent.getComponent().getClassName());
		assertEquals(1, ((Survey) intent.getParcelableExtra("survey")).getId());
	}

	// 下一页加载失败后，再加载拿到的正是那一页；界面重建后容器里只有一个列表
	@Test
	public void failedPageIsLoadedAgainAndListSurvivesRecreation() {
		// A fresh server keeps the 23 extra surveys out of other tests, and 23 is enough to need a
		// page beyond the first 20 rows.
		AppTestSupport.freshServer();
		for (int i = 0; i < 23; i++) {
			AppTestSupport.server().store().insert("surveys", Store.obj("Title", "问卷" + i, "StartTime", "2000-01-01 00:00:00",
					"EndTime", "2000-01-02 00:00:00", "Describe", ""));
		}
		AppTestSupport.logIn(3);
		ActivityController<MicroSurveyActivity> screen = Robolectric.buildActivity(MicroSurveyActivity.class).setup();
		AppTestSupport.waitFor(() -> ExamTestKit.rows(ExamTestKit.shownList(screen.get())).size() == 20);
		ExamTestKit.retryFailedPage(ExamTestKit.shownList(screen.get()), 25);
		// recreate destroys the activity and builds a new one, so every later lookup goes through
		// screen.get() and the first page of 20 must load again.
		screen.recreate();
		AppTestSupport.waitFor(() -> ExamTestKit.rows(ExamTestKit.shownList(screen.get())).size() == 20);
		// One child shows that the rebuilt screen did not put a second list beside a restored one.
		assertEquals(1, ((ViewGroup) screen.get().findViewById(R.id.common_container)).getChildCount());
	}

	// 已结束(IsShow 0)和已答过(IsShow 2)的问卷点了不动
	@Test
	public void endedAndAnsweredSurveysDoNotOpen() {
		// With ExamTestKit.surveys(2) instead of 3, the first row reads the same, but the rows at
		// positions 1 and 2 must not open.
		MicroSurveyActivity activity = ExamTestKit.surveys(2);
		ListView list = ExamTestKit.shownList(activity);
		assertEquals("课程满意度调查|开始时间：2024-11-01 00:00:00|结束时间：2099-12-31 23:59:59|已有2人参与|",
				ExamTestKit.rows(list).get(0));
		list.performItemClick(null, 1, 1);
		list.performItemClick(null, 2, 2);
		// No next activity means that neither click started a screen.
		assertNull(shadowOf(activity).getNextStartedActivity());
	}
}
