/*
 * Static helpers shared by the question, answer and posting screen tests. They drive the real
 * activities under Robolectric and read back both their views and the stub server's tables. The
 * lists these screens use end with a load-more footer, so data rows are the adapter count minus
 * one. The footer's tv_load_more text shows whether a load is still running. Picture and voice
 * helpers click the real controls, pick the option in the latest dialog and answer the started
 * activity with receiveResult, so the activity's own result handling runs.
 */
package com.melrotro.microclassroom.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.media.MediaPlayer;
import android.os.Looper;
import android.os.SystemClock;
import android.text.Spanned;
import android.text.style.ImageSpan;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.JsonObject;
import com.melrotro.microclassroom.AppTestSupport;
import com.melrotro.microclassroom.bean.ResourceDownload;
import com.melrotro.microclassroom.util.CompressImageUtil;
import com.melrotro.microclassroom.util.ConstantUtil;
import com.melrotro.microclassroom.util.DialogUtil;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import stubserver.Store;

/** 问答、微空间等发帖界面的测试共用：行视图、输入、确认框、经DialogUtil选图或拍照、按住录音、桩服务器的行。 */
final class PostingKit {

	private PostingKit() {
	}

	/** 列表里该位置(含头部)的行 */
	static View row(ListView list, int position) {
		// Builds a fresh view from the adapter with no convertView, so it works even if the list
		// has not been laid out.
		return list.getAdapter().getView(position, null, list);
	}

	static String text(View root, int id) {
		return ((TextView) root.findViewById(id)).getText().toString();
	}

	/** 像用户那样点进输入框并输入 */
	static void type(Activity activity, int id, String text) {
		EditText edit = (EditText) activity.findViewById(id);
		// Focus is set before the text, so code that reads the current focus sees this field.
		shadowOf(activity).setCurrentFocus(edit);
		edit.setText(text);
	}

	static void confirm() {
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
	}

	/** 等列表底部不再显示"正在加载" */
	static void waitLoaded(ListView list) {
		// Compares against the loading_data text, read from the footer found inside the list by
		// tv_load_more.
		String loading = list.getContext().getString(R.string.loading_data);
		AppTestSupport.waitFor(() -> !loading.equals(text(list, R.id.tv_load_more)));
	}

	/** 等带底部的列表正好有rows行数据 */
	static void waitForRows(ListView list, int rows) {
		// The +1 is the footer, so 21 data rows means an adapter count of 22.
		AppTestSupport.waitFor(() -> list.getAdapter().getCount() == rows + 1);
	}

	/** 翻到第二页(共21行)后在输入栏发一条 */
	static void postAfterPaging(Activity activity, ListView list, String text) {
		AbsListView.OnScrollListener screen = (AbsListView.OnScrollListener) activity;
		// first 0, visible 21, total 21 tells the activity the bottom is in view; the idle state
		// change then requests the next page.
		screen.onScroll(list, 0, 21, 21);
		screen.onScrollStateChanged(list, AbsListView.OnScrollListener.SCROLL_STATE_IDLE);
		waitForRows(list, 21);
		type(activity, R.id.et_send_info, text);
		activity.findViewById(R.id.btn_send_info).performClick();
	}

	/** 断网时拍照上传和翻到第二页都失败：对话框关掉，底部回到"加载更多"；联网再滑，补上的正是那一页(共21行) */
	static void failPhotoAndPageThenLoad(Activity activity, ListView list) throws IOException {
		AbsListView.OnScrollListener screen = (AbsListView.OnScrollListener) activity;
		// Both the photo upload and the page request run while the server is unreachable.
		AppTestSupport.pointAppAtNoServer();
		takePhoto(activity, R.id.question_upload_image);
		// The dialog shown for the photo must close even though its upload failed.
		AppTestSupport.waitFor(() -> !ShadowDialog.getLatestDialog().isShowing());
		screen.onScroll(list, 0, 21, 21);
		screen.onScrollStateChanged(list, AbsListView.OnScrollListener.SCROLL_STATE_IDLE);
		// After the failed page the footer no longer reads as loading.
		waitLoaded(list);
		AppTestSupport.pointAppAtServer();
		// Only the idle event is sent again; the earlier onScroll already reported the bottom as
		// visible.
		screen.onScrollStateChanged(list, AbsListView.OnScrollListener.SCROLL_STATE_IDLE);
		waitForRows(list, 21);
	}

