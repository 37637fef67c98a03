/*
 * Opens the per-question result screen for question 1 of a fresh fixture exam. It checks each
 * taker's name, score and verdict, and the verdict colour on new and reused row views.
 */
package com.melrotro.microclassroom.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.melrotro.microclassroom.AppTestSupport;

import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

// 一道题各人的作答结果
@RunWith(RobolectricTestRunner.class)
public class TongjiTest {

	@Test
	public void eachTakerShowsRightWrongOrNotDone() {
		StatisticsTestKit exam = new StatisticsTestKit();
		AppTestSupport.logIn(1);
		// Every extra except position is passed as a string.
		Intent intent = new Intent().putExtra("position", 1).putExtra("subjectId", "1").putExtra("papertype", "2")
				.putExtra("examId", String.valueOf(exam.examId));
		Tongji activity = Robolectric.buildActivity(Tongji.class, intent).setup().get();
		final ListView list = (ListView) activity.findViewById(R.id.lv_exam_type);
		AppTestSupport.waitFor(() -> list.getAdapter().getCount() == 3);
		assertEquals("第1题", ((TextView) activity.findViewById(R.id.tihao)).getText().toString());
		// Only the three takers are listed, ordered by score 90, 80, 20; class students who never
		// took the exam do not appear.
		assertEquals(Arrays.asList("丁" + exam.cls, "甲" + exam.cls, "戊" + exam.cls), StatisticsTestKit.column(list, R.id.s_name));
		assertEquals(Arrays.asList("90", "80", "20"), StatisticsTestKit.column(list, R.id.s_fengshu));
		assertEquals(Arrays.asList("错误", "正确", "未做"), StatisticsTestKit.column(list, R.id.s_tongguo));
		// 错误、未做为红色；复用红色行显示“正确”时恢复布局的颜色
		int red = activity.getResources().getColor(R.color.red);
		TextView wrong = (TextView) list.getAdapter().getView(0, null, list).findViewById(R.id.s_tongguo);
		assertEquals(red, wrong.getCurrentTextColor());
		// The red "wrong" row is passed as convertView, so this checks that reuse restores the
		// layout colour instead of carrying the red over.
		TextView right = (TextView) list.getAdapter().getView(1, (View) wrong.getParent(), list).findViewById(R.id.s_tongguo);
		assertNotEquals(red, right.getCurrentTextColor());
		assertEquals(red, ((TextView) list.getAdapter().getView(2, null, list).findViewById(R.id.s_tongguo)).getCurrentTextColor());
	}
}
