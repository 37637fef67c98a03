/*
 * Lists the signed-in user's questions from a server handler, a page at a time, and lets each one
 * be opened in a detail screen or deleted after a confirm dialog. loadData posts an offset and a
 * page size. parseData appends the returned rows to questionData, the same list the ViewAdapter
 * draws, and resets the footer row that serves as the load-more indicator. Stopping a scroll with
 * the footer in view advances pageIndex and calls loadData again, while a failed page or a
 * confirmed delete moves pageIndex back. initView must run before initData, since the user, footer
 * views and list it sets are used by every later call.
 */
package com.melrotro.microclassroom.activity;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AbsListView.OnScrollListener;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.Response.ErrorListener;
import com.android.volley.Response.Listener;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.ImageLoader;
import com.android.volley.toolbox.NetworkImageView;
import com.melrotro.microclassroom.bean.User;
import com.melrotro.microclassroom.service.NetService;
import com.melrotro.microclassroom.util.ConstantUtil;
import com.melrotro.microclassroom.util.LogUtil;
import com.melrotro.microclassroom.util.ToastUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 我的提问
 */
public class MyQuestionActivity extends BaseActivity implements
		OnClickListener, OnItemClickListener, OnScrollListener {

	private ListView lvQuestion;
	/**
	 * Each row is a map with the keys id, content, time, where, number and images. The adapter
	 * holds this same list, so rows added or removed here appear after notifyDataSetChanged.
	 */
	private ArrayList<HashMap<String, Object>> questionData;
	private ViewAdapter viewAd;
	private ImageView ivBack;
	private ImageLoader mImageLoader;
	private LinearLayout noContentLayout;
	private View moreView;
	private TextView tv_load_more;
	private ProgressBar pb_load_progress;
	private User user;
	/**
	 * Rows asked for per request; also the step by which pageIndex moves forward on scroll and
	 * back on a failed load.
	 */
	private int pageSize = 20;
	/**
	 * A row offset rather than a page number: 0, then 20, 40 and so on, less one for each deleted
	 * row.
	 */
	private int pageIndex = 0;
	/**
	 * lastItem is the list position of the last visible row, updated on every scroll; index holds
	 * the row to remove once a delete is confirmed.
	 */
	private int lastItem, index;
	private LayoutInflater layoutInflater;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_my_question);
		layoutInflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		initView();
		initData();
	}

	@Override
	public void initView() {
		// The current user supplies the userId for every request, and the picture and name shown
		// on each row.
		user = application.getCurrentUser();
		ivBack = (ImageView) findViewById(R.id.iv_back);
		lvQuestion = (ListView) findViewById(R.id.my_question_list);
		noContentLayout = (LinearLayout) findViewById(R.id.my_question_no_content);
		questionData = new ArrayList<HashMap<String, Object>>();

		ivBack.setOnClickListener(this);
		lvQuestion.setOnItemClickListener(this);
		lvQuestion.setOnScrollListener(this);

		moreView = layoutInflater.inflate(R.layout.footer_more, null);
		tv_load_more = (TextView) moreView.findViewById(R.id.tv_load_more);
		pb_load_progress = (ProgressBar) moreView
				.findViewById(R.id.pb_load_progress);
		// The footer is added here, ahead of setAdapter in initData, because older Android
		// versions reject addFooterView once an adapter is set.
		lvQuestion.addFooterView(moreView);
	}

	@Override
	public void initData() {
		mImageLoader = application.getImageLoader();
		viewAd = new ViewAdapter(questionData);
		lvQuestion.setAdapter(viewAd);
		loadData();
	}

	public void loadData() {
		// The footer shows the loading state until a response, a failure or an empty page resets
		// it.
		tv_load_more.setText(R.string.loading_data);
		pb_load_progress.setVisibility(View.VISIBLE);

		Map<String, String> params = new HashMap<String, String>();
		params.put("method", "getMyQuestion");
		params.put("userId", user.getUserId());
		params.put("pageIndex", String.valueOf(pageIndex));
		params.put("pageSize", String.valueOf(pageSize));

		// Requests are tagged with this activity, so onDestroy can cancel them all at once.
		NetService.getInstance().request(this,
				"ServiceHandler/QuestionHandler.ashx", params,
				new Listener<JSONObject>() {

					@Override
					public void onResponse(JSONObject response) {
						try {
							LogUtil.i("dbz", response.toString());
							if (TextUtils.isEmpty(response.toString())) {
								ToastUtil.show(MyQuestionActivity.this,
										R.string.load_fail, Toast.LENGTH_SHORT);
								pb_load_progress.setVisibility(View.GONE);
								return;
							} else {
								// A response without DataList throws here and falls into the catch
								// below, which shows the load-failure toast.
								JSONArray jsonArr = response
										.getJSONArray("DataList");
								parseData(jsonArr);

								// Checked after the append, so the empty view shows only when no
								// page so far has brought any rows.
								if (questionData.size() > 0) {
									noContentLayout.setVisibility(View.GONE);
									lvQuestion.setVisibility(View.VISIBLE);
								} else {
									noContentLayout.setVisibility(View.VISIBLE);
									lvQuestion.setVisibility(View.GONE);
								}
							}
						} catch (JSONException e) {
							ToastUtil.show(MyQuestionActivity.this,
									R.string.load_fail, Toast.LENGTH_SHORT);
							e.printStackTrace();
							pb_load_progress.setVisibility(View.GONE);
						}
					}
				}, new ErrorListener() {

					@Override
					public void onErrorResponse(VolleyError error) {
						ToastUtil.show(MyQuestionActivity.this,
								R.string.load_fail, Toast.LENGTH_SHORT);
						Log.e("dbz", "NormalPostRequest getMessage ="
								+ error.getMessage());
						// The page was not loaded: step back to its offset so the next scroll
						// asks again.
						if (pageIndex > 0) {
							pageIndex -= pageSize;
						}
						tv_load_more.setText(R.string.load_more_data);
						pb_load_progress.setVisibility(View.GONE);
					}
				});
	}

	/**
	 * Cancels pending requests so their callbacks do not update this screen once it is gone. A page
	 * still loading when a question is opened is kept, as nothing loads it again on return.
	 */
	@Override
	protected void onDestroy() {
		super.onDestroy();
		NetService.getInstance().cancleRequest(this);
	}

	/**
	 * Adds rows to the existing list rather than replacing it. An empty array only marks the
	 * footer as having no more data. A missing field throws partway through the loop, keeping the
	 * rows already added, which the adapter is then told of.
	 */
	public void parseData(JSONArray jsonArr) {
		try {
			if (jsonArr.length() > 0) {
				for (int i = 0; i < jsonArr.length(); i++) {
					HashMap<String, Object> hashmap = new HashMap<String, Object>();
					hashmap.put("id", jsonArr.getJSONObject(i).getString("Id"));
					hashmap.put("content",
							jsonArr.getJSONObject(i).getString("Content"));
					hashmap.put("time",
							jsonArr.getJSONObject(i).getString("CreateTime"));
					// getString turns a JSON null into the text "null", and getView checks for
					// that text to hide the course line.
					hashmap.put("where",
							jsonArr.getJSONObject(i).getString("CourseName"));
					hashmap.put("number",
							jsonArr.getJSONObject(i).getString("Num"));
					hashmap.put("images",
							jsonArr.getJSONObject(i).getString("Uploadpic"));
					questionData.add(hashmap);
				}
				viewAd.notifyDataSetChanged();
				tv_load_more.setText(R.string.load_more_data);
				pb_load_progress.setVisibility(View.GONE);
			} else {
				tv_load_more.setText(R.string.no_more_data);
				pb_load_progress.setVisibility(View.GONE);
			}
		} catch (JSONException e) {
			e.printStackTrace();
			viewAd.notifyDataSetChanged();
			tv_load_more.setText(R.string.load_more_data);
			pb_load_progress.setVisibility(View.GONE);
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.iv_back:
			finish();
			break;

		default:
			break;
		}
	}

	/**
	 * position and id are captured by the confirm listener, and position is copied into index only
	 * when the user confirms. delQuestion's callback then removes that row.
	 */
	public void alertDelDialog(int position, String id) {
		new AlertDialog.Builder(this)
				.setTitle(getString(R.string.is_delete))
				.setPositiveButton(getString(R.string.confirm),
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog,
									int whichButton) {

								Map<String, String> params = new HashMap<String, String>();
								params.put("method", "delMyQuestion");
								params.put("questionId", id);

								index = position;
								delQuestion(params);

							}
						})
				.setNegativeButton(getString(R.string.cancel),
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog,
									int whichButton) {
							}
						}).show();
	}

	/**
	 * Posts the delete with the params built by alertDelDialog. The list changes only when the
	 * result field reads "success"; any other result, a missing field or a network error just
	 * shows the failure toast.
	 */
	public void delQuestion(Map<String, String> params) {
		NetService.getInstance().request(this,
				"ServiceHandler/QuestionHandler.ashx", params,
				new Listener<JSONObject>() {

					@Override
					public void onResponse(JSONObject response) {
						try {
							LogUtil.i("dbz", response.toString());
							if ("success".equals(response.getString("result"))) {
								questionData.remove(index);
								// The server's later rows move up by one, and so does the offset
								// of the next page.
								pageIndex--;
								viewAd.notifyDataSetChanged();
							} else {
								ToastUtil.show(MyQuestionActivity.this,
										R.string.del_failure,
										Toast.LENGTH_SHORT);
							}
						} catch (JSONException e) {
							ToastUtil.show(MyQuestionActivity.this,
									R.string.del_failure, Toast.LENGTH_SHORT);
							e.printStackTrace();
						}
					}
				}, new ErrorListener() {

					@Override
					public void onErrorResponse(VolleyError error) {
						ToastUtil.show(MyQuestionActivity.this,
								R.string.del_failure, Toast.LENGTH_SHORT);
						Log.e("dbz", "NormalPostRequest getMessage ="
								+ error.getMessage());
					}
				});
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long rowId) {
		// The footer sits at position questionData.size(), so this check ignores taps on it. For
		// example, with 20 rows the footer is position 20.
		if (position < questionData.size()) {
			String id = questionData.get(position).get("id").toString();
			String content = questionData.get(position).get("content").toString();
			String time = questionData.get(position).get("time").toString();
			String number = questionData.get(position).get("number").toString();
			String images = questionData.get(position).get("images").toString();

			Intent intent = new Intent();
			intent.setClass(this, MyQuestionDetailActivity.class);
			intent.putExtra("questionID", id);
			intent.putExtra("content", content);
			intent.putExtra("time", time);
			intent.putExtra("number", number);
			intent.putExtra("images", images);
			startActivity(intent);
		}
	}

	/**
	 * Draws rows from the shared questionData list and recycles row views through a ViewHolder
	 * stored as each view's tag.
	 */
	class ViewAdapter extends BaseAdapter {

		private ArrayList<HashMap<String, Object>> data;
		private ViewHolder viewHolder;

		public ViewAdapter(ArrayList<HashMap<String, Object>> data) {
			this.data = data;
		}

		@Override
		public int getCount() {
			return data.size();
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
		public View getView(final int position, View view, ViewGroup parent) {
			// A recycled view already carries its holder, so the findViewById lookups run once per
			// inflated row.
			if (view != null) {
				viewHolder = (ViewHolder) view.getTag();
			} else {
				viewHolder = new ViewHolder();
				view = layoutInflater.inflate(R.layout.my_question_item, null);
				viewHolder.picture = (NetworkImageView) view
						.findViewById(R.id.my_question_picture);
				viewHolder.userName = (TextView) view
						.findViewById(R.id.my_question_username);
				viewHolder.questionContent = (TextView) view
						.findViewById(R.id.my_question_content);
				viewHolder.time = (TextView) view
						.findViewById(R.id.my_question_time);
				viewHolder.where = (TextView) view
						.findViewById(R.id.my_question_where);
				viewHolder.personno = (TextView) view
						.findViewById(R.id.my_question_peosonno);
				viewHolder.ibDel = (ImageView) view
						.findViewById(R.id.my_question_del);
				view.setTag(viewHolder);
			}

			viewHolder.picture.setDefaultImageResId(R.drawable.default_picture);
			viewHolder.picture.setErrorImageResId(R.drawable.default_picture);
			// Rows carry no author fields, so each one shows the current user's picture and name.
			viewHolder.picture.setImageUrl(ConstantUtil.IMAGE_BASE_URL + user.getPicture(), mImageLoader);
			viewHolder.userName.setText(user.getUserName());
			viewHolder.questionContent.setText(data.get(position).get("content")
					.toString());
			viewHolder.time.setText(data.get(position).get("time").toString());
			viewHolder.personno.setText(data.get(position).get("number")
					.toString()
					+ getString(R.string.my_question_answer));
			// The course line is hidden for the text "null" and made visible again otherwise,
			// because a recycled view may still have it hidden from an earlier row.
			if (data.get(position).get("where").toString().equals("null")) {
				viewHolder.where.setVisibility(View.GONE);
			} else {
				viewHolder.where.setVisibility(View.VISIBLE);
				viewHolder.where.setText(getString(R.string.my_comment_where)
						+ data.get(position).get("where").toString());
			}

			viewHolder.ibDel.setTag(position);
			// A new listener is made on each bind and captures this row's position, so a recycled
			// view deletes the row it now shows.
			viewHolder.ibDel.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					String id = data.get(position).get("id").toString();
					alertDelDialog(position, id);
				}
			});

			return view;
		}

		class ViewHolder {
			NetworkImageView picture;
			TextView userName, questionContent, time, where, personno;
			ImageView ibDel;
		}
	}

	@Override
	public void onScroll(AbsListView view, int firstVisibleItem,
			int visibleItemCount, int totalItemCount) {
		// For example, if the first visible row is 15 and 6 rows are visible, lastItem is 20.
		lastItem = firstVisibleItem + visibleItemCount - 1;
	}

	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {
		// The footer's position equals the row count, so this fires when the footer is on screen
		// and scrolling has stopped. With 20 rows, a lastItem of 20 matches getCount of 20.
		if (lastItem == viewAd.getCount()
				&& scrollState == OnScrollListener.SCROLL_STATE_IDLE) {
			// This stops advancing once pageIndex is pageSize or more past the loaded rows. With
			// 20 rows loaded, 0 - 20 = -20 passes and pageIndex becomes 20. If that page brings no
			// rows, 20 - 20 = 0 passes again and pageIndex becomes 40. Then 40 - 20 = 20 fails the
			// check, so loading stops.
			if ((pageIndex - questionData.size()) < pageSize) {
				pageIndex += pageSize;
				loadData();
			}
		}
	}
}
