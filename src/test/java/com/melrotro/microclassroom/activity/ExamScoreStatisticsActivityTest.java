/*
 * Tests the pass-rate pie and the score table for one fixture exam in which three class students
 * took it. The open and pieText helpers are shared with the absence-screen test: open logs in the
 * teacher and starts a screen with the exam extras, and pieText reads the pie's drawn text. The
 * table test checks row order, columns and the colour for passing and failing scores.
 */
package com.melrotro.microclassroom.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Canvas;
import android.widget.ListView;
import android.widget.TextView;

import com.melrotro.microclassroom.AppTestSupport;
import com.melrotro.microclassroom.customview.PieView;

import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

// 及格率饼图、成绩表
@RunWith(RobolectricTestRunner.class)
public class ExamScoreStatisticsActivityTest {

	private final StatisticsTestKit exam = new StatisticsTestKit();

	/**
	 * Generic in the screen class so both statistics screens reuse it.
	 */
	static <T extends Activity> T open(Class<T> screen, StatisticsTestKit exam) {
		AppTestSupport.logIn(exam.teacher);
		Intent intent = new Intent().putExtra("examId", exam.examId).putExtra("examName", exam.name);
		return Robolectric.buildActivity(screen, intent).setup().get();
	}

	/** 饼图画出的文字（标题、总人数、两行图例）。 */
	static String pieText(final Activity activity) {
		// The pie is added to the container once data arrives, so the test waits until a PieView
		// can be found there.
		AppTestSupport.waitFor(() -> StatisticsTestKit.find(activity.findViewById(R.id.common_container), PieView.class) != null);
		PieView pie = StatisticsTestKit.find(activity.findViewById(R.id.common_container), PieView.class);
		Canvas canvas = new Canvas();
		// The view is given a fixed 600x800 size so drawing runs with a real area.
		pie.layout(0, 0, 600, 800);
		// Robolectric's shadow canvas records each drawText call; they are joined one per line for
		// contains checks.
		pie.draw(canvas);
		StringBuilder text = new StringBuilder();
		for (int i = 0; i < shadowOf(canvas).getTextHistoryCount(); i++) {
			text.append(shadowOf(canvas).getDrawnTextEvent(i).text).append('\n');
		}
		return text.toString();
	}

	@Test
	public void passPieSplitsTakersByPassMark() {
		ExamScoreStatisticsActivity activity = open(ExamScoreStatisticsActivity.class, exam);
		String pie = pieText(activity);
		assertTrue(pie, pie.contains(exam.name) && pie.contains("总人数：3人"));
		// 不及格的百分比取整，及格取其补数：1/3 → 33%，2/3 → 67%
		assertTrue(pie, pie.contains("及格：2人  67%") && pie.contains("不及格：1人  33%"));
	}

	@Test
	public void scoreTableListsTakersWithFailInRed() {
		ExamScoreStatisticsActivity activity = open(ExamScoreStatisticsActivity.class, exam);
		activity.findViewById(R.id.exam_score_tap2).performClick();
		// Three takers, ordered by score from highest to lowest, after a heading row.
		ListView list = StatisticsTestKit.table(activity, 3);
		assertEquals(Arrays.asList(activity.getString(R.string.stu_name), "丁" + exam.cls, "甲" + exam.cls, "戊" + exam.cls),
				StatisticsTestKit.column(list, R.id.student_name));
		assertEquals(Arrays.asList(activity.getString(R.string.stu_username), StatisticsTestKit.account(exam.d),
				StatisticsTestKit.account(exam.a), StatisticsTestKit.account(exam.e)),
				StatisticsTestKit.column(list, R.id.student_username));
		assertEquals(Arrays.asList(activity.getString(R.string.stu_score), "90", "80", "20"),
				StatisticsTestKit.column(list, R.id.student_score));
		// Row 1 holds the passing score 90 in black; row 3 holds the failing 20 in red.
		int black = activity.getResources().getColor(R.color.shallow_balck);
		int red = activity.getResources().getColor(R.color.red);
		TextView pass = (TextView) StatisticsTestKit.rows(list, R.id.student_score).get(1).findViewById(R.id.student_score);
		TextView fail = (TextView) StatisticsTestKit.rows(list, R.id.student_score).get(3).findViewById(R.id.student_score);
		assertEquals(black, pass.getCurrentTextColor());
		assertEquals(red, fail.getCurrentTextColor());
	}
}
