/*
 * Checks the news list in MainActivity's info tab: the newest article shows the new mark, clicking
 * it opens InformationDetailActivity with its id as a string, and a result with code 2 and
 * commentNum updates that row's count. Paging is also checked: the first page holds 20 rows, a
 * failed load-more toasts and a retry still fetches the missing rows, and pull-down goes back to
 * one page of 20. showNews switches to the tab and returns its list.
 */
package com.melrotro.microclassroom.activity;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.JsonObject;
import com.melrotro.microclassroom.AppTestSupport;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

// 资讯列表
@RunWith(RobolectricTestRunner.class)
public class InformationFragmentTest {

	private static ListView showNews(MainActivity main) {
		main.findViewById(R.id.info).performClick();
		Screens.shownPage(main);
		return (ListView) main.findViewById(R.id.information_list);
	}

	@Test
	public void newsOpensArticleAndTakesBackCommentCount() {
		AppTestSupport.freshServer();
		MainActivity main = Screens.startMain(2);
		final ListView list = showNews(main);
		AppTestSupport.waitFor(() -> Screens.rows(list) > 0);
		// 最新的一条在最前，带“新”标记
		View row = list.getAdapter().getView(1, null, list);
		assertEquals("新学期课程上线通知", ((TextView) row.findViewById(R.id.information_title)).getText().toString());
		assertEquals(View.VISIBLE, row.findViewById(R.id.information_new).getVisibility());

		list.performItemClick(null, 1, 0);
		Intent open = shadowOf(main).getNextStartedActivity();
		assertEquals(InformationDetailActivity.class.getName(), open.getComponent().getClassName());
		assertEquals("1", open.getStringExtra("id"));
		// Feeds back the result the detail screen gives on leaving, code 2 with the count.
		shadowOf(main).receiveResult(open, 2, new Intent().putExtra("commentNum", 42));
		row = list.getAdapter().getView(1, null, list);
		assertEquals("42" + main.getString(R.string.my_comment_person),
				((TextView) row.findViewById(R.id.information_num)).getText().toString());
	}

	@Test
	public void newsPagesThroughEveryRow() {
		// Adds 25 rows so the list needs more than one page; they are removed in finally because
		// this test does not reseed the server.
		List<JsonObject> added = Screens.addRows("news", "Title", 25);
		try {
			MainActivity main = Screens.startMain(2);
			final ListView list = showNews(main);
			AppTestSupport.waitFor(() -> Screens.rows(list) == 20);
			// total counts every stored row, seeded and added, which the load-more must reach.
			final int total = AppTestSupport.server().store().rows("news").size();
			// 网络错误后再加载，取的仍是没取到的那一页
			AppTestSupport.pointAppAtNoServer();
			Screens.loadMore(list);
			AppTestSupport.waitFor(() -> main.getString(R.string.load_fail).equals(ShadowToast.getTextOfLatestToast()));
			AppTestSupport.pointAppAtServer();
			Screens.loadMore(list);
			AppTestSupport.waitFor(() -> Screens.rows(list) == total);
			Screens.pullDown(list);
			// Pull-down reloads from the start, leaving only the first 20 rows.
			AppTestSupport.waitFor(() -> Screens.rows(list) == 20);
		} finally {
			AppTestSupport.server().store().rows("news").removeAll(added);
		}
	}
}
