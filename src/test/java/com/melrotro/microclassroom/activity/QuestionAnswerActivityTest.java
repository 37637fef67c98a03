/*
 * Covers the questions of one resource: listing, asking by text, picture or voice, and playing a
 * voice question. It also covers paging under network failure, deleting, opening replies and
 * reloading after a post. open builds the screen through PostingKit.questions and keeps the
 * activity and its lv_common_info list in fields, so helpers read whatever screen was opened last.
 * Rows come from the adapter, which ends with a load-more footer; new questions appear at row 0
 * and the oldest at count minus 2.
 */
package com.melrotro.microclassroom.activity;

import static com.melrotro.microclassroom.AppTestSupport.waitFor;
import static com.melrotro.microclassroom.activity.PostingKit.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.media.MediaPlayer;
import android.os.Looper;
import android.os.SystemClock;
import android.view.View;
import android.widget.AbsListView;
import android.widget.ListView;

import com.melrotro.microclassroom.AppTestSupport;
import com.melrotro.microclassroom.bean.Question;
import com.melrotro.microclassroom.util.ConstantUtil;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import stubserver.Store;

// 资源的问答；谁能删问题
@RunWith(RobolectricTestRunner.class)
public class QuestionAnswerActivityTest {

	private QuestionAnswerActivity activity;
	private ListView list;

	private void open(int userId, int resId) {
		activity = questions(userId, resId);
		list = (ListView) activity.findViewById(R.id.lv_common_info);
	}

	/** 资源上最早的(种子)问题在最后一行 */
	private View oldest() {
		// count - 2 skips the footer at count - 1; two questions plus the footer give count 3 and
		// row 1.
		return row(list, list.getAdapter().getCount() - 2);
	}

	private String stored(int resId, String key) {
		// Reads the first note stored for the resource.
		return Store.str(where("notes", "ResId", resId).get(0), key);
	}

	@Test
	public void listsTheResourcesQuestions() {
		open(2, 1);
		assertEquals("请问第一课的示例代码在哪里可以下载？", text(oldest(), R.id.tv_content));
		// answer_num is formatted with 2, the answer count expected on the oldest question of
		// resource 1.
		assertEquals(activity.getString(R.string.answer_num, 2), text(oldest(), R.id.tv_num));
	}

	@Test
	public void asksATextQuestionWithAPicture() throws Exception {
		int res = freshId();
		open(2, res);
		pickPictures(activity, R.id.question_upload_image, 1);
		waitFor(() -> activity.findViewById(R.id.show_question_images).getVisibility() == View.VISIBLE);
		type(activity, R.id.et_send_info, "带图的问题啊");
		activity.findViewById(R.id.btn_send_info).performClick();
		// One data row, because the fresh resource had no questions before.
		waitForRows(list, 1);
		assertEquals("带图的问题啊", text(row(list, 0), R.id.tv_content));
		assertTrue(stored(res, "Uploadpic").endsWith(".jpg"));
	}

	@Test
	public void leavingWithPicturesPickedFreesThePictureCount() throws Exception {
		open(2, freshId());
		pickPictures(activity, R.id.question_upload_image, 2);
		// The picked pictures are counted asynchronously, so the test waits for both before
		// leaving.
		waitFor(() -> NewSpeakingActivity.imageCount == 2);
		// onDestroy must give the shared count back to 0, or the next screen would start with two
		// pictures counted.
		activity.onDestroy();
		assertEquals(0, NewSpeakingActivity.imageCount);
	}

	@Test
	public void asksByVoiceAndSlidingUpCancels() throws Exception {
		int res = freshId();
		open(3, res);
		// Released at y=20, above the press point at 100.
		record(activity, 20);
		// 上滑取消的录音不上传：再问一个文字问题，等列表刷新
		activity.findViewById(R.id.iv_back_text).performClick();
		type(activity, R.id.et_send_info, "先问个文字问题");
		activity.findViewById(R.id.btn_send_info).performClick();
		waitForRows(list, 1);
		assertEquals(1, where("notes", "ResId", res).size());
		// Released at the press height, so this recording is sent and becomes the newest row.
		record(activity, 100);
		waitForRows(list, 2);
		assertTrue(Store.str(where("notes", "ResId", res).get(1), "PhoneVideo").endsWith(".3gp"));
		assertEquals(View.VISIBLE, row(list, 0).findViewById(R.id.iv_video_play).getVisibility());
	}

