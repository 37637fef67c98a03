/*
 * Checks the course-resource download picker: each row's check icon tells whether it is chosen,
 * unchosen, already downloaded or disabled, and the tests cover select-all, the Wi-Fi rule on the
 * download button and the link to the downloads page. Static CourseTestSupport helpers supply
 * course 1 and control the download queue, the Wi-Fi state and dialog and start lookups. The tall
 * screen qualifier gives the list room for more rows, since getChildCount and row lookups see only
 * rows built as child views.
 */
package com.melrotro.microclassroom.activity;

import static com.melrotro.microclassroom.activity.CourseTestSupport.*;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.AbsListView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.melrotro.microclassroom.AppTestSupport;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

// 选择课程资源下载（各行状态、全选、Wi-Fi规则）、进入我的下载
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h1500dp")
public class DownLoadListActivityTest {

	/**
	 * Builds the screen without waiting, for tests that must act before the first page arrives or
	 * after it fails.
	 */
	private static ActivityController<DownLoadListActivity> start() {
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), DownLoadListActivity.class);
		intent.putExtra("course", course(1));
		return Robolectric.buildActivity(DownLoadListActivity.class, intent).setup();
	}

	private static DownLoadListActivity open() {
		DownLoadListActivity activity = start().get();
		// A child count above one is taken as the first page having arrived.
		AppTestSupport.waitFor(() -> list(activity, R.id.download_list).getChildCount() > 1);
		return activity;
	}

	private static int icon(AbsListView list, String name) {
		ImageView check = (ImageView) row(list, name).findViewById(R.id.item_download_check);
		// Reads the drawable resource the check image was created from, so the row state can be
		// compared with R.drawable ids.
		return shadowOf(check.getDrawable()).getCreatedFromResId();
	}

	@Test
	public void chosenResourcesDownloadByWifiRule() throws Exception {
		AppTestSupport.logIn(2);
		// The queue is cleared, then one resource is queued and finished, so the list opens with
		// one resource already downloaded.
		clearDownloads();
		queue(1, null);
		waitDownloaded(1);
		DownLoadListActivity activity = open();
		AbsListView list = list(activity, R.id.download_list);
		assertEquals(R.drawable.download_choose, icon(list, "第一课 Java简介"));
		// Resources the user may not download show the disabled icon and cannot be chosen.
		for (String off : new String[] { "第三课 流程控制（动画）", "第四课 异常处理（未发布）", "教学参考答案（仅教师）" }) {
			assertEquals(off, R.drawable.download_disabled, icon(list, off));
		}
		activity.findViewById(R.id.download_all).performClick();
		// With nothing chosen, download only shows a tip.
		assertEquals(activity.getString(R.string.download_tip), ShadowToast.getTextOfLatestToast());
		activity.findViewById(R.id.download_all_choose).performClick();
		// Select-all leaves the already-downloaded row with its downloaded icon instead of marking
		// it chosen.
		assertEquals(R.drawable.downloaded_icon, icon(list, "类与对象示意图"));
		click(list, "第二课 变量与类型（视频）");
		assertEquals(R.drawable.download_unchoose, icon(list, "第二课 变量与类型（视频）"));
		activity.findViewById(R.id.download_all).performClick();
		// Without Wi-Fi the download is refused with a dialog, and the queue still holds only the
		// earlier download.
		assertEquals(activity.getString(R.string.not_wifi_not_download_toast_message), dialogMessage());
		assertEquals(1, downloads().getDownloadInfoListCount());

		wifi(true);
		activity.findViewById(R.id.download_all).performClick();
		// With Wi-Fi on, download moves on to MicroCourseActivity, and the queue grows to two.
		assertEquals(MicroCourseActivity.class.getName(), started(activity));
		waitDownloaded(2);
		assertEquals(2, downloads().getDownloadInfoListCount());
		activity.findViewById(R.id.download_relayout).performClick();
		assertEquals(MicroCourseActivity.class.getName(), started(activity));
	}

	@Test
	public void returningFromMyDownloadsStartsTheSelectionOver() {
		AppTestSupport.logIn(2);
		clearDownloads();
		ActivityController<DownLoadListActivity> screen = start();
		DownLoadListActivity activity = screen.get();
		AppTestSupport.waitFor(() -> list(activity, R.id.download_list).getChildCount() > 1);
		activity.findViewById(R.id.download_all_choose).performClick();
		activity.findViewById(R.id.download_relayout).performClick();
		// Leaving for the downloads page and returning must reset the selection: rows unchosen,
		// the button label back to select-all, and download again only a tip.
		screen.pause().stop().restart().start().resume();
		AbsListView list = list(activity, R.id.download_list);
		AppTestSupport.waitFor(() -> list.getChildCount() > 1);
		assertEquals(R.drawable.download_unchoose, icon(list, "类与对象示意图"));
		assertEquals(activity.getString(R.string.all_choose), ((Button) activity.findViewById(R.id.download_all_choose)).getText());
		// The toast history is cleared so the tip checked below must be a new one.
		ShadowToast.reset();
		activity.findViewById(R.id.download_all).performClick();
		assertEquals(activity.getString(R.string.download_tip), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void failedFirstPageIsFetchedOnTheNextScroll() {
		AppTestSupport.logIn(2);
		AppTestSupport.pointAppAtNoServer();
		DownLoadListActivity activity = start().get();
		TextView footer = (TextView) activity.findViewById(R.id.tv_load_more);
		// With no server, the first page fails and the footer falls back to the load-more text.
		AppTestSupport.waitFor(() -> footer.getText().toString().equals(activity.getString(R.string.load_more_data)));
		AppTestSupport.pointAppAtServer();
		AbsListView list = list(activity, R.id.download_list);
		// Calling the scroll callback directly with IDLE stands in for the user stopping at the
		// end of the list; the failed first page, not a later one, must then load.
		activity.onScrollStateChanged(list, AbsListView.OnScrollListener.SCROLL_STATE_IDLE);
		AppTestSupport.waitFor(() -> list.getChildCount() > 1);
		row(list, "第一课 Java简介");
	}
}
