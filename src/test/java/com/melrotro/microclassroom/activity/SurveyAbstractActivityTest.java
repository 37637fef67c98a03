/*
 * Opens the survey list as user 3, taps position 1 and builds the introduction screen from the
 * intent it started. It then checks the screen's texts, that the start button hands the survey to
 * the answering screen, and that the answering screen's back button reopens the introduction with
 * the same survey.
 */
package com.melrotro.microclassroom.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.melrotro.microclassroom.bean.Survey;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

// 问卷简介，开始答题；答题页返回时回到简介
@RunWith(RobolectricTestRunner.class)
public class SurveyAbstractActivityTest {

	@Test
	public void introductionShowsSurveyAndStartsIt() {
		MicroSurveyActivity list = ExamTestKit.surveys(3);
		ExamTestKit.shownList(list).performItemClick(null, 1, 1);
		SurveyAbstractActivity activity = Robolectric.buildActivity(SurveyAbstractActivity.class,
				shadowOf(list).getNextStartedActivity()).setup().get();
		assertEquals("问卷简介|课程满意度调查|共3题|开始时间：2024-11-01 00:00:00|结束时间：2099-12-31 23:59:59|"
				+ "　　请根据本学期的学习体验如实填写，问卷匿名统计。|开始答题|",
				ExamTestKit.texts(activity.findViewById(android.R.id.content)));

		activity.findViewById(R.id.btn_start).performClick();
		Intent intent = shadowOf(activity).getNextStartedActivity();
		assertEquals(SurveyingActivity.class.getName(), intent.getComponent().getClassName());
		assertEquals("课程满意度调查", ((Survey) intent.getParcelableExtra("survey")).getTitle());
		// The introduction finishes when answering starts, so going back needs a fresh intent
		// rather than the back stack.
		assertTrue(activity.isFinishing());

		SurveyingActivity surveying = Robolectric.buildActivity(SurveyingActivity.class, intent).setup().get();
		surveying.findViewById(R.id.iv_back).performClick();
		assertTrue(surveying.isFinishing());
		Intent back = shadowOf(surveying).getNextStartedActivity();
		assertEquals(SurveyAbstractActivity.class.getName(), back.getComponent().getClassName());
		// The survey travels back as a parcel; the one tapped has id 2.
		assertEquals(2, ((Survey) back.getParcelableExtra("survey")).getId());
	}
}
