/*
 * Checks the survey report screen against survey rows inserted straight into the stub store. The
 * test builds a survey with two single-choice questions, gives the first question two options, and
 * stores three answers: two for the first option and one for the second. It then opens
 * ReportActivity with a Survey bean for that survey. It waits until the pager has one page per
 * question and checks the header texts and the first question's count and percentage table.
 */
package com.melrotro.microclassroom.activity;

import static org.junit.Assert.assertEquals;

import android.content.Intent;
import android.support.v4.view.ViewPager;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import com.google.gson.JsonParser;
import com.melrotro.microclassroom.AppTestSupport;
import com.melrotro.microclassroom.bean.Survey;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import stubserver.Store;

// 调查报告
@RunWith(RobolectricTestRunner.class)
public class ReportActivityTest {

	/**
	 * Inserts a row built from alternating key/value arguments and returns the Id the store
	 * assigned, so later rows can refer to it.
	 */
	private static int insert(String table, Object... kv) {
		return StatisticsTestKit.store().insert(table, Store.obj(kv)).get("Id").getAsInt();
	}

	@Test
	public void reportShowsOnePagePerQuestionWithCountsAndPercent() {
		String title = "报告" + StatisticsTestKit.unique();
		// A unique title keeps this survey apart from any others in the shared store.
		int surveyId = insert("surveys", "Title", title, "Describe", "", "StartTime", "2000-01-01 08:00:00", "EndTime", "2000-01-31 08:00:00");
		int q1 = insert("surveyQuestions", "SurveyId", surveyId, "Order", 1, "Title", "喜欢吗？", "SubjectType", "单选题");
		insert("surveyQuestions", "SurveyId", surveyId, "Order", 2, "Title", "还来吗？", "SubjectType", "单选题");
		int yes = insert("surveyOptions", "QuestionId", q1, "Order", 1, "Title", "喜欢");
		insert("surveyOptions", "QuestionId", q1, "Order", 2, "Title", "不喜欢");
		// The third answer picks yes + 1, which relies on the second option getting the next Id
		// after the first.
		for (int i = 0; i < 3; i++) {
			insert("surveyAnswers", "SurveyId", surveyId, "UserId", 2, "CreateTime", "2000-01-02 08:00:00", "Answers",
					JsonParser.parseString("[{\"QuestionId\":" + q1 + ",\"Answers\":[" + (yes + (i == 2 ? 1 : 0)) + "]}]"));
		}
		// Reports are fetched as user 1.
		AppTestSupport.logIn(1);
		Survey survey = new Survey();
		survey.setId(surveyId);
		survey.setTitle(title);
		survey.setStartTime("2000-01-01 08:00:00");
		survey.setPeopleAnsweredCount(3);
		ReportActivity activity = Robolectric.buildActivity(ReportActivity.class, new Intent().putExtra("survey", survey)).setup().get();
		final ViewPager pager = (ViewPager) activity.findViewById(R.id.vp);
		// Both conditions are needed: the page count comes from the questions, while the table
		// appears only once the answer statistics have loaded.
		AppTestSupport.waitFor(() -> pager.getAdapter().getCount() == 2 && activity.findViewById(R.id.tl_table_report) != null);
		assertEquals(title, ((TextView) activity.findViewById(R.id.tv_title)).getText().toString());
		// Only the date part of StartTime is displayed.
		assertEquals("开始日期：2000-01-01", ((TextView) activity.findViewById(R.id.tv_start_date)).getText().toString());
		assertEquals("有效问卷：3份", ((TextView) activity.findViewById(R.id.tv_effective_num)).getText().toString());
		assertEquals("1.喜欢吗？", ((TextView) pager.getChildAt(0).findViewById(R.id.tv_question_title)).getText().toString());
		TableLayout table = (TableLayout) pager.getChildAt(0).findViewById(R.id.tl_table_report);
		List<String> cells = new ArrayList<String>();
		// Starts at 1 to skip the table's header row.
		for (int r = 1; r < table.getChildCount(); r++) {
			TableRow row = (TableRow) table.getChildAt(r);
			for (int c = 0; c < row.getChildCount(); c++) {
				cells.add(((TextView) row.getChildAt(c)).getText().toString());
			}
		}
		// Percentages use one decimal place: 2 of 3 gives 66.7% and 1 of 3 gives 33.3%.
		assertEquals(Arrays.asList("喜欢", "2", "66.7%", "不喜欢", "1", "33.3%"), cells);
	}
}
