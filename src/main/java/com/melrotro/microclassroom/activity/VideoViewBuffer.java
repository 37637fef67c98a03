/*
 * Streams a video resource with VideoView and a MediaController, keeping track of the playback
 * position across pause and recreation. onCreate restores the saved position, initData checks the
 * extra and wires up the player listeners, and then playback either starts at once or waits for
 * the non-WiFi confirmation dialog. started gates every later lifecycle step: onPause records the
 * position and pauses, onResume seeks and restarts, and onSaveInstanceState stores both values so
 * that a confirmed session does not ask again.
 */
package com.melrotro.microclassroom.activity;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.MediaController;
import android.widget.TextView;
import android.widget.VideoView;

import com.melrotro.microclassroom.bean.ResourceDownload;
import com.melrotro.microclassroom.service.NetService;
import com.melrotro.microclassroom.util.ConstantUtil;
import com.melrotro.microclassroom.util.LogUtil;
import com.melrotro.microclassroom.util.ToastUtil;

/**
 * 在线播放视频资源。
 * <p>
 * 额外数据 "resource"（ResourceDownload）：地址为 ConstantUtil.VIDEO_WATCH_URL + 资源文件名（resName），
 * 标题为资源名称。
 * <p>
 * 设置页的"仅WiFi播放"开关（ConstantUtil.FILE_NAME_SHARE 中的 "isWifiPlay"，默认 false）开启且当前不是
 * WiFi 时，先弹框确认：确定则播放，取消则关闭本页。
 */
public class VideoViewBuffer extends BaseActivity implements View.OnClickListener {

	/**
	 * Bundle key for the playback position in milliseconds.
	 */
	private static final String KEY_POSITION = "position";
	/**
	 * Bundle key recording whether playback had started, reused as "already confirmed".
	 */
	private static final String KEY_CONFIRMED = "confirmed";

	private ImageView ivBack;
	private TextView tvTitle;
	private VideoView videoView;
	private View bufferingView;

