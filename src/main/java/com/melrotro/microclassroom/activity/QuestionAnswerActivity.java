/*
 * Shows the answers for one resource, taken from the intent extra "resource", paged 20 at a time
 * by offset. The user can post a text answer with up to three images or a hold-to-talk voice
 * answer, delete entries they may remove, and play an entry's remote audio. onResume and each
 * successful post clear the list and reload from offset 0, while reaching the footer appends the
 * next page. Each picked image is uploaded at once; its server name and local path stay
 * index-aligned with the thumbnails until the post joins the names. One MediaPlayer plays at a
 * time, and a 50 ms ticker on handler moves the tapped row's progress ring.
 */
package com.melrotro.microclassroom.activity;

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
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.AbsListView.OnScrollListener;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ImageView.ScaleType;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.ImageLoader;
import com.android.volley.toolbox.NetworkImageView;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.melrotro.microclassroom.bean.Question;
import com.melrotro.microclassroom.bean.ResourceDownload;
import com.melrotro.microclassroom.bean.User;
import com.melrotro.microclassroom.customview.CircleProgressView;
import com.melrotro.microclassroom.customview.LoadingDialog;
import com.melrotro.microclassroom.service.FileUploadService;
import com.melrotro.microclassroom.service.NetService;
import com.melrotro.microclassroom.util.CompressImageUtil;
import com.melrotro.microclassroom.util.ConstantUtil;
import com.melrotro.microclassroom.util.DialogUtil;
import com.melrotro.microclassroom.util.DownLoad3gp;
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

/**
 * 问答相关展示界面
 * 
 */
public class QuestionAnswerActivity extends BaseActivity implements OnScrollListener,OnClickListener{
	
	private ImageView mIvBack;

	/**
	 * Footer label and spinner: loadMoreData shows the spinner, and the response handlers hide it
	 * and set the label to load-more, no-more-data or retry.
	 */
	private TextView tv_load_more;
	
	private ProgressBar pb_load_progress;

	/**
	 * Rows shown by the adapter, appended page by page in server order. Only positions below its
	 * size are real rows, because the footer sits after them.
	 */
	private List<Question> list = new ArrayList<Question>();

	private QuestionAdapter mAdapter;

	/**
	 * Offset of the last requested page, moved in steps of 20, the page size sent. It is reset to
	 * 0 before a full reload and stepped back when a page fails or comes back empty.
	 */
	private int pageIndex = 0;

	private ListView mListView;

	private ImageView iv_pic,iv_video,iv_back_text;

	private Button btn_send,btn_video;
	private RelativeLayout rl_answer_listbottom;

	private LinearLayout layout_video,imageSet;
	
	private ImageView iv_animation;
	
	private AnimationDrawable animationDrawable;
	
	private EditText et_answer;

	/**
	 * Adapter position of the last visible view, footer included. onScroll sets it, and it is
	 * compared with the row count to detect that the footer has come into view.
	 */
	private int lastItem;

	private View moreView;

	/**
	 * Target file for a camera shot. It is made when the image button is tapped and compressed
	 * when request code 2 returns.
	 */
	private File file;

	/**
	 * Server file names of the uploaded images, in thumbnail order; they are joined with ';' into
	 * the post's uploadpic field.
	 */
	private List<String> paths = new ArrayList<String>();

	private LoadingDialog loadingDialog;

	private ResourceDownload resource;

	private List<ResourceDownload> mListData = new ArrayList<ResourceDownload>();

	/**
	 * Local path of each uploaded image, index-aligned with paths and with the children of
	 * imageSet.
	 */
	private List<HashMap<String, Object>> filePaths = new ArrayList<HashMap<String, Object>>();

	// 录音状态的标志位
	private boolean iscancel = false;

	// 音频文件的存储路径
	public static final String path = Environment.getExternalStorageDirectory()
			.getAbsolutePath() + File.separator + "ddd.3gp";
	
	private DownLoad3gp downloadManager;
	
	// 录音器
	private MediaRecorder mrecorder;
	// 触摸坐标
	private float x1;
	private float x2;
	private float y1;
	private float y2;
	