	@Test
	public void playsAVoiceQuestionAndStopsOnSecondTap() {
		// The oldest question of resource 3 is expected to carry voice_note3.3gp.
		open(2, 3);
		List<MediaPlayer> players = new ArrayList<MediaPlayer>();
		ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(player));
		DataSource voice = DataSource.toDataSource(ConstantUtil.VIDEO_URL + "voice_note3.3gp");
		// 远程音频要准备2秒：点击不等它(界面线程不阻塞)，准备好后才播放
		ShadowMediaPlayer.addMediaInfo(voice, new ShadowMediaPlayer.MediaInfo(3000, 2000));
		View play = oldest().findViewById(R.id.iv_video_play);
		long before = SystemClock.uptimeMillis();
		play.performClick();
		assertEquals(before, SystemClock.uptimeMillis());
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
		assertEquals(voice, shadowOf(players.get(0)).getDataSource());
		assertTrue(players.get(0).isPlaying());
		// A second tap pauses the same player without creating another.
		play.performClick();
		assertFalse(players.get(0).isPlaying());
		assertEquals(1, players.size());
		// 再点换新播放器，旧的释放；离开界面时新的也释放
		play.performClick();
		assertEquals(ShadowMediaPlayer.State.END, shadowOf(players.get(0)).getState());
		activity.onPause();
		assertEquals(ShadowMediaPlayer.State.END, shadowOf(players.get(1)).getState());
	}

	@Test
	public void networkErrorsLeaveNoSpinnerAndSkipNoPage() throws Exception {
		int res = freshId();
		for (int i = 0; i < 21; i++) {
			// 21 notes from user 3 fill the first page and one row of the second, so the second
			// page request can fail and then be retried.
			note(res, 3, "旧" + i, "");
		}
		open(2, res);
		failPhotoAndPageThenLoad(activity, list);
	}

	@Test
	public void deletesOnlyOwnQuestionUnlessDeleteKnowledge() {
		int res = freshId();
		// Row 0 is user 3's newer note and row 1 is user 2's.
		note(res, 2, "他问", "");
		int id = note(res, 3, "删问", "");
		open(1, res);
		// User 1 is shown the bin on a question by user 2.
		assertEquals(View.VISIBLE, row(list, 1).findViewById(R.id.iv_rubbish).getVisibility());
		open(3, res);
		// User 3 is not shown the bin on another user's question, but deletes their own from row
		// 0.
		assertEquals(View.GONE, row(list, 1).findViewById(R.id.iv_rubbish).getVisibility());
		row(list, 0).findViewById(R.id.iv_rubbish).performClick();
		confirm();
		// One data row remains, and byId returns null once the note is gone.
		waitForRows(list, 1);
		assertNull(byId("notes", id));
		assertEquals(activity.getString(R.string.del_success), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void opensAQuestionForReplies() {
		open(2, 1);
		int last = list.getAdapter().getCount() - 2;
		// The oldest row's position is passed both as position and as id.
		list.performItemClick(oldest(), last, last);
		Intent started = shadowOf(activity).getNextStartedActivity();
		assertEquals(AnswerListActivity.class.getName(), started.getComponent().getClassName());
		assertEquals("1", ((Question) started.getParcelableExtra("question")).getId());
		// The default of true makes this fail unless the extra is set to false.
		assertFalse(started.getBooleanExtra("onlyRead", true));
	}

	@Test
	public void reloadAfterPostingStartsAtTheFirstPage() throws Exception {
		int res = freshId();
		for (int i = 0; i < 21; i++) {
			note(res, 3, "旧" + i, "");
		}
		open(2, res);
		// Posting after paging to 21 rows must reload from page one: 22 notes on the server but
		// only 20 rows shown, newest first.
		postAfterPaging(activity, list, "翻页后的问题");
		waitFor(() -> where("notes", "ResId", res).size() == 22);
		waitForRows(list, 20);
		assertEquals("翻页后的问题", text(row(list, 0), R.id.tv_content));
		// 语音提问后也从第一页重载
		activity.onScroll(list, 0, 21, 21);
		activity.onScrollStateChanged(list, AbsListView.OnScrollListener.SCROLL_STATE_IDLE);
		waitForRows(list, 22);
		record(activity, 100);
		waitFor(() -> where("notes", "ResId", res).size() == 23);
		waitForRows(list, 20);
		assertEquals(View.VISIBLE, row(list, 0).findViewById(R.id.iv_video_play).getVisibility());
	}
}
