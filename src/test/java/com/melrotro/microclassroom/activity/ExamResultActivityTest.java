/*
 * Opens the result page with the extras the exam screen would pass and checks its text, its
 * pass/fail background, and the Intents its two buttons start.
 */
package com.melrotro.microclassroom.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Bundle;

import com.melrotro.microclassroom.AppTestSupport;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

// 考试结果页，查看答案与排行榜
@RunWith(RobolectricTestRunner.class)
public class ExamResultActivityTest {

	@Test
	public void resultShowsScoreAndLeadsToAnswersAndRanking() {
		// A fresh server makes paper 1 and user 3 hold their seeded data.
		AppTestSupport.freshServer();
		AppTestSupport.logIn(3);
		Bundle bundle = ExamTestKit.exam(1, "第一次单元测验");
		Intent intent = new Intent().putExtra("paperId", 1).putExtra("title", "第一次单元测验").putExtra("score", 35)
				.putExtra("seconds", 1500).putExtra("isOver", 0).putExtra("bundle", bundle);
		ExamResultActivity activity = Robolectric.buildActivity(ExamResultActivity.class, intent).setup().get();
		assertEquals("第一次单元测验|35|姓名：|张华|昵称：|zhanghua|用时：|25:00|查看答案|排行榜|",
				ExamTestKit.texts(activity.findViewById(android.R.id.content)));
		// A score of 35 gets the failing background.
		assertEquals(R.drawable.unpass_bg,
				shadowOf(activity.findViewById(R.id.ll_exam_result_bg).getBackground()).getCreatedFromResId());

		activity.findViewById(R.id.tv_search_answer).performClick();
		Intent review = shadowOf(activity).getNextStartedActivity();
		assertEquals(ExaminingActivity.class.getName(), review.getComponent().getClassName());
		// Viewing answers reopens ExaminingActivity in search-answer mode, naming the answer
		// method in the bundle.
		assertTrue(review.getBundleExtra("bundle").getBoolean("isSearchAnswer"));
		assertEquals("getAnswerBypaperUser", review.getBundleExtra("bundle").getString("methdoNameAnswer"));

		activity.findViewById(R.id.tv_raking_list).performClick();
		Intent ranking = shadowOf(activity).getNextStartedActivity();
		assertEquals(RakingListActivity.class.getName(), ranking.getComponent().getClassName());
		assertEquals(1, ranking.getIntExtra("paperId", 0));
		assertEquals("第一次单元测验", ranking.getStringExtra("title"));
		// The ranking's "value" is the exam id taken from the bundle, 1 here.
		assertEquals(1, ranking.getBundleExtra("bundle").getInt("value"));
	}
}
