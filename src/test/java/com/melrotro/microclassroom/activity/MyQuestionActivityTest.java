/*
 * Covers the my-questions list and the question detail screen, using notes and replies that
 * PostingKit writes to the stub store. open logs in as user 3, builds the list screen and keeps
 * the activity and list in fields for the test. detail builds the detail screen from extras shaped
 * like those the list sends. scrollToFooter calls the scroll callbacks directly and reports a
 * position as the last row, which asks for the next page. The paging tests make a load fail, try
 * again, and leave and return during a load, then check that no page is lost or skipped.
 */
package com.melrotro.microclassroom.activity;

import static com.melrotro.microclassroom.AppTestSupport.waitFor;
import static com.melrotro.microclassroom.activity.PostingKit.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.AbsListView;
import android.widget.LinearLayout;
import android.widget.ListView;

import com.melrotro.microclassroom.AppTestSupport;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

// 我的提问及其回答
@RunWith(RobolectricTestRunner.class)
public class MyQuestionActivityTest {

	/**
	 * Set by open; null in any test that never calls it.
	 */
	private MyQuestionActivity activity;
	private ListView list;

	private ActivityController<MyQuestionActivity> open() {
		AppTestSupport.logIn(3);
		ActivityController<MyQuestionActivity> controller = Robolectric.buildActivity(MyQuestionActivity.class).setup();
		activity = controller.get();
		list = (ListView) activity.findViewById(R.id.my_question_list);
		waitLoaded(list);
		return controller;
	}

	/**
	 * The images extra always names two pictures, whatever note the id points to, and
	 * showsAnswersWithTheirPicturesOnEveryPage expects both to be shown.
	 */
	private ActivityController<MyQuestionDetailActivity> detail(int id, String number) {
		return Robolectric.buildActivity(MyQuestionDetailActivity.class, new Intent()
				.putExtra("questionID", String.valueOf(id)).putExtra("content", "多答问").putExtra("time", "")
				.putExtra("number", number).putExtra("images", "qa_note1a.png;qa_note1b.png")).setup();
	}

	private static void scrollToFooter(AbsListView.OnScrollListener screen, ListView list, int position) {
		// The first visible item is 0 and both counts are position + 1, so the given position is
		// reported as the last row and as on screen.
		screen.onScroll(list, 0, position + 1, position + 1);
		screen.onScrollStateChanged(list, AbsListView.OnScrollListener.SCROLL_STATE_IDLE);
	}

	@Test
	public void listsMyQuestionsAndOpensOne() {
		// With 1 as the first argument to note, the row shows a course name. deletesMyQuestion
		// passes 0, and there the where label is gone. The one reply makes the answer count 1.
		int id = note(1, 3, "我新问", "qa_note1a.png");
		reply(id, 1, "师答", "");
		open();
		View row = row(list, 0);
		assertEquals("我新问", text(row, R.id.my_question_content));
		assertEquals("1" + activity.getString(R.string.my_question_answer), text(row, R.id.my_question_peosonno));
		assertEquals(activity.getString(R.string.my_comment_where) + "Java程序设计", text(row, R.id.my_question_where));
		// The started intent carries the number and images from the row, the same keys that detail
		// sets by hand.
		list.performItemClick(row, 0, 0);
		Intent started = shadowOf(activity).getNextStartedActivity();
		assertEquals(MyQuestionDetailActivity.class.getName(), started.getComponent().getClassName());
		assertEquals(String.valueOf(id), started.getStringExtra("questionID"));
		assertEquals("1", started.getStringExtra("number"));
		assertEquals("qa_note1a.png", started.getStringExtra("images"));
	}

	@Test
	public void deletesMyQuestion() {
		int id = note(0, 3, "弃问", "");
		open();
		// The row count is read before deleting, so the wait can expect exactly one fewer.
		int rows = list.getAdapter().getCount();
		assertEquals(View.GONE, row(list, 0).findViewById(R.id.my_question_where).getVisibility());
		row(list, 0).findViewById(R.id.my_question_del).performClick();
		confirm();
		waitFor(() -> list.getAdapter().getCount() == rows - 1);
		// byId returns null, so the note was removed on the server and not only from the list.
		assertNull(byId("notes", id));
	}