	/**
	 * Main-thread handler: message 0 schedules a list refresh, and it also runs progressTicker.
	 */
	private Handler handler;
	// 图片加载管理类
	private ImageLoader mImageLoader;
	
	/**
	 * Repeating task that advances the playing row's progress ring every 50 ms.
	 */
	private Runnable progressTicker;
	private MediaPlayer player;
	/**
	 * Milliseconds counted by progressTicker since playback began; the ticker adds them itself
	 * rather than asking the player for its position.
	 */
	private int playedMillis;
	// 远程加载视频控件
	private CircleProgressView video_play;
	// 记录点击视频播放的item
	private int playPosition = -1;
	// LayoutInflater,用于取得XML布局文件，把一个layout文件转换为view
	private LayoutInflater mInflater;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_question_answer);
		mInflater = (LayoutInflater) getSystemService(
				Context.LAYOUT_INFLATER_SERVICE);
		downloadManager = new DownLoad3gp(getApplicationContext());
		initView();
		initData();
		// Created after initView and initData but before onResume, which is the first place that
		// loads data and posts to it.
		handler = new Handler(){
			@Override
			public void handleMessage(Message msg) {
				super.handleMessage(msg);
				switch (msg.what) {
				case 0:// 刷新页面
					Runnable r = new Runnable() {

						@Override
						public void run() {
							mAdapter.notifyDataSetChanged();
						}

					};
					// The refresh runs 100 ms later. For a non-empty page, parseData has already
					// notified the adapter once.
					handler.postDelayed(r, 100);
					break;

				}
		}};
	}
	
	private void upload() {
		// Extra fields are built as an '&'-joined string naming the user, the type answer and the
		// resource id from the intent, and are sent with the recording at path.
		String str_params = "&userid=" + application.getCurrentUser().getUserId() 
				+ "&resType=answer" 
				+ "&resId="
				+ ((ResourceDownload) getIntent().getParcelableExtra(
				"resource")).getResId();
		 try {
			/* 向服务器端上传数据 */
			FileUploadService.getInstance().uploadVideo(
					QuestionAnswerActivity.this, //
					QuestionAnswerActivity.path,//
					str_params,//
					new AsyncHttpResponseHandler() {
						@Override
						public void onSuccess(int statusCode, Header[] headers,
								byte[] responseBody) {
							// After a voice answer is stored, the list is emptied and refetched from
							// offset 0.
							list.clear();
							pageIndex = 0;
							loadMoreData();
						}
						
						@Override
						public void onFailure(int statusCode, Header[] headers,
								byte[] responseBody, Throwable error) {
						}
					});
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	@Override
	public void onClick(View v) {
		// The audio button swaps the text row for the hold-to-talk panel and drops any chosen
		// images. The back arrow restores the text row, but imageSet stays hidden until an image
		// is added again.
		switch (v.getId()) {
		case R.id.question_upload_image2:
			layout_video.setVisibility(View.VISIBLE);
			iv_pic.setVisibility(View.GONE);
			iv_video.setVisibility(View.GONE);
			btn_send.setVisibility(View.GONE);
			et_answer.setVisibility(View.GONE);
			imageSet.setVisibility(View.GONE);
			clearImage();
			break;
		case R.id.iv_back_text:
			layout_video.setVisibility(View.GONE);
			iv_pic.setVisibility(View.VISIBLE);
			iv_video.setVisibility(View.VISIBLE);
			btn_send.setVisibility(View.VISIBLE);
			et_answer.setVisibility(View.VISIBLE);
			break;
		case R.id.question_upload_image:
			// The result for request code 2 compresses this same file, so it must be created
			// before the chooser dialog opens.
			file = CompressImageUtil.createPicture(QuestionAnswerActivity.this);
			DialogUtil.createDialog(QuestionAnswerActivity.this, mInflater,
					file, false);
			break;
		case R.id.btn_send_info:
			send();
			break;
		default:
			break;
		}
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Request 2 returns one shot into file, and request 1 returns several picked paths in the
		// moreImagePath extra. Each image is counted, compressed by CompressImageUtil.scal and
		// uploaded on its own.
		switch (requestCode) {
		case 2:
			switch (resultCode) {
			case RESULT_OK:
				loadingDialog = new LoadingDialog(QuestionAnswerActivity.this,
						getString(R.string.uploading_image));
				loadingDialog.show();
				NewSpeakingActivity.imageCount++;
				File f = CompressImageUtil.scal(
						Uri.parse(file.getAbsolutePath()),
						QuestionAnswerActivity.this);
				upload(f.getAbsolutePath());
				break;

			default:
				break;
			}
			break;
		case 1:
			switch (resultCode) {
			case RESULT_OK:
				if (null != data) {
					loadingDialog = new LoadingDialog(QuestionAnswerActivity.this,
							getString(R.string.uploading_image));
					String[] filePaths = data
							.getStringArrayExtra("moreImagePath");
					for (int i = 0; i < filePaths.length; i++) {
						NewSpeakingActivity.imageCount++;
						File f = CompressImageUtil.scal(Uri.parse(filePaths[i]),
								QuestionAnswerActivity.this);
						upload(f.getAbsolutePath());
					}
				}
				break;
			default:
				break;
			}
		default:
			break;
		}
	}
	
	private void upload(final String absolutePath) {
		// Uploads one compressed image. The JSON reply's fileName is what the post refers to,
		// while the thumbnail is drawn from the local file.
		try {
			/* 向服务器端上传数据 */
			FileUploadService.getInstance().uploadFile(QuestionAnswerActivity.this,
					absolutePath, new AsyncHttpResponseHandler() {
						@Override
						public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
							// At most 3 uploaded images are kept. A further successful upload is
							// not added to paths or shown; a toast tells the limit.
							if (paths.size() < 3) {
								try {
									JSONObject obj = new JSONObject(new String(responseBody));
									paths.add(obj.getString("fileName"));
									HashMap<String, Object> hash = new HashMap<String, Object>();
									hash.put("filePath", absolutePath);
									hash.put("isLocal", true);
									filePaths.add(hash);
									displayerImage();
								} catch (JSONException e) {
									e.printStackTrace();
								}
							} else {
								StringBuffer sbf = new StringBuffer();
								sbf.append(
										QuestionAnswerActivity.this
												.getString(R.string.no_than_three))
										.append(3)
										.append(QuestionAnswerActivity.this
												.getString(R.string.zhang));
								ToastUtil.show(QuestionAnswerActivity.this, sbf.toString());
							}
							loadingDialog.dismiss();
						}

						@Override
						public void onFailure(int statusCode, Header[] headers,
								byte[] responseBody, Throwable error) {
							// Undoes the count raised before this upload started.
							NewSpeakingActivity.imageCount--;
							loadingDialog.dismiss();
						}
					});
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/*
	 * 显示图片
	 */
	public void displayerImage() {
		imageSet.setVisibility(View.VISIBLE);
		final ImageView imageView = new ImageView(this);
		imageView.setScaleType(ScaleType.CENTER_CROP);
		LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
				getResources().getDimensionPixelSize(
						R.dimen.image_width_small), getResources()
						.getDimensionPixelSize(R.dimen.image_width_small));
		params.leftMargin = getResources().getDimensionPixelSize(
				R.dimen.index_list_margin_2);
		// The thumbnail is appended last, so its child index equals the index of the entry just
		// added to filePaths; with two images shown, the third lands at index 2 and matches
		// filePaths.get(2).
		imageSet.addView(imageView, params);
		imageView.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// The index is read before removeView, since a removed child's indexOfChild is -1.
				// Removing the same index from both lists keeps them aligned with the remaining
				// children.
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
		ImageUtil.loadLocalImage(filePaths.get(imageSet.indexOfChild(imageView)).get("filePath")
				.toString(), imageView, 8);
	}
	
	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		super.onWindowFocusChanged(hasFocus);
	}

	@Override
	public void initView() {
		iv_pic = (ImageView) findViewById(R.id.question_upload_image);
		btn_send = (Button) findViewById(R.id.btn_send_info);
		et_answer = (EditText) findViewById(R.id.et_send_info);
		iv_video = (ImageView) findViewById(R.id.question_upload_image2);
		rl_answer_listbottom = (RelativeLayout) findViewById(R.id.rl_answer_listbottom);
		btn_video = (Button) findViewById(R.id.btn_video);
		layout_video = (LinearLayout) findViewById(R.id.layout_video);
		iv_back_text = (ImageView) findViewById(R.id.iv_back_text);
		imageSet = (LinearLayout) findViewById(R.id.show_question_images);
		iv_animation = (ImageView) findViewById(R.id.iv_animation);
		
		iv_back_text.setOnClickListener(this);
		btn_video.setOnClickListener(this);
		iv_video.setOnClickListener(this);
		btn_send.setOnClickListener(this);
		iv_pic.setOnClickListener(this);
		
		// A press starts recording, and a release stops it and uploads the clip unless it was
		// cancelled. Returning false leaves the event to the Button as well.
		btn_video.setOnTouchListener(new OnTouchListener() {
			public boolean onTouch(View v, MotionEvent event) {
				x2 = event.getX();
				y2 = event.getY();
				// 上滑超过50像素则取消发送
				if (y1 - y2 > 50) {
					// This test runs on every event, before the switch. Example: pressed at y1=200
					// and dragged to y2=140 gives 60 > 50, so the release skips the upload. The
					// coordinates are then zeroed, so later moves are compared against 0.
					if(animationDrawable != null && animationDrawable.isRunning()){
						animationDrawable.stop();
					}
					iscancel = true;
					iv_animation.setImageResource(R.drawable.refuse_send);
					x1 = 0;
					y1 = 0;
					x2 = 0;
					y2 = 0;
				}
				switch (event.getAction()) {
				case MotionEvent.ACTION_DOWN:
					// A new press clears any earlier cancel; the test above has already run
					// against the previous press's y1.
					iscancel = false;
					x1 = event.getX();
					y1 = event.getY();
					// Any earlier recording at path is deleted, so each press records into a fresh
					// file.
					File file = new File(path);
					if (file.exists()) {
						file.delete();
					}
					try {
						file.createNewFile();
					} catch (IOException e1) {
						e1.printStackTrace();
					}

					btn_video.setBackgroundResource(R.drawable.up_to_end);
					btn_video.setText("松开结束");
					btn_video.setTextColor(getResources().getColor(R.color.white));
					// MediaRecorder needs this order: source, then output format, then encoder and
					// output file, then prepare and start. A new recorder is made for each press.
					mrecorder = new MediaRecorder();
					mrecorder.setAudioSource(MediaRecorder.AudioSource.MIC);
					mrecorder
							.setOutputFormat(MediaRecorder.OutputFormat.THREE_GPP);

					mrecorder.setAudioEncoder(MediaRecorder.AudioEncoder.AAC);
					mrecorder.setOutputFile(path);
					try {
						mrecorder.prepare();
						mrecorder.start();
						
						iv_animation.setImageResource(R.drawable.video_animation);
						iv_animation.setVisibility(View.VISIBLE);
						animationDrawable = (AnimationDrawable) iv_animation.getDrawable();
						animationDrawable.start();
					} catch (RuntimeException e) {
						// start() throws a RuntimeException when the microphone is busy; then
						// animationDrawable is still null on the first press.
						e.printStackTrace();
					} catch (IOException e) {
						e.printStackTrace();
					}
					break;
				case MotionEvent.ACTION_UP:
					// stop() is only valid after start() succeeded in ACTION_DOWN and something
					// was recorded; else it throws and there is nothing to send. The recorder is
					// released after every press.
					try {
						mrecorder.stop();
					} catch (RuntimeException e) {
						iscancel = true;
					}
					mrecorder.release();
					btn_video.setBackgroundResource(R.drawable.press_to_speak);
					if (animationDrawable != null && animationDrawable.isRunning()) {
						animationDrawable.stop();
					}
					iv_animation.setVisibility(View.GONE);
					btn_video.setBackgroundResource(R.drawable.press_to_speak);
					btn_video.setText("按住说话");
					btn_video.setTextColor(getResources().getColor(R.color.background_gray));
					if (!iscancel) {
						upload();
					}
					break;
				}
				return false;
			}
		});
		
		// The footer is added here, before initData sets the adapter.
		mListView = (ListView) findViewById(R.id.lv_common_info);
		mListView.setOnScrollListener(this);
		moreView = mInflater.inflate(R.layout.footer_more, null);
		tv_load_more = (TextView) moreView.findViewById(R.id.tv_load_more);
		pb_load_progress = (ProgressBar) moreView
				.findViewById(R.id.pb_load_progress);
		mListView.addFooterView(moreView);

		mIvBack = (ImageView) findViewById(R.id.iv_back);
		mIvBack.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				QuestionAnswerActivity.this.finish();
			}
		});
	}

	//加载数据
	@Override
	public void initData() {
		// resource supplies the resId used by the list, post and voice-upload requests.
		resource = getIntent().getParcelableExtra(
				"resource");
		mAdapter = new QuestionAdapter();
		mListView.setAdapter(mAdapter);
		mImageLoader = application.getImageLoader();
		mListView.setOnItemClickListener(new OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				// Positions at or past list.size() are the footer and open nothing.
				if (position < list.size()) {
					Intent intent = new Intent(QuestionAnswerActivity.this,
							AnswerListActivity.class);
					intent.putExtra("question", list.get(position));
					Log.i("mmtag", list.get(position).getVideo());
					intent.putExtra("onlyRead", false);
					startActivity(intent);
				}
			}
		});
	}
	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Resets the shared image count when this screen goes away.
		NewSpeakingActivity.imageCount = 0;
	}
	@Override
	protected void onPause() {
		super.onPause();
		// Stopping the ticker first keeps it from reading a released player.
		if (player != null) {
			if (progressTicker != null) {
				handler.removeCallbacks(progressTicker);
			}

			if (player.isPlaying()) {
				player.stop();
			}
			// Released whether it was playing, finished or still preparing, so none is left
			// behind; the next tap creates a new one.
			player.release();
			player = null;
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		// Each return to this screen, including from AnswerListActivity, drops the rows and
		// reloads from offset 0, so changes made elsewhere appear.
		pageIndex = 0;
		list.clear();
		mAdapter.notifyDataSetChanged();
		loadMoreData();
	}

	private void parseData(JSONObject response) {
		// Parses into a local list that shadows the field. A missing key or wrong type raises
		// JSONException, which stops the loop but keeps the rows read so far.
		List<Question> list = new ArrayList<Question>();
		LogUtil.i("whw", "question response=" + response.toString());
		try {
			JSONArray array = response.getJSONArray("DataList");
			int length = array.length();
			for (int i = 0; i < length; i++) {
				Question question = new Question();
				JSONObject jsonObj = array.getJSONObject(i);

				question.setId(jsonObj.getString("Id"));
				question.setUsername(jsonObj.getString("UserName"));
				question.setPicName(jsonObj.getString("PicName"));
				question.setCreateTime(jsonObj.getString("CreateTime"));
				question.setQuestionContent(jsonObj.getString("Content"));
				question.setUserId(jsonObj.getString("UserId"));
				question.setTotalAnswer(jsonObj.getInt("Count"));
				question.setImages(jsonObj.getString("Uploadpic"));
				question.setWhere(jsonObj.getString("ResourceName"));
				question.setVideo(jsonObj.getString("PhoneVideo"));
				list.add(question);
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
			// An empty page after a scroll undoes the advance. For example, offset 40 returning
			// nothing goes back to 20, so the next scroll asks for 40 again.
			if (pageIndex > 0)
				pageIndex -= 20;
			tv_load_more.setText(R.string.no_more_data);
			pb_load_progress.setVisibility(View.GONE);
		}
	}

	@Override
	public void onScroll(AbsListView view, int firstVisibleItem,
			int visibleItemCount, int totalItemCount) {
		//最后的编号
		lastItem = firstVisibleItem + visibleItemCount - 1;
	}

	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {
		// getCount excludes the footer, so lastItem equals it only when the footer is the last
		// visible view; with 20 rows, the footer is at 20. Loading starts only once scrolling has
		// stopped there.
		if (lastItem == mAdapter.getCount()
				&& scrollState == OnScrollListener.SCROLL_STATE_IDLE) {
			pageIndex += 20;
			loadMoreData();
		}
	}

	protected void loadMoreData() {
		// Requests one page of 20 answers for the resource at offset pageIndex; a reply goes
		// through parseData and then handler message 0.
		tv_load_more.setText(R.string.loading_data);//正在加载
		pb_load_progress.setVisibility(View.VISIBLE);
		Map<String, String> params = new HashMap<String, String>();
		params.put("method", "getanswerbyresourceid");
		params.put("resId", String.valueOf(resource.getResId()));
		params.put("pageIndex", String.valueOf(pageIndex));
		params.put("pageSize", String.valueOf(20));
		NetService.getInstance().request(this, "ServiceHandler/AnswerNoteHandler.ashx", params, //
						new Response.Listener<JSONObject>() {//     
								@Override
								public void onResponse(JSONObject response) {
									parseData(response);
									handler.sendEmptyMessage(0);
								}
								
						}, new Response.ErrorListener() {
								@Override
								public void onErrorResponse(VolleyError error) {
									// The page was not loaded: step back to its offset so the
									// next scroll asks again.
									if (pageIndex > 0)
										pageIndex -= 20;
									tv_load_more.setText(R.string.load_more_data);
									pb_load_progress.setVisibility(View.GONE);
								}
						});
	}

	// 根据答疑的ID删除答疑
	protected void delQuestionById(String id, final int position) {
		// Only a success result removes the row. Request errors are ignored, and the list stays as
		// it is.
		Map<String, String> params = new HashMap<String, String>();
		params.put("method", "delAnswerNote");
		params.put("Id", id);
		NetService.getInstance().request(this, 
										 "ServiceHandler/AnswerNoteHandler.ashx", params, //
										 new Response.Listener<JSONObject>() {
											@Override
											public void onResponse(JSONObject response) {
												parseResponse(response, position);
											}
										}, new Response.ErrorListener() {
											@Override
											public void onErrorResponse(VolleyError error) {
												
											}
										});
	}

	@Override
	public void onStop() {
		super.onStop();
		//取消请求队列的所有请求
		NetService.getInstance().cancleRequest(this);
	}

	/**
	 * position is the adapter position captured when the row was drawn; that index is removed from
	 * list when the server answers success.
	 */
	private void parseResponse(JSONObject response, int position) {
		try {
			String result = response.getString("result");
			if ("success".equals(result)) {
				ToastUtil.show(QuestionAnswerActivity.this, R.string.del_success);
				//删除数据源中的数据
				list.remove(position);
				//并且刷新页面
				mAdapter.notifyDataSetChanged();
			} else {
				ToastUtil.show(QuestionAnswerActivity.this, R.string.del_failure);
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Reads the activity's list directly. add appends without notifying, so its caller calls
	 * notifyDataSetChanged.
	 */
	private class QuestionAdapter extends BaseAdapter {

		public void add(List<Question> list) {
			QuestionAnswerActivity.this.list.addAll(list);
		}

		@Override
		public int getCount() {
			return list.size();
		}

		@Override
		public Object getItem(int position) {
			return list.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(final int position, View convertView,
				ViewGroup parent) {
			final Question question = list.get(position);
			final ViewHolder holder;//定义出holder
			// Rows are recycled through the tag, so every field, visibility and listener below is
			// set on each call to keep a reused view from showing another row's state.
			if (convertView != null) {
				holder = (ViewHolder) convertView.getTag();//复用holder
			} else {
				holder = new ViewHolder();//需要创建
				convertView = mInflater.inflate(R.layout.lv_item_question, null);
				holder.icon = (NetworkImageView) convertView.findViewById(R.id.question_head_icon);
				holder.username = (TextView) convertView.findViewById(R.id.tv_username);
				holder.createTime = (TextView) convertView.findViewById(R.id.tv_create_time);
				holder.questionContent = (TextView) convertView.findViewById(R.id.tv_content);
				/* 垃圾桶 */
				holder.rubbish = (ImageButton) convertView.findViewById(R.id.iv_rubbish);
				holder.totalAnswer = (TextView) convertView.findViewById(R.id.tv_num);
				holder.mWhere = (TextView) convertView.findViewById(R.id.question_come_where);
				holder.iv_video_play = (CircleProgressView) convertView.findViewById(R.id.iv_video_play);
				convertView.setTag(holder);//holder放到convertView中
			}
			// 设置头像等待图片
			holder.icon.setDefaultImageResId(R.drawable.default_picture);
			// 设置头像错误时的默认图片
			holder.icon.setErrorImageResId(R.drawable.default_picture);
			// 设置headpic该内容用来显示头像
			holder.icon.setImageUrl(ConstantUtil.IMAGE_BASE_URL
					+ question.getPicName(), mImageLoader);
			// 有删除权限或发表者ID和当前登录的ID一致就可以显示垃圾桶
			User user = application.getCurrentUser();
			// && binds tighter than ||, so this reads: a user is present and either holds the
			// DeleteKnowledge power or wrote the entry. A user with empty power but the same user
			// id still sees the bin.
			if ((user != null)
					&& (!TextUtils.isEmpty(user.getPower())
					&& user.getPower().contains("DeleteKnowledge")
					|| user.getUserId().equals(question.getUserId()))) {
				holder.rubbish.setVisibility(View.VISIBLE);
				holder.rubbish.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						deleteDialog(question.getId(), position);
					}
				});
			} else {
				holder.rubbish.setVisibility(View.GONE);
			}

			// Voice-only entries, with an audio name and empty text, show the play ring instead of
			// the text.
			if (!"".equals(question.getVideo())
					&& "".equals(question.getQuestionContent())) {
				holder.questionContent.setVisibility(View.GONE);
				holder.iv_video_play.setVisibility(View.VISIBLE);
			} else {
				holder.questionContent.setVisibility(View.VISIBLE);
				holder.iv_video_play.setVisibility(View.GONE);
			}

			holder.iv_video_play.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					try {
						// A tap while something plays stops it and resets the ring last started.
						// Tapping that same row only stops it; tapping any other row goes on to
						// start its own clip.
						if (player != null && player.isPlaying()) {
							player.stop();
							handler.removeCallbacks(progressTicker);
							video_play.setProgress(0);
							if (playPosition == position)
								return;
						}
						// url就是远程播放的地址
						String filePath = ConstantUtil.VIDEO_URL
								+ question.getVideo();
						// The old player is released before it is replaced.
						if (player != null) {
							player.release();
						}
						player = new MediaPlayer();
						player.setAudioStreamType(AudioManager.STREAM_MUSIC);
						player.setDataSource(filePath);
						// The remote source is prepared off the UI thread. Once it is ready,
						// getDuration is valid and playback starts.
						player.setOnPreparedListener(new OnPreparedListener() {
							@Override
							public void onPrepared(MediaPlayer mp) {
								holder.iv_video_play.setMaxProgress(player
										.getDuration());
								playedMillis = 0;
								progressTicker = new Runnable() {
									@Override
									public void run() {
										// Example: a 3000 ms clip gets a max of 3000, and the
										// ticker reposts until 60 steps of 50 ms reach it.
										playedMillis += 50;
										holder.iv_video_play.setProgress(playedMillis);
										if (playedMillis < player.getDuration()) {
											handler.postDelayed(this, 50);
										}
									}
								};
								handler.postDelayed(progressTicker, 1);
								player.start();
							}
						});
						player.prepareAsync();
						// Remembered so that a later tap can tell whether it hit the playing row
						// and reset the right ring.
						playPosition = position;
						video_play = holder.iv_video_play;
						player.setOnCompletionListener(new OnCompletionListener() {
							@Override
							public void onCompletion(MediaPlayer mp) {
								// Stops the ticker if playback ends before the counted time does,
								// and clears the ring.
								handler.removeCallbacks(progressTicker);
								holder.iv_video_play.setProgress(0);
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
			holder.username.setText(question.getUsername());
			holder.createTime.setText(question.getCreateTime());
			holder.questionContent.setText(question.getQuestionContent());
			holder.totalAnswer.setText(String.format(
					getString(R.string.answer_num), question.getTotalAnswer()));
			holder.mWhere.setText(getString(R.string.my_comment_where)
					+ question.getWhere());
			return convertView;
		}

		private class ViewHolder {
			NetworkImageView icon;
			TextView username;
			TextView createTime;
			TextView questionContent;
			/* 垃圾桶 */
			ImageButton rubbish;
			TextView totalAnswer;
			TextView mWhere;
			CircleProgressView iv_video_play;
		}
	}
	/*清空图片*/
	public void clearImage() {
		// Drops every chosen image together: the shared count, both aligned lists and the
		// thumbnails.
		NewSpeakingActivity.imageCount = 0;
		paths.clear();
		filePaths.clear();
		imageSet.removeAllViews();
		imageSet.setVisibility(View.GONE);
	}
	private String connectString() {
		// Joins the server names with ';' and no trailing separator, so [a.jpg, b.jpg] becomes
		// "a.jpg;b.jpg" and no images give an empty string.
		int size = paths.size();
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < size; i++) {
			if (i != (size - 1)) {
				sb.append(paths.get(i) + ";");
			} else {
				sb.append(paths.get(i));
			}
		}
		return sb.toString();
	}
	private void send() {
		String questionContent = et_answer.getText().toString();
		// The text must have at least 6 characters; shorter or empty text only shows a toast and
		// sends nothing.
		if (!TextUtils.isEmpty(questionContent) && (questionContent.length() >= 6)) {
			// 向服务器同步发出请求
			Map<String, String> params = new HashMap<String, String>();
			params.put("method", "addAnswerNote");// 为了分类不同类型URL
			params.put("resId",
					String.valueOf(((ResourceDownload) getIntent()
							.getParcelableExtra("resource")).getResId()));
			params.put("content", questionContent);
			params.put("uploadpic", connectString());
			// The button stays disabled until either callback runs, so a second tap cannot post
			// the same text while the request is pending.
			btn_send.setEnabled(false);
			NetService.getInstance().request(this, //
							"ServiceHandler/AnswerNoteHandler.ashx", 
							params, //
							new Response.Listener<JSONObject>() {
								@Override
								public void onResponse(JSONObject response) {
									btn_send.setEnabled(true);
									et_answer.setText("");
									InputMethodManager imm = (InputMethodManager) getSystemService(
											Context.INPUT_METHOD_SERVICE);
									imm.hideSoftInputFromWindow(
											getCurrentFocus().getWindowToken(),
											InputMethodManager.HIDE_NOT_ALWAYS);
									// On success the list, the chosen images and the shared image
									// count are cleared before the list is refetched from offset 0.
									list.clear();
									pageIndex = 0;
									clearImage();
									//发送成功后重新获取数据
									loadMoreData();
								}
							}, new Response.ErrorListener() {

								@Override
								public void onErrorResponse(VolleyError error) {
									LogUtil.i("whw",
											"NormalPostRequest getMessage ="
													+ error.getMessage());
									btn_send.setEnabled(true);
								}
							});
		} else {
			ToastUtil.show(QuestionAnswerActivity.this, R.string.not_null_comment_content);
		}
	}
	
	private void deleteDialog(final String id, final int position) {
		// Only the positive button deletes; the negative one does nothing beyond closing the
		// dialog.
		AlertDialog dialog = new AlertDialog.Builder(this)
				.setMessage(getString(R.string.is_delete))
				.setPositiveButton(getString(R.string.ok),
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								delQuestionById(id, position);
							}
						})
				.setNegativeButton(getString(R.string.cancel),
						new DialogInterface.OnClickListener() {

							@Override
							public void onClick(DialogInterface dialog, int which) {
							}
						}).create();
		dialog.show();
	}
}