	private ResourceDownload resource;
	private String videoUrl;
	/** 已开始播放（确认过或无需确认） */
	private boolean started;
	/** 暂停时记下的位置，回到前台后从这里继续 */
	private int position;
	private AlertDialog wifiDialog;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_video_view_buffer);

		// The position is restored before play runs, so play can seek to it.
		if (savedInstanceState != null) {
			position = savedInstanceState.getInt(KEY_POSITION, 0);
		}
		initView();
		initData();
		// initData sets resource back to null when the extra is invalid and has already called
		// finish, so returning here skips the dialog and playback.
		if (resource == null) {
			return;
		}
		// For example, after the user accepts the dialog and rotates the screen, started was saved
		// as true, so the new instance plays at once without asking again.
		boolean confirmed = savedInstanceState != null
				&& savedInstanceState.getBoolean(KEY_CONFIRMED, false);
		if (confirmed || !needConfirm()) {
			play();
		} else {
			showWifiDialog();
		}
	}

	@Override
	public void initView() {
		ivBack = (ImageView) findViewById(R.id.iv_back);
		tvTitle = (TextView) findViewById(R.id.video_title);
		videoView = (VideoView) findViewById(R.id.video_view);
		bufferingView = findViewById(R.id.video_buffering);

		ivBack.setOnClickListener(this);
	}

	@Override
	public void initData() {
		resource = getIntent().getParcelableExtra("resource");
		// A resource without a file name is treated as missing, because the URL is built from it.
		if (resource == null || TextUtils.isEmpty(resource.getResName())) {
			resource = null;
			ToastUtil.show(this, getString(R.string.scr_video_no_resource));
			finish();
			return;
		}
		String title = resource.getName();
		// Falls back to the file name when the display name is empty.
		if (TextUtils.isEmpty(title)) {
			title = resource.getResName();
		}
		tvTitle.setText(title);
		videoUrl = ConstantUtil.VIDEO_WATCH_URL + resource.getResName();
		LogUtil.i("dbz", "VideoViewBuffer url=" + videoUrl);

		MediaController controller = new MediaController(this);
		videoView.setMediaController(controller);
		// The buffering overlay shown by play stays visible until the player is prepared.
		videoView.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
			@Override
			public void onPrepared(MediaPlayer mp) {
				bufferingView.setVisibility(View.GONE);
			}
		});
		videoView.setOnInfoListener(new MediaPlayer.OnInfoListener() {
			@Override
			public boolean onInfo(MediaPlayer mp, int what, int extra) {
				// Stalls while streaming show the overlay, and the end of buffering or the first
				// rendered frame hides it; returning false leaves the event unconsumed.
				if (what == MediaPlayer.MEDIA_INFO_BUFFERING_START) {
					bufferingView.setVisibility(View.VISIBLE);
				} else if (what == MediaPlayer.MEDIA_INFO_BUFFERING_END
						|| what == MediaPlayer.MEDIA_INFO_VIDEO_RENDERING_START) {
					bufferingView.setVisibility(View.GONE);
				}
				return false;
			}
		});
		videoView.setOnErrorListener(new MediaPlayer.OnErrorListener() {
			@Override
			public boolean onError(MediaPlayer mp, int what, int extra) {
				bufferingView.setVisibility(View.GONE);
				ToastUtil.show(VideoViewBuffer.this, getString(R.string.scr_video_play_error));
				// 已处理，不再弹出系统的错误框
				return true;
			}
		});
		videoView.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
			@Override
			public void onCompletion(MediaPlayer mp) {
				// Resetting to 0 means a later resume or recreation starts the video from the
				// beginning.
				position = 0;
			}
		});
	}

	/** "仅WiFi播放"开启且当前不是 WiFi 时需要确认 */
	private boolean needConfirm() {
		SharedPreferences sp = getSharedPreferences(ConstantUtil.FILE_NAME_SHARE, MODE_PRIVATE);
		boolean isWifiPlay = sp.getBoolean("isWifiPlay", false);
		// The preference defaults to false, so without the setting the dialog never appears.
		return isWifiPlay && !NetService.isWifi(this);
	}

	private void showWifiDialog() {
		wifiDialog = new AlertDialog.Builder(this)
				.setMessage(getString(R.string.scr_video_not_wifi_tip))
				.setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						play();
					}
				})
				.setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						finish();
					}
				})
				.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						finish();
					}
				})
				.create();
		// Outside taps are ignored, but the back key still cancels, which the cancel listener
		// treats like the cancel button.
		wifiDialog.setCanceledOnTouchOutside(false);
		wifiDialog.show();
	}

	private void play() {
		// started is set first, so a pause during the initial buffering still records the position
		// and a recreation skips the dialog.
		started = true;
		bufferingView.setVisibility(View.VISIBLE);
		videoView.setVideoURI(Uri.parse(videoUrl));
		// Seeks only when there is a saved position, for example after rotation.
		if (position > 0) {
			videoView.seekTo(position);
		}
		videoView.requestFocus();
		videoView.start();
	}

	@Override
	protected void onResume() {
		super.onResume();
		// While the dialog is still showing started is false, so returning to the screen does not
		// begin playback unasked.
		if (started && !videoView.isPlaying()) {
			if (position > 0) {
				videoView.seekTo(position);
			}
			videoView.start();
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
		if (started) {
			int current = videoView.getCurrentPosition();
			// A position of 0, for example when the player was not yet prepared, keeps the
			// previously saved position instead of overwriting it.
			if (current > 0) {
				position = current;
			}
			videoView.pause();
		}
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putInt(KEY_POSITION, position);
		outState.putBoolean(KEY_CONFIRMED, started);
	}

	@Override
	protected void onDestroy() {
		// The dialog is dismissed so its window is not left attached to a destroyed activity.
		if (wifiDialog != null && wifiDialog.isShowing()) {
			wifiDialog.dismiss();
		}
		if (videoView != null) {
			// Stops the stream and releases the player.
			videoView.stopPlayback();
		}
		super.onDestroy();
	}

	@Override
	public void onClick(View v) {
		if (v.getId() == R.id.iv_back) {
			finish();
		}
	}
}
