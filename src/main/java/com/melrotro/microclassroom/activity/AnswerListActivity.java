/*
 * Shows one question (text, images and an optional voice clip) above a list of its replies,
 * fetched from the server twenty at a time, and lets the user add a reply. A reply is either text
 * with up to three uploaded images or a hold-to-talk voice recording. initData reads the Question
 * from the intent and sets the adapter; each onResume clears the shared list and calls
 * loadMoreData, whose response goes through parseData into the list that AnswerAdapter draws.
 * Scrolling to the footer while at rest moves pageIndex on by 20 and loads the next page; sending
 * a reply, uploading a recording or deleting a reply resets or trims the list. A single
 * MediaPlayer and Handler serve the question's play button and every row's button, so starting one
 * clip stops whichever was playing.
 */
package com.melrotro.microclassroom.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.AnimationDrawable;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.MediaPlayer.OnCompletionListener;
import android.media.MediaPlayer.OnPreparedListener;
import android.media.MediaRecorder;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.AbsListView.OnScrollListener;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ImageView.ScaleType;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.ImageLoader;
import com.android.volley.toolbox.NetworkImageView;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.melrotro.microclassroom.bean.Answer;
import com.melrotro.microclassroom.bean.Question;
import com.melrotro.microclassroom.bean.User;
import com.melrotro.microclassroom.customview.CircleProgressView;
import com.melrotro.microclassroom.customview.LoadingDialog;
import com.melrotro.microclassroom.service.FileUploadService;
import com.melrotro.microclassroom.service.NetService;
import com.melrotro.microclassroom.util.CompressImageUtil;
import com.melrotro.microclassroom.util.ConstantUtil;
import com.melrotro.microclassroom.util.DialogUtil;
import com.melrotro.microclassroom.util.ImageUtil;
import com.melrotro.microclassroom.util.LogUtil;
import com.melrotro.microclassroom.util.ToastUtil;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.http.Header;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AnswerListActivity extends BaseActivity implements OnScrollListener, OnClickListener {
	private ListView mListView;
	private LayoutInflater mInflater;
	private AnswerAdapter mAdapter;
	/**
	 * Replies drawn by AnswerAdapter. parseData appends to it, and it is cleared before a fresh
	 * first page is requested.
	 */
	private List<Answer> list = new ArrayList<Answer>();
	private ImageView mIvBack;
	private TextView mTvName, mTvContent, mTvCreateTime, mTvNum;
	private LinearLayout mImages;
	private ImageLoader mImageLoader;
	/**
	 * Thumbnail size in pixels for the question's images, read in initData before setImages uses
	 * it.
	 */
	private static int IMAGE_WIDTH;
	private static int IMAGE_HEIGHT;
	/**
	 * Index of the last visible list position, footer included, as computed in onScroll.
	 * onScrollStateChanged compares it with the adapter count.
	 */
	private int lastItem;
	private View moreView;
	private TextView tv_load_more;
	private ProgressBar pb_load_progress;
	private Button mBtnSend;
	private EditText mEtSendInfo;
	/**
	 * Row offset of the page to request. It grows in steps of 20 and steps back by 20 when a page
	 * comes back empty or fails.
	 */
	private int pageIndex = 0;
	private ImageView mUploadImage;
	private ImageView iv_video;
	private RelativeLayout mRlBottom;
	private LinearLayout imageSet;
	/**
	 * Server file names of uploaded attachments, joined by connectString for send. Entry i here,
	 * entry i of filePaths and child i of imageSet describe the same image.
	 */
	private List<String> paths = new ArrayList<String>();
	/**
	 * Local path and an isLocal flag for each attachment, kept in step with paths.
	 */
	private List<HashMap<String, Object>> filePaths = new ArrayList<HashMap<String,Object>>();
	/**
	 * Camera target created on the attach tap and read back in case 2 of onActivityResult.
	 */
	private File file;
	private LoadingDialog loadingDialog;
	private boolean onlyRead;
	private LinearLayout layout_video;
	private ImageView iv_back_text;
	private Button btn_video;

	private MediaRecorder mrecorder;
	/**
	 * Touch points of the record button: x1/y1 hold the press point and x2/y2 the latest event. A
	 * drag upward of more than 50 px cancels the recording.
	 */
	private float x1 = 0;
	private float x2 = 0;
	private float y1 = 0;
	private float y2 = 0;
	private ImageView iv_animation_answer;
	private AnimationDrawable animationDrawable;
	/**
	 * When true at release, the recording is discarded instead of uploaded. Each new press clears
	 * it.
	 */
	private boolean iscancel = false;
	private CircleProgressView iv_play_video;
	private Handler handler = new Handler();
	/**
	 * -1 before any clip starts, -2 after the question clip is started, otherwise the row position
	 * of the answer clip started last. A second tap on the same button only stops playback.
	 */
	private int playPosition = -1;
	/**
	 * Progress view of the clip started last, reset to 0 when a tap stops that clip.
	 */
	private CircleProgressView video_play;
	private Runnable answerTicker;
	private Runnable questionTicker;
	/**
	 * Milliseconds of playback counted by whichever ticker is running. Both tickers share it and
	 * reset it on prepare.
	 */
	private int playedMillis;
	private Question question;
	/**
	 * Only player for question and answer clips. It is replaced on each play tap and released in
	 * onPause.
	 */
	private MediaPlayer player;

	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_answer_list);
		mInflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// initView must run first, because initData writes to views it looks up (mRlBottom,
		// mTvName and others).
		initView();
		initData();
	}

	@Override
	public void initView() {
		iv_animation_answer = (ImageView) findViewById(R.id.iv_animation_answer);
		iv_play_video = (CircleProgressView) findViewById(R.id.iv_play_video_title);
		mIvBack = (ImageView) findViewById(R.id.iv_back);
		mIvBack.setOnClickListener(this);
		mTvName = (TextView) findViewById(R.id.tv_answer_name);
		mTvContent = (TextView) findViewById(R.id.tv_question_content);
		mTvCreateTime = (TextView) findViewById(R.id.tv_create_time);
		mTvNum = (TextView) findViewById(R.id.tv_num);
		mListView = (ListView) findViewById(R.id.lv_answer_info);
		mImages = (LinearLayout) findViewById(R.id.answer_grid_image);
		mUploadImage = (ImageView) findViewById(R.id.question_upload_image);
		mUploadImage.setOnClickListener(this);
		imageSet = (LinearLayout) findViewById(R.id.show_question_images);
		iv_video = (ImageView) findViewById(R.id.question_upload_image2);
		layout_video = (LinearLayout) findViewById(R.id.layout_video);
		iv_back_text = (ImageView) findViewById(R.id.iv_back_text);
		btn_video = (Button) findViewById(R.id.btn_video);
		iv_back_text.setOnClickListener(this);
		iv_play_video.setOnClickListener(this);
		// Hold-to-talk. Pressing records into QuestionAnswerActivity.path, sliding up cancels, and
		// releasing stops the recorder and uploads unless cancelled.
		btn_video.setOnTouchListener(new OnTouchListener() {

			@Override
			public boolean onTouch(View v, MotionEvent event) {
				// Updated on every event, so the slide-up check below also runs during moves.
				x2 = event.getX();
				y2 = event.getY();
				// Sliding up while holding cancels the recording
				if (y1 - y2 > 50) {
					if (animationDrawable != null && animationDrawable.isRunning()) {
						animationDrawable.stop();
					}
					iscancel = true;
					iv_animation_answer.setImageResource(R.drawable.refuse_send);
					// Zeroing y1 makes y1 - y2 negative for the rest of the gesture, so the cancel
					// branch fires once and iscancel stays true until the next press.
					x1 = 0;
					x2 = 0;
					y1 = 0;
					y2 = 0;
				}
				switch (event.getAction()) {
				case MotionEvent.ACTION_DOWN:
					iscancel = false;
					x1 = event.getX();
					y1 = event.getY();
					// The target file is deleted and recreated so each recording starts from an
					// empty file.
					File file = new File(QuestionAnswerActivity.path);
					if (file.exists()) {
						file.delete();
					}
					try {
						file.createNewFile();
					} catch (IOException e1) {
						e1.printStackTrace();
					}
					btn_video.setBackgroundResource(R.drawable.up_to_end);
					// A new recorder for each press. The setters run in the order MediaRecorder
					// requires (source, format, encoder, output file), then prepare, then start.
					mrecorder = new MediaRecorder();
					mrecorder.setAudioSource(MediaRecorder.AudioSource.MIC);
					mrecorder.setOutputFormat(MediaRecorder.OutputFormat.THREE_GPP);
					mrecorder.setAudioEncoder(MediaRecorder.AudioEncoder.AMR_NB);
					mrecorder.setOutputFile(QuestionAnswerActivity.path);
					try {
						mrecorder.prepare();
						mrecorder.start();
						iv_animation_answer.setImageResource(R.drawable.video_animation);
						iv_animation_answer.setVisibility(View.VISIBLE);
						// animationDrawable is only assigned once recording has started, so it is
						// still null when the first press could not start the recorder.
						animationDrawable = (AnimationDrawable) iv_animation_answer.getDrawable();
						animationDrawable.start();

					} catch (RuntimeException e) {
						// start() throws a RuntimeException when the microphone is busy.
						e.printStackTrace();
					} catch (IOException e) {
						e.printStackTrace();
					}
					break;
				// Stops the recorder created by the matching press.
				case MotionEvent.ACTION_UP:
					try {
						mrecorder.stop();
					} catch (RuntimeException e) {
						// stop() throws when nothing was recorded (too short a press, or the
						// recorder never started), so there is nothing to send.
						iscancel = true;
					}
					// Releasing frees the microphone whether or not stop succeeded.
					mrecorder.release();
					if (animationDrawable != null && animationDrawable.isRunning()) {
						animationDrawable.stop();
					}
					iv_animation_answer.setVisibility(View.GONE);
					btn_video.setBackgroundResource(R.drawable.press_to_speak);
					// Uploads only if the gesture was not slid up and stop found recorded audio.
					if (!iscancel) {
						upload();
					}
					break;
				}
				// Returning false leaves the event unconsumed, so the button's own touch handling
				// also runs.
				return false;
			}
		});
		mRlBottom = (RelativeLayout) findViewById(R.id.rl_answer_listbottom);
		LogUtil.i("whw", "onlyRead=" + onlyRead);

		iv_video.setOnClickListener(this);
		mListView.setOnScrollListener(this);
		mListView.setFooterDividersEnabled(false);
		moreView = mInflater.inflate(R.layout.footer_more, null);
		tv_load_more = (TextView) moreView.findViewById(R.id.tv_load_more);
		pb_load_progress = (ProgressBar) moreView.findViewById(R.id.pb_load_progress);
		mListView.addFooterView(moreView);
		mBtnSend = (Button) findViewById(R.id.btn_send_info);
		mBtnSend.setOnClickListener(this);
		mEtSendInfo = (EditText) findViewById(R.id.et_send_info);
	}

	/**
	 * Sends the recorded clip as a reply to the question from the intent, with the user id and
	 * resType=reply appended as query parameters. On success the list is reloaded from the first
	 * page. A failed upload leaves the list as it was.
	 */
	private void upload() {
		final String str_params = "&userid=" + application.getCurrentUser().getUserId() + "&resType=" + "reply" + "&answerId="
				+ ((Question) getIntent().getParcelableExtra("question")).getId();
		try {
			FileUploadService.getInstance().uploadVideo(this, QuestionAnswerActivity.path, str_params, new AsyncHttpResponseHandler() {

				@Override
				public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
					list.clear();
					pageIndex = 0;
					loadMoreData();
				}

				@Override
				public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {

				}
			});
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	public void initData() {
		// Read before setImages below, which sizes thumbnails from these.
		IMAGE_HEIGHT = getResources().getDimensionPixelSize(R.dimen.image_height);
		IMAGE_WIDTH = getResources().getDimensionPixelSize(R.dimen.image_width);
		mImageLoader = application.getImageLoader();
		question = getIntent().getParcelableExtra("question");
		// Defaults to true when the extra is missing, which hides the reply bar.
		onlyRead = getIntent().getBooleanExtra("onlyRead", true);
		if (onlyRead) {
			mRlBottom.setVisibility(View.GONE);
		}
		// The question's play button is shown only when the question text is empty and the video
		// name is not. A null text keeps it hidden, because "".equals(null) is false.
		if (!"".equals(question.getQuestionContent()) || "".equals(question.getVideo())) {

		} else {
			iv_play_video.setVisibility(View.VISIBLE);
		}
		mTvName.setText(question.getUsername());
		mTvContent.setText(question.getQuestionContent());
		mTvCreateTime.setText(question.getCreateTime());
		mTvNum.setText(String.format(getString(R.string.answer_num), question.getTotalAnswer()));
		if (!TextUtils.isEmpty(question.getImages())) {
			setImages(mImages, question.getImages());
		}
		mAdapter = new AnswerAdapter();
		mListView.setAdapter(mAdapter);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// A new progress dialog for each result. Only the camera branch shows it, and the upload
		// callbacks dismiss it.
		loadingDialog = new LoadingDialog(AnswerListActivity.this, getString(R.string.uploading_image));
		switch (requestCode) {
		// Gallery result: each picked URI under "moreImagePath" is compressed by
		// CompressImageUtil.scal and uploaded on its own, adding one to the shared image count.
		case 1:
			switch (resultCode) {
			case RESULT_OK:
				if (data != null) {
					String[] filePaths = data.getStringArrayExtra("moreImagePath");
					for (int i = 0; i < filePaths.length; i++) {
						NewSpeakingActivity.imageCount++;
						File f = CompressImageUtil.scal(Uri.parse(filePaths[i]), this);
						upload(f.getAbsolutePath());
					}
				}
			}
			break;
		// Camera result: the photo was written to the file made when the attach button was tapped.
		case 2:
			switch (resultCode) {
			case RESULT_OK:
				loadingDialog.show();
				NewSpeakingActivity.imageCount++;
				File f = CompressImageUtil.scal(Uri.parse(file.getAbsolutePath()), AnswerListActivity.this);
				upload(f.getAbsolutePath());
				break;
			}
			break;
		}
	}

	/**
	 * Uploads one compressed image. On success the server name from the JSON field "fileName"
	 * joins paths, and the local path joins filePaths for the thumbnail.
	 */
	private void upload(final String path) {
		try {
			FileUploadService.getInstance().uploadFile(this, path, new AsyncHttpResponseHandler() {

				@Override
				public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
					// At most three attachments. With two already stored a third is accepted; with
					// three stored a fourth is refused with a toast.
					if (paths.size() < 3) {
						try {
							JSONObject obj = new JSONObject(new String(responseBody));
							paths.add(obj.getString("fileName"));
							HashMap<String, Object> hash = new HashMap<String, Object>();
							hash.put("filePath", path);
							hash.put("isLocal", true);
							filePaths.add(hash);
							displayerImage();
						} catch (JSONException e) {
							e.printStackTrace();
						}
					} else {
						StringBuffer sbf = new StringBuffer();
						sbf.append(getString(R.string.no_than_three)).append(3).append(getString(R.string.zhang));
						ToastUtil.show(AnswerListActivity.this, sbf.toString());
					}
					loadingDialog.dismiss();
				}

				@Override
				public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
					NewSpeakingActivity.imageCount--;
					ToastUtil.show(AnswerListActivity.this, R.string.upload_image_fail, Toast.LENGTH_SHORT);
					loadingDialog.dismiss();
				}
			});
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Adds a thumbnail for the newest attachment. Right after addView, indexOfChild returns the
	 * last child index, which matches the last filePaths entry while the lists stay in step.
	 */
	public void displayerImage() {
		imageSet.setVisibility(View.VISIBLE);
		final ImageView imageView = new ImageView(AnswerListActivity.this);
		imageView.setScaleType(ScaleType.CENTER_CROP);
		LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(getResources().getDimensionPixelSize(R.dimen.image_width_small),
				getResources().getDimensionPixelSize(R.dimen.image_width_small));
		params.leftMargin = getResources().getDimensionPixelSize(R.dimen.index_list_margin_2);
		imageSet.addView(imageView, params);
		imageView.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				// The index is read before removeView, since indexOfChild returns -1 for a view
				// that is no longer a child. Both lists are trimmed at the same index.
				paths.remove(imageSet.indexOfChild(imageView));
				filePaths.remove(imageSet.indexOfChild(imageView));
				NewSpeakingActivity.imageCount--;
				imageSet.removeView(imageView);
				if (paths.size() > 0) {
					imageSet.setVisibility(View.VISIBLE);
				} else {
					imageSet.setVisibility(View.GONE);
				}
			}
		});
		ImageUtil.loadLocalImage(filePaths.get(imageSet.indexOfChild(imageView)).get("filePath").toString(), imageView, 8);
	}

	@Override
	public void onResume() {
		super.onResume();
		reInit();
	}

	/**
	 * Runs on every resume, so returning from another screen always shows the first page fresh.
	 */
	private void reInit() {
		list.clear();
		pageIndex = 0;
		mAdapter.notifyDataSetChanged();
		loadMoreData();
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.iv_back:
			finish();
			break;
		case R.id.btn_send_info:
			send();
			break;
		// Plays the question's clip. If any clip is playing it is stopped first; when that clip
		// was the question's own, the tap only stops it.
		case R.id.iv_play_video_title:
			try {
				String filePath = ConstantUtil.VIDEO_URL + question.getVideo();
				if (player != null && player.isPlaying()) {
					player.stop();
					if (questionTicker != null) {
						handler.removeCallbacks(questionTicker);
					}
					if (answerTicker != null) {
						handler.removeCallbacks(answerTicker);
					}
					video_play.setProgress(0);
					if (playPosition == -2) {
						break;
					}
				}

				// The old player is released before it is replaced.
				if (player != null) {
					player.release();
				}
				player = new MediaPlayer();
				player.setAudioStreamType(AudioManager.STREAM_MUSIC);
				// The clip is fetched by URL: ConstantUtil.VIDEO_URL followed by the stored video
				// name.
				player.setDataSource(filePath);
				// The remote clip is prepared off the UI thread. Once it is ready, getDuration has the
				// clip length and playback starts.
				player.setOnPreparedListener(new OnPreparedListener() {
					@Override
					public void onPrepared(MediaPlayer mp) {
						iv_play_video.setMaxProgress(player.getDuration());
						playedMillis = 0;
						questionTicker = new Runnable() {
							@Override
							public void run() {
								// playedMillis counts milliseconds, matching the max set from getDuration.
								// Each tick adds 50 and reposts after 50 ms, so a 3000 ms clip takes
								// about 60 ticks.
								playedMillis += 50;
								iv_play_video.setProgress(playedMillis);
								if (playedMillis < player.getDuration()) {
									handler.postDelayed(this, 50);
								}
							}
						};
						handler.postDelayed(questionTicker, 1);
						player.start();
					}
				});
				player.prepareAsync();// 准备
				// Marks the question clip as started before preparation finishes, so a tap during
				// playback is seen as a stop.
				playPosition = -2;
				video_play = iv_play_video;
				// When the clip ends, both tickers stop and the ring goes back to 0.
				player.setOnCompletionListener(new OnCompletionListener() {
					@Override
					public void onCompletion(MediaPlayer mp) {
						if (answerTicker != null) {
							handler.removeCallbacks(answerTicker);
						}
						if (questionTicker != null) {
							handler.removeCallbacks(questionTicker);
						}
						iv_play_video.setProgress(0);
					}
				});
			} catch (IllegalArgumentException e) {
				e.printStackTrace();
			} catch (SecurityException e) {
				e.printStackTrace();
			} catch (IllegalStateException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			}
			break;
		case R.id.question_upload_image:
			// The file is kept in a field so the camera branch of onActivityResult can read the
			// photo back.
			file = CompressImageUtil.createPicture(this);
			DialogUtil.createDialog(this, mInflater, file, false);
			break;
		// Back to text mode: the text field, send button and both attach buttons return.
		case R.id.iv_back_text:
			layout_video.setVisibility(View.GONE);
			mUploadImage.setVisibility(View.VISIBLE);
			iv_video.setVisibility(View.VISIBLE);
			mBtnSend.setVisibility(View.VISIBLE);
			mEtSendInfo.setVisibility(View.VISIBLE);
			break;
		// Voice mode hides the text controls and drops any attached images, because a voice reply
		// is uploaded without them.
		case R.id.question_upload_image2:
			layout_video.setVisibility(View.VISIBLE);
			mUploadImage.setVisibility(View.GONE);
			iv_video.setVisibility(View.GONE);
			mBtnSend.setVisibility(View.GONE);
			mEtSendInfo.setVisibility(View.GONE);
			imageSet.setVisibility(View.GONE);
			clearImage();
			break;
		}
	}

	private void refreshNum() {
		mTvNum.setText(String.format(getString(R.string.answer_num), question.getTotalAnswer()));
	}

	/**
	 * Posts a text reply with the joined image names. At least some text or one uploaded image is
	 * required.
	 */
	private void send() {
		if (!TextUtils.isEmpty(mEtSendInfo.getText().toString()) || paths.size() != 0) {
			Map<String, String> params = new HashMap<String, String>();
			params.put("method", "addReplyAnswer");
			params.put("content", mEtSendInfo.getText().toString());
			params.put("answerNoteId", question.getId());
			params.put("uploadpic", connectString());
			// Disabled until the server answers, so a second tap cannot post the same reply twice
			// while the request is pending.
			mBtnSend.setEnabled(false);
			NetService.getInstance().request(this, "ServiceHandler/AnswerNoteHandler.ashx", params, new Response.Listener<JSONObject>() {

				@Override
				public void onResponse(JSONObject response) {
					LogUtil.i("whw", "send response=" + response.toString());
					mBtnSend.setEnabled(true);
					mEtSendInfo.setText("");
					InputMethodManager manager = ((InputMethodManager) AnswerListActivity.this.getSystemService(Activity.INPUT_METHOD_SERVICE));
					manager.hideSoftInputFromWindow(AnswerListActivity.this.getCurrentFocus().getWindowToken(),
							InputMethodManager.HIDE_NOT_ALWAYS);
					// After a successful post the attachments are cleared and the list reloads
					// from offset 0, so the new reply appears.
					list.clear();
					pageIndex = 0;
					clearImage();
					loadMoreData();
				}
			}, new Response.ErrorListener() {

				@Override
				public void onErrorResponse(VolleyError error) {
					LogUtil.i("whw", "NormalPostRequest getMessage =" + error.getMessage());
					mBtnSend.setEnabled(true);
				}
			});
		} else {
			ToastUtil.show(this, R.string.answer_not_null);
		}
	}

	/**
	 * Also resets the image count shared with NewSpeakingActivity, so the next pick starts from
	 * zero.
	 */
	public void clearImage() {
		NewSpeakingActivity.imageCount = 0;
		paths.clear();
		filePaths.clear();
		imageSet.removeAllViews();
		imageSet.setVisibility(View.GONE);
	}

	/**
	 * Joins names with ';' and no trailing separator, e.g. ["a","b","c"] gives "a;b;c" and an
	 * empty list gives "". setImages and the row adapter split on the same character.
	 */
	private String connectString() {
		int size = paths.size();
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < size; i++) {
			if (i != size - 1) {
				sb.append(paths.get(i) + ";");
			} else {
				sb.append(paths.get(i));
			}
		}
		return sb.toString();
	}

	/**
	 * Turns one page into Answer objects. The local list shadows the field. Count also refreshes
	 * the question's total for refreshNum.
	 */
	private void parseData(JSONObject response) {
		LogUtil.i("whw", "question response=" + response.toString());
		List<Answer> list = new ArrayList<Answer>();
		try {
			question.setTotalAnswer(response.getInt("Count"));// 获取回答数
			JSONArray array = response.getJSONArray("DataList");
			int length = array.length();
			for (int i = 0; i < length; i++) {
				Answer answer = new Answer();
				JSONObject obj = array.getJSONObject(i);
				answer.setId(obj.getString("Id"));
				answer.setUsername(obj.getString("UserName"));
				answer.setPicName(obj.getString("PicName"));
				answer.setCreateTime(obj.getString("CreateTime"));
				answer.setAnswerContent(obj.getString("Content"));
				answer.setUserId(obj.getString("UserId"));
				answer.setImages(obj.getString("Uploadpic"));
				answer.setVideo(obj.getString("PhoneVideo"));
				list.add(answer);
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}

		if (list.size() > 0) {
			mAdapter.add(list);
			mAdapter.notifyDataSetChanged();
			tv_load_more.setText(R.string.load_more_data);
			pb_load_progress.setVisibility(View.GONE);
		} else {
			// An empty page steps the offset back, so the next scroll asks for the same offset
			// again. For example, an empty reply at 40 sets pageIndex to 20, and the next scroll
			// requests 40 again.
			if (pageIndex > 0) {
				pageIndex -= 20;
			}
			tv_load_more.setText(R.string.no_more_data);
			pb_load_progress.setVisibility(View.GONE);
		}
	}

	/**
	 * Shows one NetworkImageView per ';'-separated name, loaded from ConstantUtil.IMAGE_BASE_URL
	 * through the shared ImageLoader. Existing children are removed first, so calling it again
	 * replaces the images.
	 */
	public void setImages(final LinearLayout linearLayout, String imageNames) {
		final String[] url = imageNames.split(";");
		LogUtil.i("dbz", "imageNames=" + imageNames);
		linearLayout.removeAllViews();
		linearLayout.setVisibility(View.VISIBLE);
		for (int i = 0; i < url.length; i++) {
			final NetworkImageView imageView = new NetworkImageView(this);
			imageView.setDefaultImageResId(R.drawable.default_icon);
			imageView.setErrorImageResId(R.drawable.error_icon);
			imageView.setImageUrl(ConstantUtil.IMAGE_BASE_URL + url[i], mImageLoader);
			imageView.setScaleType(ScaleType.CENTER_CROP);
			LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(IMAGE_WIDTH, IMAGE_HEIGHT);
			if (linearLayout.getChildCount() >= 0) {
				lp.rightMargin = getResources().getDimensionPixelSize(R.dimen.add_image_margin_xh);
			}
			imageView.setLayoutParams(lp);
			imageView.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {
					// Every name is flagged as remote, and the viewer opens at the tapped image's
					// position in the row.
					boolean[] isLocal = new boolean[url.length];
					for (int i = 0; i < url.length; i++) {
						isLocal[i] = false;
					}
					Intent intent = new Intent();
					intent.putExtra("imagesName", url);
					intent.putExtra("isLocal", isLocal);
					intent.putExtra("index", linearLayout.indexOfChild(imageView));
					intent.setClass(AnswerListActivity.this, ShowImageActivity.class);
					startActivity(intent);
				}
			});
			linearLayout.addView(imageView);
		}
	}

	/**
	 * Draws the field list. getItem and getItemId return the position itself.
	 */
	private class AnswerAdapter extends BaseAdapter {

		@Override
		public int getCount() {
			return list.size();
		}

		@Override
		public Object getItem(int position) {
			return position;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(final int position, View convertView, ViewGroup parent) {
			// Rows are recycled through the ViewHolder tag. Every field is reset on each bind so a
			// reused row shows nothing from its earlier answer.
			final Answer answer = list.get(position);
			ViewHolder viewHolder;
			if (convertView != null) {
				viewHolder = (ViewHolder) convertView.getTag();
			} else {
				viewHolder = new ViewHolder();
				convertView = mInflater.inflate(R.layout.lv_item_answer, null);
				viewHolder.icon = (NetworkImageView) convertView.findViewById(R.id.course_icon);
				viewHolder.username = (TextView) convertView.findViewById(R.id.tv_username);
				viewHolder.createTime = (TextView) convertView.findViewById(R.id.tv_create_time);
				viewHolder.answerContent = (TextView) convertView.findViewById(R.id.tv_content);
				viewHolder.rubbish = (ImageButton) convertView.findViewById(R.id.iv_rubbish);
				viewHolder.imageGrid = (GridView) convertView.findViewById(R.id.show_list_images);
				viewHolder.iv_video_play_answer = (CircleProgressView) convertView.findViewById(R.id.iv_video_play);
				convertView.setTag(viewHolder);
			}
			viewHolder.icon.setDefaultImageResId(R.drawable.default_picture);
			viewHolder.icon.setErrorImageResId(R.drawable.default_picture);
			viewHolder.icon.setImageUrl(ConstantUtil.IMAGE_BASE_URL + answer.getPicName(), mImageLoader);
			User user = application.getCurrentUser();
			// The delete button appears for a user whose power string contains "DeleteKnowledge"
			// or who wrote the answer, and never in read-only mode.
			if ((user != null && !TextUtils.isEmpty(user.getPower()) && user.getPower().contains("DeleteKnowledge") && !onlyRead) || (user != null && user.getUserId().equals(answer.getUserId()) && !onlyRead)) {
				viewHolder.rubbish.setVisibility(View.VISIBLE);
				// The listener is set again on each bind, so it holds the current answer and
				// position.
				viewHolder.rubbish.setOnClickListener(new OnClickListener() {

					@Override
					public void onClick(View v) {
						deleteDialog(answer.getId(), position);
					}
				});
			} else {
				viewHolder.rubbish.setVisibility(View.GONE);
			}
			// The play ring is shown only for voice-only answers: a non-empty video name with
			// empty text and images.
			if ("".equals(answer.getVideo()) || !"".equals(answer.getAnswerContent()) || !"".equals(answer.getImages())) {
				viewHolder.iv_video_play_answer.setVisibility(View.GONE);
			} else {
				viewHolder.iv_video_play_answer.setVisibility(View.VISIBLE);
			}
			// Same toggle as the question's button: any playing clip is stopped, a tap on the row
			// already playing only stops it, and any other row starts its own clip.
			viewHolder.iv_video_play_answer.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {
					try {
						String filePath = ConstantUtil.VIDEO_URL + answer.getVideo();
						if (player != null && player.isPlaying()) {
							player.stop();
							if (answerTicker != null) {
								handler.removeCallbacks(answerTicker);
							}
							if (questionTicker != null) {
								handler.removeCallbacks(questionTicker);
							}
							if (video_play != null) {
								video_play.setProgress(0);
							}
							if (playPosition == position) {
								return;
							}
						}
						// The old player is released before it is replaced.
						if (player != null) {
							player.release();
						}
						player = new MediaPlayer();
						player.setAudioStreamType(AudioManager.STREAM_MUSIC);
						player.setDataSource(filePath);
						// Prepared off the UI thread; playback and its ticks start once it is ready.
						player.setOnPreparedListener(new OnPreparedListener() {
							@Override
							public void onPrepared(MediaPlayer mp) {
								// The ring's maximum is the clip length in milliseconds, matched
								// by the 50 ms ticks below.
								viewHolder.iv_video_play_answer.setMaxProgress(player.getDuration());
								playedMillis = 0;
								answerTicker = new Runnable() {
									@Override
									public void run() {
										playedMillis += 50;
										viewHolder.iv_video_play_answer.setProgress(playedMillis);
										if (playedMillis < player.getDuration()) {
											handler.postDelayed(this, 50);
										}
									}
								};
								handler.postDelayed(answerTicker, 1);
								player.start();
							}
						});
						player.prepareAsync();// 准备
						// Records which row is playing so a second tap on that row only stops it.
						playPosition = position;
						video_play = viewHolder.iv_video_play_answer;
						player.setOnCompletionListener(new OnCompletionListener() {
							@Override
							public void onCompletion(MediaPlayer mp) {
								if (answerTicker != null) {
									handler.removeCallbacks(answerTicker);
								}
								if (questionTicker != null) {
									handler.removeCallbacks(questionTicker);
								}
								viewHolder.iv_video_play_answer.setProgress(0);
							}
						});
					} catch (IllegalArgumentException e) {
						e.printStackTrace();
					} catch (SecurityException e) {
						e.printStackTrace();
					} catch (IllegalStateException e) {
						e.printStackTrace();
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
			});
			LogUtil.i("dbz", "content=" + answer.getAnswerContent());
			LogUtil.i("dbz", "imageNames=" + answer.getImages());
			viewHolder.username.setText(answer.getUsername());
			viewHolder.createTime.setText(answer.getCreateTime());
			// Text and image views are hidden first and shown again only when this answer has
			// content, because recycled rows may hold an earlier answer's state.
			viewHolder.answerContent.setVisibility(View.GONE);
			if (!TextUtils.isEmpty(answer.getAnswerContent())) {
				viewHolder.answerContent.setVisibility(View.VISIBLE);
				viewHolder.answerContent.setText(answer.getAnswerContent());
			}
			viewHolder.imageGrid.setVisibility(View.GONE);
			if (!TextUtils.isEmpty(answer.getImages())) {
				// Image names use the same ';' separator that connectString produces.
				String[] url = answer.getImages().split(";");
				viewHolder.imageGrid.setVisibility(View.VISIBLE);
				viewHolder.imageGrid.setAdapter(new ImageAdapter(url));
			}
			return convertView;
		}

		private class ViewHolder {
			NetworkImageView icon;
			TextView username;
			TextView createTime;
			TextView answerContent;
			ImageButton rubbish;
			GridView imageGrid;
			CircleProgressView iv_video_play_answer;
		}

		/**
		 * Appends to the activity's list; the caller must call notifyDataSetChanged.
		 */
		public void add(List<Answer> list) {
			AnswerListActivity.this.list.addAll(list);
		}
	}

	/**
	 * Grid of one answer's images. A tap opens ShowImageActivity at that image, with every name
	 * flagged as remote.
	 */
	class ImageAdapter extends BaseAdapter {
		private ViewHolder viewHolder;
		private String[] data;

		public ImageAdapter(String[] data) {
			this.data = data;
		}

		@Override
		public int getCount() {
			return data.length;
		}

		@Override
		public Object getItem(final int position) {
			return position;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		public View getView(final int position, View convertView, ViewGroup parent) {
			if (convertView != null) {
				viewHolder = (ViewHolder) convertView.getTag();
			} else {
				viewHolder = new ViewHolder();
				convertView = mInflater.inflate(R.layout.net_image, null);
				viewHolder.image = (NetworkImageView) convertView.findViewById(R.id.space_net_image);
				convertView.setTag(viewHolder);
			}
			viewHolder.image.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {
					boolean[] isLocal = new boolean[data.length];
					for (int i = 0; i < data.length; i++) {
						isLocal[i] = false;
					}
					// Shows the first image name as a toast before opening the viewer.
					ToastUtil.show(AnswerListActivity.this, data[0]);
					Intent intent = new Intent();
					intent.putExtra("imagesName", data);
					intent.putExtra("isLocal", isLocal);
					intent.putExtra("index", position);
					intent.setClass(AnswerListActivity.this, ShowImageActivity.class);
					startActivity(intent);
				}
			});
			viewHolder.image.setDefaultImageResId(R.drawable.default_icon);
			viewHolder.image.setErrorImageResId(R.drawable.error_icon);
			viewHolder.image.setImageUrl(ConstantUtil.IMAGE_BASE_URL + data[position], mImageLoader);
			return convertView;
		}

		class ViewHolder {
			NetworkImageView image;
		}
	}

	@Override
	public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
		// For example, with rows 12 to 20 visible (9 items starting at 12), lastItem is 20.
		lastItem = firstVisibleItem + visibleItemCount - 1;
	}

	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {
		// The footer sits at position list.size(), which equals getCount, so this matches only
		// when the footer is visible and scrolling has stopped. With 20 rows the footer is at
		// index 20.
		if (lastItem == mAdapter.getCount() && scrollState == OnScrollListener.SCROLL_STATE_IDLE) {
			LogUtil.i("whw", "load more");
			pageIndex += 20;
			loadMoreData();
		}
	}

	/**
	 * Requests 20 replies starting at pageIndex and shows the footer's loading state until one of
	 * the callbacks below resets it.
	 */
	protected void loadMoreData() {
		tv_load_more.setText(R.string.loading_data);
		pb_load_progress.setVisibility(View.VISIBLE);
		Map<String, String> params = new HashMap<String, String>();
		params.put("method", "getreplyanswerbynoteid");
		params.put("answerId", question.getId());
		params.put("pageIndex", String.valueOf(pageIndex));
		params.put("pageSize", String.valueOf(20));
		NetService.getInstance().request(this, "ServiceHandler/AnswerNoteHandler.ashx", params, new Response.Listener<JSONObject>() {

			@Override
			public void onResponse(JSONObject response) {
				parseData(response);
				refreshNum();
				mAdapter.notifyDataSetChanged();
			}
		}, new Response.ErrorListener() {

			@Override
			public void onErrorResponse(VolleyError error) {
				// The page was not loaded: step back to its offset so the next scroll asks again.
				if (pageIndex > 0) {
					pageIndex -= 20;
				}
				tv_load_more.setText(R.string.load_more_data);
				pb_load_progress.setVisibility(View.GONE);
			}
		});
	}

	/**
	 * Asks for confirmation before deleting. Cancel only closes the dialog.
	 */
	private void deleteDialog(final String id, final int position) {
		AlertDialog dialog = new android.app.AlertDialog.Builder(this).setMessage(getString(R.string.is_delete)).setPositiveButton(getString(R.string.ok),
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
						delAnswerById(id, position);
					}
				}).setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
			}
		}).create();
		dialog.show();
	}

	/**
	 * Asks the server to delete one reply. The position captured at bind time is passed on, so the
	 * local row can be removed without reloading.
	 */
	protected void delAnswerById(String id, final int position) {
		LogUtil.i("whw", "delAnswerById=" + id);
		Map<String, String> params = new HashMap<String, String>();
		params.put("method", "delReplyById");
		params.put("Id", id);
		NetService.getInstance().request(this, "ServiceHandler/AnswerNoteHandler.ashx", params, new Response.Listener<JSONObject>() {

			@Override
			public void onResponse(JSONObject response) {
				parseDelResponse(response, position);
			}
		}, new Response.ErrorListener() {

			@Override
			public void onErrorResponse(VolleyError error) {
				LogUtil.i("whw", "NormalPostRequest1 getMessage =" + error.getMessage());
			}
		});
	}

	private void parseDelResponse(JSONObject response, int position) {
		LogUtil.i("whw", "parseResponse response=" + response.toString());
		try {
			String result = response.getString("result");
			// Only a "success" result removes the row and lowers the shown total by one.
			if ("success".equals(result)) {
				ToastUtil.show(AnswerListActivity.this, R.string.del_success);
				question.setTotalAnswer(question.getTotalAnswer() - 1);
				list.remove(position);
				mAdapter.notifyDataSetChanged();
				refreshNum();
			} else {
				ToastUtil.show(AnswerListActivity.this, R.string.del_failure);
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	@Override
	public void onStop() {
		super.onStop();
		// Asks NetService to cancel the requests made with this activity, so their callbacks do
		// not run after the screen is stopped.
		NetService.getInstance().cancleRequest(this);
	}

	@Override
	protected void onPause() {
		super.onPause();
		// Stops playback and its progress ticks. player is released, playing or not (a clip may
		// still be preparing), and nulled so the next tap creates a new one.
		if (player != null && player.isPlaying()) {
			if (answerTicker != null) {
				handler.removeCallbacks(answerTicker);
			}
			if (questionTicker != null) {
				handler.removeCallbacks(questionTicker);
			}
			player.stop();
		}
		if (player != null) {
			player.release();
			player = null;
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Resets the shared image count so the next screen starts with no attachments counted.
		NewSpeakingActivity.imageCount = 0;
	}

}
