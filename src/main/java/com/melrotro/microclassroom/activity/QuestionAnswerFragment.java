/*
 * Shows the questions asked about the course passed in the fragment arguments, fetched 20 at a
 * time. Scrolling to the footer view loads the next page. onResume clears the list and loads from
 * offset 0 again, so it refreshes whenever the fragment comes back. Tapping a row opens its
 * answers in AnswerListActivity. Rows with a video and no text show a circular progress control.
 * That control plays the clip through one MediaPlayer shared by all rows, and a Handler ticker
 * advances the progress. The player is released in onPause, and requests sent by this fragment are
 * cancelled in onStop.
 */
package com.melrotro.microclassroom.activity;

import android.app.Fragment;
import android.content.Intent;
import android.graphics.drawable.AnimationDrawable;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.ImageLoader;
import com.android.volley.toolbox.NetworkImageView;
import com.melrotro.microclassroom.bean.Course;
import com.melrotro.microclassroom.bean.Question;
import com.melrotro.microclassroom.customview.CircleProgressView;
import com.melrotro.microclassroom.service.NetService;
import com.melrotro.microclassroom.util.ConstantUtil;
import com.melrotro.microclassroom.util.LogUtil;
import com.melrotro.microclassroom.util.ToastUtil;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class QuestionAnswerFragment extends Fragment implements
		AbsListView.OnScrollListener, View.OnClickListener {
	/**
	 * Adapter index of the last visible row, updated on every scroll; compared against the row
	 * count to detect that the footer is showing.
	 */
	private int lastItem;

	private QuestionAdapter mAdapter;
	private List<Question> list = new ArrayList<Question>();
	/**
	 * Offset of the page last requested, stepping by 20; it is sent as the "pageIndex" parameter.
	 */
	private int pageIndex = 0;
	private LayoutInflater mInflater;

	private Button mBtnQuestion;
	private View moreView;
	private TextView tv_load_more;
	private ListView mListView;
	private ProgressBar pb_load_progress;
	private Course course;
	// 请求的网络图片的Loader
	private ImageLoader mImageLoader;

	private View rootView;

	private Handler handler = new Handler();
	/**
	 * Repeating task that advances the progress of the row being played; removed when playback
	 * stops, completes or the fragment pauses.
	 */
	private Runnable progressTicker;

	protected MediaPlayer player;

	/**
	 * Adapter position of the row whose clip was started last, or -1 before any clip is played; a
	 * tap on that row while it plays only stops it.
	 */
	private int playPosition = -1;

	/**
	 * Elapsed time estimated by the ticker, in 50 ms steps, not read from the player.
	 */
	private int playedMillis;
	/**
	 * Progress control of the row that was started last, so another row's tap can reset it to 0.
	 */
	private CircleProgressView video_play;

	@Override
	public View onCreateView(final LayoutInflater inflater,
			final ViewGroup container, final Bundle savedInstanceState) {
		// The inflated view is kept across calls, so the list, the footer and the adapter are
		// built only once per fragment instance.
		if (null == rootView) {
			mInflater = inflater;
			rootView = mInflater.inflate(R.layout.fragment_common_course,
					container, false);
			initView(rootView);
			initData();
		}

		// A view kept from an earlier call may still be attached to its old container, and Android
		// refuses to add a child that already has a parent.
		ViewGroup parent = (ViewGroup) rootView.getParent();
		if (parent != null) {
			parent.removeView(rootView);
		}

		return rootView;
	}

	private void initView(View view) {
		mListView = (ListView) view.findViewById(R.id.lv_common_info);
		mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				// The footer occupies the position just after the last question, so this check
				// ignores taps on it.
				if (position < list.size()) {
					Intent intent = new Intent(QuestionAnswerFragment.this
							.getActivity(), AnswerListActivity.class);
					intent.putExtra("question", list.get(position));
					intent.putExtra("onlyRead", true);
					startActivity(intent);
				}
			}
		});
		mListView.setOnScrollListener(this);
		// 底部加载更多
		moreView = mInflater.inflate(R.layout.footer_more, null);
		tv_load_more = (TextView) moreView.findViewById(R.id.tv_load_more);
		pb_load_progress = (ProgressBar) moreView
				.findViewById(R.id.pb_load_progress);
		mListView.addFooterView(moreView);

		mBtnQuestion = (Button) view.findViewById(R.id.btn_input_info);
		mBtnQuestion.setOnClickListener(this);
		mBtnQuestion.setVisibility(View.GONE);
	}

	@Override
	public void onPause() {
		super.onPause();
		if (null != player) {
			if (progressTicker != null) {
				handler.removeCallbacks(progressTicker);
			}
			if (player.isPlaying()) {
				player.stop();
			}
			// Released whether it was playing, finished or still preparing; the next tap creates
			// a new one.
			player.release();
			player = null;
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btn_input_info:
			Intent intent = new Intent(this.getActivity(),
					QuestionActivity.class);
			LogUtil.i("whw", "course=" + course.getId());
			intent.putExtra("courseId", course.getId());
			startActivity(intent);
			break;
		default:
			break;
		}
	}

	private void initData() {
		mBtnQuestion.setText(R.string.course_question);
		course = getArguments().getParcelable("course");

		mAdapter = new QuestionAdapter();
		mListView.setAdapter(mAdapter);

		// 取得ImageLoader的实例
		mImageLoader = MicroCourseTwoActivity.application.getImageLoader();
	}

	@Override
	public void onResume() {
		super.onResume();

		// 重新从第一页请求数据
		pageIndex = 0;
		list.clear();
		mAdapter.notifyDataSetChanged();

		loadMoreData();
	}

	/**
	 * 解析JSONObject
	 * 
	 * @param response
	 */
	private void parseData(JSONObject response) {
		LogUtil.i("whw", "question response=" + response.toString());

		// This local list holds only the page just received and shadows the field; rows parsed
		// before a JSON error are still added.
		List<Question> list = new ArrayList<Question>();

		try {
			JSONArray array = response.getJSONArray("DataList");

			int length = array.length();

			for (int i = 0; i < length; i++) {
				Question question = new Question();
				JSONObject obj = array.getJSONObject(i);
				question.setId(obj.getString("Id"));
				question.setUsername(obj.getString("UserName"));
				question.setPicName(obj.getString("PicName"));
				question.setCreateTime(obj.getString("CreateTime"));
				question.setQuestionContent(obj.getString("Content"));
				question.setUserId(obj.getString("UserId"));
				question.setTotalAnswer(obj.getInt("Count"));
				question.setImages(obj.getString("Uploadpic"));
				question.setWhere(obj.getString("ResourceName"));
				question.setVideo(obj.getString("PhoneVideo"));
				list.add(question);
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}

		// 首先判断是否还有数据
		if (list.size() > 0) {
			mAdapter.add(list);
			mAdapter.notifyDataSetChanged();

			tv_load_more.setText(R.string.load_more_data);
			pb_load_progress.setVisibility(View.GONE);
		} else {
			// An empty page steps the offset back, e.g. 40 becomes 20, so the next scroll to the
			// footer asks for offset 40 again.
			if (pageIndex > 0) {
				pageIndex -= 20;
			}
			tv_load_more.setText(R.string.no_more_data);
			pb_load_progress.setVisibility(View.GONE);
		}
	}

	@Override
	public void onScroll(AbsListView view, int firstVisibleItem,
			int visibleItemCount, int totalItemCount) {
		// Example: with 20 questions and the footer at index 20, rows 12 to 20 visible give
		// firstVisibleItem 12 and visibleItemCount 9, so lastItem is 20.
		lastItem = firstVisibleItem + visibleItemCount - 1;
	}

	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {
		// Loads only when the footer is the last visible row and scrolling has come to rest, so
		// one fling triggers at most one request.
		if (lastItem == mAdapter.getCount()
				&& scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE) {
			// 加载更多功能的代码
			LogUtil.i("whw", "load more");
			pageIndex += 20;

			loadMoreData();
		}
	}

	/**
	 * 加载更多数据数据
	 */
	protected void loadMoreData() {
		/** 正在加载更多 */
		tv_load_more.setText(R.string.loading_data);
		pb_load_progress.setVisibility(View.VISIBLE);

		Map<String, String> params = new HashMap<String, String>();
		params.put("method", "getanswerbycourseid");
		params.put("courseId", course.getId());
		params.put("pageIndex", String.valueOf(pageIndex));
		params.put("pageSize", String.valueOf(20));

		NetService.getInstance().request(this,
				"ServiceHandler/AnswerNoteHandler.ashx", params,
				new Response.Listener<JSONObject>() {
					@Override
					public void onResponse(JSONObject response) {
						Log.i("mtag","66"+response.toString());
						parseData(response);
					}
				}, new Response.ErrorListener() {
					@Override
					public void onErrorResponse(VolleyError error) {
						LogUtil.i("whw", "NormalPostRequest getMessage ="
								+ error.getMessage());
						// The page was not loaded: step back to its offset so the next scroll
						// asks again.
						if (pageIndex > 0) {
							pageIndex -= 20;
						}
						tv_load_more.setText(R.string.load_more_data);
						pb_load_progress.setVisibility(View.GONE);
					}
				});
	}

	/**
	 * 通过ID删除问题
	 */
	protected void delQuestionById(String id, final int position) {
		LogUtil.i("whw", "delQuestionById=" + id);

		Map<String, String> params = new HashMap<String, String>();
		params.put("method", "delQuestion");
		params.put("id", id);

		NetService.getInstance().request(this,
				"ServiceHandler/QuestionHandler.ashx", params,
				new Response.Listener<JSONObject>() {
					@Override
					public void onResponse(JSONObject response) {
						parseResponse(response, position);
					}
				}, new Response.ErrorListener() {
					@Override
					public void onErrorResponse(VolleyError error) {
						LogUtil.i("whw", "NormalPostRequest1 getMessage ="
								+ error.getMessage());
					}
				});
	}

	@Override
	public void onStop() {
		super.onStop();
		NetService.getInstance().cancleRequest(this);
	}

	/**
	 * 后对删除问题请求回调的处理
	 */
	private void parseResponse(JSONObject response, int position) {
		LogUtil.i("whw", "parseResponse response=" + response.toString());
		try {
			int result = response.getInt("Status");
			// Only Status 1 counts as deleted; a missing Status throws and is only logged, with no
			// toast.
			if (result == 1) {
				ToastUtil.show(this.getActivity(), R.string.del_success);
				list.remove(position);
				mAdapter.notifyDataSetChanged();
			} else {
				ToastUtil.show(this.getActivity(), R.string.del_failure);
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	private class QuestionAdapter extends BaseAdapter {
		/**
		 * 添加加载进来的数据
		 * 
		 * @param questions
		 *            加载进来的数据
		 */
		public void add(List<Question> questions) {
			list.addAll(questions);
		}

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

		protected AnimationDrawable animationDrawable;

		@Override
		public View getView(final int position, View view, ViewGroup parent) {
			// Rows are read straight from the fragment's list, which add(), onResume and
			// parseResponse all change before calling notifyDataSetChanged.
			final Question question = list.get(position);
			final ViewHolder viewHolder;

			if (null != view) {
				viewHolder = (ViewHolder) view.getTag();
			} else {
				viewHolder = new ViewHolder();
				view = mInflater.inflate(R.layout.lv_item_question, null);
				viewHolder.icon = (NetworkImageView) view
						.findViewById(R.id.question_head_icon);
				viewHolder.username = (TextView) view
						.findViewById(R.id.tv_username);
				viewHolder.createTime = (TextView) view
						.findViewById(R.id.tv_create_time);
				viewHolder.questionContent = (TextView) view
						.findViewById(R.id.tv_content);
				viewHolder.rubbish = (ImageButton) view
						.findViewById(R.id.iv_rubbish);
				viewHolder.totalAnswer = (TextView) view
						.findViewById(R.id.tv_num);
				viewHolder.mWhere = (TextView) view
						.findViewById(R.id.question_come_where);
				viewHolder.iv_play_video = (CircleProgressView) view
						.findViewById(R.id.iv_video_play);
				view.setTag(viewHolder);
			}

			// The default picture shows while the network image loads and when it fails.
			viewHolder.icon.setDefaultImageResId(R.drawable.default_picture);
			viewHolder.icon.setErrorImageResId(R.drawable.default_picture);
			viewHolder.icon.setImageUrl(new StringBuilder().append(
					ConstantUtil.IMAGE_BASE_URL).append(question.getPicName())
					.toString(), mImageLoader);

			// The player is offered only for video-only questions; a question with text shows the
			// text even when it also has a video.
			if (!"".equals(question.getVideo())
					&& "".equals(question.getQuestionContent())) {
				viewHolder.iv_play_video.setVisibility(View.VISIBLE);
				viewHolder.questionContent.setVisibility(View.GONE);
			} else {
				viewHolder.iv_play_video.setVisibility(View.GONE);
				viewHolder.questionContent.setVisibility(View.VISIBLE);
			}
			viewHolder.iv_play_video.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					try {
						String filePath = ConstantUtil.VIDEO_URL
								+ question.getVideo();
						// 正在播放时先停止；再次点击同一条则只停止
						if (null != player) {
							if (player.isPlaying()) {
								player.stop();
								handler.removeCallbacks(progressTicker);
								video_play.setProgress(0);
								// A tap on the row that is playing stops it and returns, so a
								// second tap acts as a stop button.
								if (playPosition == position) {
									return;
								}
							}
						}
						// The old player is released before it is replaced.
						if (null != player) {
							player.release();
						}
						player = new MediaPlayer();
						player.setAudioStreamType(AudioManager.STREAM_MUSIC);
						player.setDataSource(filePath);
						// The remote clip is prepared off the UI thread; once it is ready,
						// getDuration() is valid and playback starts.
						player.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
							public void onPrepared(MediaPlayer mp) {
								viewHolder.iv_play_video.setMaxProgress(player
										.getDuration());
								playedMillis = 0;
								progressTicker = new Runnable() {
									public void run() {
										playedMillis = playedMillis + 50;
										viewHolder.iv_play_video.setProgress(playedMillis);
										if (playedMillis < player.getDuration()) {
											handler.postDelayed(this, 50);
										}
									}
								};
								// Example: for a 3000 ms clip the ticker runs about 60 times at 50
								// ms each, then stops reposting once playedMillis reaches the
								// duration.
								handler.postDelayed(progressTicker, 1);
								player.start();
							}
						});
						player.prepareAsync();
						// Set right after prepareAsync returns, before preparation ends, so a tap
						// during preparation finds the player not yet playing and does not stop
						// it.
						playPosition = position;
						video_play = viewHolder.iv_play_video;
						player.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
							public void onCompletion(MediaPlayer mp) {
								// Stops the ticker and resets this row's control even if the
								// ticker has not reached the duration.
								handler.removeCallbacks(progressTicker);
								viewHolder.iv_play_video.setProgress(0);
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

			LogUtil.i("whw", "QuestionContent=" + question.getQuestionContent()
					+ "   GONE");
			viewHolder.rubbish.setVisibility(View.GONE);

			viewHolder.username.setText(question.getUsername());
			viewHolder.createTime.setText(question.getCreateTime());
			viewHolder.questionContent.setText(question.getQuestionContent());
			// 回答数显示
			viewHolder.totalAnswer.setText(String.format(
					getString(R.string.answer_num), question.getTotalAnswer()));
			viewHolder.mWhere.setText(new StringBuilder().append(
					getString(R.string.my_comment_where)).append(
					question.getWhere()).toString());

			return view;
		}

		/**
		 * ViewHolder
		 */
		private class ViewHolder {
			NetworkImageView icon;
			TextView username;
			TextView createTime;
			TextView questionContent;
			ImageButton rubbish;
			TextView totalAnswer;
			TextView mWhere;
			CircleProgressView iv_play_video;
		}
	}
}