	/**
	 * 点play放远程音频clip(要准备2秒)：点击不阻塞界面线程，准备好后才播；再点两下换新播放器，旧的释放；
	 * pause(离开界面)后新的也释放。
	 */
	static void playsWithoutBlockingAndReleases(View play, String clip, Runnable pause) {
		List<MediaPlayer> players = new ArrayList<MediaPlayer>();
		// Collects every MediaPlayer created, so players.get(0) is the first tap's player and
		// get(1) the replacement.
		ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(player));
		// MediaInfo(3000, 2000) gives the clip a 3000 ms duration and a 2000 ms preparation delay.
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(ConstantUtil.VIDEO_URL + clip), new ShadowMediaPlayer.MediaInfo(3000, 2000));
		long before = SystemClock.uptimeMillis();
		play.performClick();
		// An unchanged clock shows the click returned without waiting for preparation.
		assertEquals(before, SystemClock.uptimeMillis());
		// Idling 2 seconds passes the 2000 ms delay, so preparation completes and playback starts.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
		assertTrue(players.get(0).isPlaying());
		// The first of these taps stops playback, the second creates a new player and releases the
		// old one, which reaches END.
		play.performClick();
		play.performClick();
		assertEquals(ShadowMediaPlayer.State.END, shadowOf(players.get(0)).getState());
		pause.run();
		assertEquals(ShadowMediaPlayer.State.END, shadowOf(players.get(1)).getState());
	}

	/** 以该用户打开资源resId的问答，等它加载完 */
	static QuestionAnswerActivity questions(int userId, int resId) {
		AppTestSupport.logIn(userId);
		ResourceDownload resource = new ResourceDownload();
		resource.setResId(resId);
		QuestionAnswerActivity activity = Robolectric.buildActivity(QuestionAnswerActivity.class,
				new Intent().putExtra("resource", resource)).setup().get();
		// Returns only once the first page request has finished.
		waitLoaded((ListView) activity.findViewById(R.id.lv_common_info));
		return activity;
	}

	/** 点加图，在DialogUtil的对话框里选相册，多图选择界面交回count张本地PNG */
	static void pickPictures(Activity activity, int addId, int count) throws IOException {
		Intent started = choose(activity, addId, R.id.tv_select_photo);
		// The multi-image picker is recognised by the class name in
		// DialogUtil.MULTI_IMAGE_ACTIVITY.
		assertEquals(DialogUtil.MULTI_IMAGE_ACTIVITY, started.getComponent().getClassName());
		String[] paths = new String[count];
		for (int i = 0; i < count; i++) {
			// Each temp file holds a real 40x30 PNG, so code that decodes the picked images gets a
			// valid bitmap.
			paths[i] = png(File.createTempFile("pick", ".png")).getAbsolutePath();
		}
		shadowOf(activity).receiveResult(started, Activity.RESULT_OK, new Intent().putExtra(DialogUtil.EXTRA_MORE_IMAGE_PATH, paths));
	}

	/** 点加图，在对话框里选拍照，相机把照片写进交给它的文件 */
	static void takePhoto(Activity activity, int addId) throws IOException {
		Intent started = choose(activity, addId, R.id.tv_take_photo);
		// The photo is written before the result is delivered, so the result with null data finds
		// a filled file.
		png(CompressImageUtil.createPicture(activity));
		shadowOf(activity).receiveResult(started, Activity.RESULT_OK, null);
	}

	private static Intent choose(Activity activity, int addId, int choice) {
		activity.findViewById(addId).performClick();
		ShadowDialog.getLatestDialog().findViewById(choice).performClick();
		return shadowOf(activity).getNextStartedActivity();
	}

	private static File png(File file) throws IOException {
		FileOutputStream out = new FileOutputStream(file);
		Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
		out.close();
		return file;
	}

	/** 切到语音，按住录音键，(录音器是影子)放入录好的文件，在y处松开 */
	static void record(Activity activity, float releaseY) throws IOException {
		// question_upload_image2 switches the input bar to voice mode.
		activity.findViewById(R.id.question_upload_image2).performClick();
		View button = activity.findViewById(R.id.btn_video);
		// The press happens at y=100; the file at QuestionAnswerActivity.path is written by hand
		// because nothing records into it.
		touch(button, MotionEvent.ACTION_DOWN, 100);
		FileOutputStream out = new FileOutputStream(QuestionAnswerActivity.path);
		out.write("3gp".getBytes());
		out.close();
		// MOVE then UP at releaseY: callers pass 20, above the press point, to cancel by sliding
		// up, and 100 to send.
		touch(button, MotionEvent.ACTION_MOVE, releaseY);
		touch(button, MotionEvent.ACTION_UP, releaseY);
	}

	private static void touch(View view, int action, float y) {
		long now = SystemClock.uptimeMillis();
		// x is fixed at 10 and metaState at 0; only the action and y vary.
		MotionEvent event = MotionEvent.obtain(now, now, action, 10, y, 0);
		view.dispatchTouchEvent(event);
		event.recycle();
	}

	/** 点表情控件，在表情对话框(ConstantUtil.IMAGE_IDS)里点第position个，返回输入框的文字 */
	static Spanned pickEmoji(Activity activity, int openId, int inputId, int position) {
		activity.findViewById(openId).performClick();
		Dialog dialog = ShadowDialog.getLatestDialog();
		// The grid is expected as the first child of the dialog's content view.
		GridView grid = (GridView) ((ViewGroup) dialog.findViewById(android.R.id.content)).getChildAt(0);
		assertEquals(ConstantUtil.IMAGE_IDS.length, grid.getAdapter().getCount());
		// Passes the row view, the position and the position again as id, as a real tap on the
		// grid would.
		grid.performItemClick(grid.getAdapter().getView(position, null, grid), position, position);
		assertFalse(dialog.isShowing());
		return ((EditText) activity.findViewById(inputId)).getText();
	}

	/** 文字里变成图片的表情个数 */
	static int emojiImages(CharSequence text) {
		// Counts ImageSpan objects over the whole text; the cast throws if the text is not
		// Spanned.
		return ((Spanned) text).getSpans(0, text.length(), ImageSpan.class).length;
	}

	/** 在桩服务器的表里加一行(时间为现在)，返回其Id */
	static int insert(String table, Object... kv) {
		Store store = AppTestSupport.server().store();
		JsonObject row = Store.obj(kv);
		// addProperty replaces any CreateTime passed in kv with the store's current time.
		row.addProperty("CreateTime", store.now());
		// Returns the Id the store assigned when the row was inserted.
		return Store.num(store.insert(table, row), "Id");
	}

	static int note(int resId, int userId, String content, String pictures) {
		// PhoneVideo is set empty, so these notes carry no voice file.
		return insert("notes", "ResId", resId, "UserId", userId, "Content", content, "Uploadpic", pictures, "PhoneVideo", "");
	}

	static int reply(int noteId, int userId, String content, String pictures) {
		return insert("replies", "NoteId", noteId, "UserId", userId, "Content", content, "Uploadpic", pictures, "PhoneVideo", "");
	}

	static JsonObject byId(String table, int id) {
		return AppTestSupport.server().store().byId(table, id);
	}

	/** 桩服务器表中key列等于value的行 */
	static List<JsonObject> where(String table, String key, int value) {
		List<JsonObject> out = new ArrayList<JsonObject>();
		for (JsonObject row : AppTestSupport.server().store().rows(table)) {
			// Returns an empty list when no row matches, so callers doing get(0) fail with
			// IndexOutOfBoundsException.
			if (Store.num(row, key) == value) {
				out.add(row);
			}
		}
		return out;
	}

	/** 别的测试没用过的Id，如新的资源号 */
	static int freshId() {
		// Each call takes the next value of the store's "fresh" counter, shifted up by 1000.
		return 1000 + AppTestSupport.server().store().nextId("fresh");
	}
}
