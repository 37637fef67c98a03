/*
 * Checks the ranking screen for an exam and for a practice paper. screen puts paperId, a title and
 * a bundle holding isPractice and the exam id into the launch intent. open runs setup and waits
 * until the adapter has more than two rows. The exam case checks names, nicknames, ranks, scores
 * and the red colour of the logged-in user's row. The second case leaves while the reply is held,
 * and the practice case seeds 25 results and pages from 20 to 25.
 */
package com.melrotro.microclassroom.activity;

import static org.junit.Assert.assertEquals;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.melrotro.microclassroom.AppTestSupport;

import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

// 排行榜
@RunWith(RobolectricTestRunner.class)
public class RakingListActivityTest {

	private static ActivityController<RakingListActivity> screen(int paperId, boolean isPractice, int examId) {
		Bundle bundle = new Bundle();
		bundle.putBoolean("isPractice", isPractice);
		// The exam id travels in the bundle under "value"; the practice case passes 0.
		bundle.putInt("value", examId);
		Intent intent = new Intent().putExtra("paperId", paperId).putExtra("title", "排行").putExtra("bundle", bundle);
		return Robolectric.buildActivity(RakingListActivity.class, intent);
	}

	private static ListView open(int paperId, boolean isPractice, int examId) {
		RakingListActivity activity = screen(paperId, isPractice, examId).setup().get();
		final ListView list = (ListView) activity.findViewById(R.id.lv_ranking);
		// Waiting for more than two adapter rows lets data arrive before columns are read.
		AppTestSupport.waitFor(() -> list.getAdapter().getCount() > 2);
		return list;
	}

	@Test
	public void examRankingMarksMyOwnRow() {
		StatisticsTestKit exam = new StatisticsTestKit();
		// Only user d gets a nickname, so the nickname column shows 小丁 for d and falls back to the
		// name for the others.
		AppTestSupport.server().store().user(exam.d).addProperty("NickName", "小丁");
		AppTestSupport.logIn(exam.a);
		ListView list = open(1, false, exam.examId);
		assertEquals(Arrays.asList("丁" + exam.cls, "甲" + exam.cls, "戊" + exam.cls), StatisticsTestKit.column(list, R.id.tv_raking_name));
		assertEquals(Arrays.asList("小丁", "甲" + exam.cls, "戊" + exam.cls), StatisticsTestKit.column(list, R.id.tv_raking_nickname));
		// Order by score: d with 90, a with 80, then the third user with 20.
		assertEquals(Arrays.asList("第1名", "第2名", "第3名"), StatisticsTestKit.column(list, R.id.tv_raking));
		assertEquals(Arrays.asList("90分", "80分", "20分"), StatisticsTestKit.column(list, R.id.tv_total_score));
		List<View> rows = StatisticsTestKit.rows(list, R.id.tv_raking_name);
		// Logged in as a, so only row 1, a at second place, has red name and rank text; d's row
		// stays black.
		assertEquals(Color.BLACK, ((TextView) rows.get(0).findViewById(R.id.tv_raking_name)).getCurrentTextColor());
		assertEquals(Color.RED, ((TextView) rows.get(1).findViewById(R.id.tv_raking_name)).getCurrentTextColor());
		assertEquals(Color.RED, ((TextView) rows.get(1).findViewById(R.id.tv_raking)).getCurrentTextColor());
	}

	// 载入途中离开再回来，排行照样显示
	@Test
	public void rankingLoadedWhileAwayIsShown() {
		StatisticsTestKit exam = new StatisticsTestKit();
		AppTestSupport.logIn(exam.a);
		ActivityController<RakingListActivity> screen = screen(1, false, exam.examId);
		// setup, pause and stop all run while the server holds its reply, so the ranking arrives
		// after the screen has stopped.
		AppTestSupport.whileServerWaits(() -> screen.setup().pause().stop());
		screen.restart().resume();
		ListView list = (ListView) screen.get().findViewById(R.id.lv_ranking);
		AppTestSupport.waitFor(() -> StatisticsTestKit.column(list, R.id.tv_raking_name).size() == 3);
	}

	@Test
	public void practiceRankingLoadsTwentyRowsPerPage() {
		int paperId = StatisticsTestKit.unique();
		for (int i = 0; i < 25; i++) {
			// paperId * 30 + i gives 25 users per paper, with scores from 100 down to 76.
			StatisticsTestKit.take(0, paperId, paperId * 30 + i, 100 - i, 1, 60, "[]");
		}
		AppTestSupport.logIn(1);
		final ListView list = open(paperId, true, 0);
		// At first only the first page of 20 is shown.
		assertEquals(20, StatisticsTestKit.column(list, R.id.tv_raking).size());
		// 点底部的“加载更多”：断网时失败，联网再点补上这一页
		ExamTestKit.retryFailedPage(list, 25);
		List<String> scores = StatisticsTestKit.column(list, R.id.tv_total_score);
		assertEquals(25, scores.size());
		// Row 20 is the 21st result, i = 20, so its score is 100 - 20 = 80; row 24 holds rank 25.
		assertEquals("80分", scores.get(20));
		assertEquals("第25名", StatisticsTestKit.column(list, R.id.tv_raking).get(24));
	}
}