	@Test
	public void showsAnswersWithTheirPicturesOnEveryPage() {
		int id = note(1, 3, "多答问", "qa_note1a.png;qa_note1b.png");
		// Eleven answers, and i % 10 == 0 gives pictures to answers 0 and 10. The first load holds
		// answers 0 to 9, so each of the two pages has one picture.
		for (int i = 0; i < 11; i++) {
			reply(id, 1, "答" + i, i % 10 == 0 ? "qa_reply1.png" : "");
		}
		AppTestSupport.logIn(3);
		ActivityController<MyQuestionDetailActivity> controller = detail(id, "11");
		MyQuestionDetailActivity detail = controller.get();
		ListView answers = (ListView) detail.findViewById(R.id.my_question_detail_list);
		waitFor(() -> answers.getAdapter() != null);
		// One picture view for each of the two names in the images extra.
		assertEquals(2, ((LinearLayout) detail.findViewById(R.id.show_myquestion_images)).getChildCount());
		// 12 items: row 0 comes before the answers, rows 1 to 10 hold answers 0 to 9, and one more
		// item follows. The second page adds answer 10 at row 11, bringing the count to 13.
		assertEquals(12, answers.getAdapter().getCount());
		assertEquals(1, ((LinearLayout) row(answers, 1).findViewById(R.id.show_myquestion_detail)).getChildCount());
		// 第二页先因断网失败，再次滚动时加载中离开界面(看大图)又回来：该页不丢也不跳过
		AppTestSupport.pointAppAtNoServer();
		// Position 11 is the last row of the first load, so this scroll asks for the second page.
		scrollToFooter(detail, answers, 11);
		waitLoaded(answers);
		AppTestSupport.pointAppAtServer();
		scrollToFooter(detail, answers, 11);
		// The app leaves and returns while the retried page loads, and that page must be neither
		// dropped nor loaded twice, so the count ends at exactly 13.
		controller.pause().stop().restart().resume();
		waitFor(() -> answers.getAdapter().getCount() == 13);
		View last = row(answers, 11);
		assertEquals("答10", text(last, R.id.my_question_detail_item_content));
		assertEquals(1, ((LinearLayout) last.findViewById(R.id.show_myquestion_detail)).getChildCount());
	}

	@Test
	public void scrollingAnswersThatNeverLoadedDoesNotCrash() {
		// With no server, the first load of answers fails. The footer scroll then runs on a list
		// that never got its answers, and the test passes if nothing throws.
		int id = note(0, 3, "断网问", "");
		AppTestSupport.logIn(3);
		AppTestSupport.pointAppAtNoServer();
		MyQuestionDetailActivity detail = detail(id, "0").get();
		waitFor(() -> detail.getString(R.string.load_fail).equals(ShadowToast.getTextOfLatestToast()));
		scrollToFooter(detail, (ListView) detail.findViewById(R.id.my_question_detail_list), 1);
	}

	@Test
	public void nextPageAfterDeletingFailingOrLeavingSkipsNoQuestion() {
		// The list shows the newest questions first, so the first page of 20 runs from the newest
		// down to the second oldest. Deleting the top row leaves 19 rows, and the next page must
		// be counted from what remains, so the oldest question ends up at row 19.
		for (int i = 0; i < 21; i++) {
			note(0, 3, "页问" + i, "");
		}
		ActivityController<MyQuestionActivity> controller = open();
		row(list, 0).findViewById(R.id.my_question_del).performClick();
		confirm();
		waitForRows(list, 19);
		// The next page first fails with no server, then is asked for again, and the app leaves
		// and returns while it loads. Only then is row 19 checked.
		AppTestSupport.pointAppAtNoServer();
		scrollToFooter(activity, list, 19);
		waitLoaded(list);
		AppTestSupport.pointAppAtServer();
		scrollToFooter(activity, list, 19);
		controller.pause().stop().restart().resume();
		waitLoaded(list);
		assertEquals("页问0", text(row(list, 19), R.id.my_question_content));
	}
}
