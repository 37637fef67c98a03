/*
 * Checks Keti's per-question correct rates for an exam built by StatisticsTestKit as seen by user
 * 1: five rows numbered 1 to 5 with their rates, and a click on a row starts Tongji with that
 * question's position, subject id, paper type and exam id.
 */
package com.melrotro.microclassroom.activity;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.ListView;

import com.melrotro.microclassroom.AppTestSupport;

import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

// 每题正确率
@RunWith(RobolectricTestRunner.class)
public class KetiTest {

	@Test
	public void correctRatePerQuestionOpensItsAnswers() {
		StatisticsTestKit exam = new StatisticsTestKit();
		AppTestSupport.logIn(1);
		Intent intent = new Intent().putExtra("examId", String.valueOf(exam.examId)).putExtra("papertype", "2");
		Keti activity = Robolectric.buildActivity(Keti.class, intent).setup().get();
		final ListView list = (ListView) activity.findViewById(R.id.lv_exam_type);
		// The rates load asynchronously, so the test waits for all five rows.
		AppTestSupport.waitFor(() -> list.getAdapter().getCount() == 5);
		assertEquals(Arrays.asList("1", "2", "3", "4", "5"), StatisticsTestKit.column(list, R.id.stu_name));
		// 第1题3人中1人答对
		assertEquals(Arrays.asList("33.3%", "0%", "0%", "0%", "0%"), StatisticsTestKit.column(list, R.id.stu_username));

		shadowOf(list).performItemClick(0);
		Intent next = shadowOf(activity).getNextStartedActivity();
		assertEquals(Tongji.class.getName(), next.getComponent().getClassName());
		// List position 0 is sent as position 1 with subjectId 1, both one-based.
		assertEquals(1, next.getIntExtra("position", 0));
		assertEquals("1", next.getStringExtra("subjectId"));
		assertEquals("2", next.getStringExtra("papertype"));
		assertEquals(String.valueOf(exam.examId), next.getStringExtra("examId"));
	}
}
