/*
 * Shows exam results as a table of exam name, total score and score, fetched 35 rows at a time.
 * onCreate calls initView, which finds the views, adds a loading footer and registers the scroll
 * listener. It then calls initData, which sets the title and adapter, adds a header row of column
 * titles and requests the first page. Each response from the statistics handler is appended to the
 * list field by parseData, after which the adapter is notified. Scrolling to the footer while idle
 * advances pageIndex and requests again; a failed request steps it back, and onDestroy cancels the
 * activity's requests.
 */
package com.melrotro.microclassroom.activity;

import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.melrotro.microclassroom.bean.StatisticsScore;
import com.melrotro.microclassroom.service.NetService;
import com.melrotro.microclassroom.util.LogUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PersonalExamStatisticsActivity extends BaseActivity implements
		AbsListView.OnScrollListener {

	private LayoutInflater mInflater;
	private StatisticsScoreAdapter mAdapter;

	private ImageView mIvBack;
	private TextView mTvTitle;
	private ListView mListView;

	private View moreView;
	private ProgressBar pb_load_progress;
	private TextView tv_load_more;

	/**
	 * Rows shown by the adapter. parseData appends each page's entries directly, so
	 * notifyDataSetChanged must follow.
	 */
	private List<StatisticsScore> list = new ArrayList<StatisticsScore>();
	private int pageSize = 35;

	/**
	 * Item offset sent to the server, growing by pageSize per request: 0, 35, 70.
	 */
	private int pageIndex = 0;
	private int lastItem;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_statistics_personal_exam);
		initView();
		initData();

	}

	@Override
	public void initView() {
		// The same inflater is handed to the adapter for its rows and is also used for the header
		// row.
		mInflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		mIvBack = (ImageView) findViewById(R.id.iv_back);
		mTvTitle = (TextView) findViewById(R.id.tv_title);
		mListView = (ListView) findViewById(R.id.lv_exam_type);

		moreView = getLayoutInflater().inflate(R.layout.footer_more, null);
		tv_load_more = (TextView) moreView.findViewById(R.id.tv_load_more);
		pb_load_progress = (ProgressBar) moreView
				.findViewById(R.id.pb_load_progress);
		mListView.addFooterView(moreView);
		mListView.setOnScrollListener(this);

		mIvBack.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				finish();
			}
		});

	}

	@Override
	public void initData() {
		// The title is the fifth entry, at index 4, of the statistics_list string array.
		mTvTitle.setText(getResources().getStringArray(R.array.statistics_list)[4]);
		mAdapter = new StatisticsScoreAdapter(mInflater);
		mListView.setAdapter(mAdapter);

		// The header reuses the row layout with the head background and white text, so its columns
		// line up with the data rows below it.
		View view = mInflater.inflate(R.layout.lv_item_personal_score, null);
		TextView name = (TextView) view.findViewById(R.id.exam_name);
		TextView total = (TextView) view.findViewById(R.id.exam_total_score);
		TextView score = (TextView) view.findViewById(R.id.exam_get_score);

		name.setBackgroundResource(R.drawable.row_head_bg);
		total.setBackgroundResource(R.drawable.row_head_bg);
		score.setBackgroundResource(R.drawable.row_head_bg);
		name.setText(R.string.exam_name);
		total.setText(R.string.exam_total_score);
		score.setText(R.string.exam_score);

		name.setTextColor(Color.WHITE);
		total.setTextColor(Color.WHITE);
		score.setTextColor(Color.WHITE);

		mListView.addHeaderView(view);

		// 加载个人成绩记录
		loadMoreData();

	}

	/**
	 * 加载更多数据
	 */
	protected void loadMoreData() {
		// The footer shows the loading text and spinner until parseData or the error handler
		// replaces them.
		tv_load_more.setText(R.string.loading_data);
		pb_load_progress.setVisibility(View.VISIBLE);

		Map<String, String> params = new HashMap<String, String>();
		params.put("method", "getsingleexam");
		params.put("pageIndex", String.valueOf(pageIndex));
		params.put("pageSize", String.valueOf(pageSize));
		NetService
				.getInstance()
				.request(this, "ServiceHandler/StatisticsHandler.ashx",
						params, new Response.Listener<JSONObject>() {

							@Override
							public void onResponse(JSONObject response) {
								parseData(response);
								// Runs after parseData has appended the page to the list, so the
								// ListView redraws with the new rows.
								mAdapter.notifyDataSetChanged();

							}
						}, new Response.ErrorListener() {

							@Override
							public void onErrorResponse(VolleyError error) {
								LogUtil.i("whw",
										"onErrorResponse=" + error.getMessage());
								// The failed page's offset is taken back, so the next scroll asks
								// for it again.
								pageIndex -= pageSize;
								tv_load_more.setText(R.string.load_more_data);
								pb_load_progress.setVisibility(View.GONE);

							}
						});

	}

	@Override
	public void onDestroy() {
		super.onDestroy();

		NetService.getInstance().cancleRequest(this);

	}

	private void parseData(JSONObject response) {
		LogUtil.i("whw", "response=" + response.toString());
		JSONArray array = null;
		try {
			// A missing or non-array DataList leaves array null and leads to the no-more-data
			// branch. A bad field partway through keeps the rows parsed before it.
			array = response.getJSONArray("DataList");
			for (int i = 0; i < array.length(); i++) {
				StatisticsScore table = new StatisticsScore();
				JSONObject obj = array.getJSONObject(i);
				table.setScore(obj.getInt("Score"));
				table.setExamName(obj.getString("ExamName"));
				table.setTotalScore(obj.getInt("ScoreTotal"));
				list.add(table);
			}
		} catch (JSONException e) {

			e.printStackTrace();
		}

		// The footer text follows how many entries the page had, not how many were added, so a
		// page whose first entry fails to parse still shows load-more.
		if (array != null && array.length() > 0) {
			tv_load_more.setText(R.string.load_more_data);
			pb_load_progress.setVisibility(View.GONE);
		} else {
			tv_load_more.setText(R.string.no_more_data);
			pb_load_progress.setVisibility(View.GONE);
		}

	}

	/**
	 * The ListView counts the header at index 0 and the footer at list.size() + 1. Subtracting 2
	 * rather than 1 therefore makes lastItem equal list.size() exactly when the footer is the last
	 * visible row: with 35 rows, firstVisibleItem 20 and 17 visible give 20 + 17 - 2 = 35.
	 */
	@Override
	public void onScroll(AbsListView view, int firstVisibleItem,
			int visibleItemCount, int totalItemCount) {
		// 计算最后可见条目的索引
		lastItem = firstVisibleItem + visibleItemCount - 2;
	}

	/**
	 * 当滚动的时候判断是否到底部
	 */
	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {
		LogUtil.i("dbz", "onScrollStateChanged");
		if (lastItem == mAdapter.getCount()
				&& scrollState == this.SCROLL_STATE_IDLE) {
			// Loads only while pageIndex is less than one page ahead of the rows held, so repeated
			// scrolls stop once the data runs out. With 35 rows, pageIndex 0 or 35 still allows a
			// request, but once empty pages push it to 70, 70 - 35 = 35 is not below 35 and
			// nothing more is sent.
			if (pageIndex - list.size() < pageSize) {
				pageIndex += pageSize;
				loadMoreData();
			}
		}
	}

	/**
	 * Reads the activity's list field directly. The ListView wraps this adapter with the header
	 * and footer, so getView receives positions counted from the first data row.
	 */
	public class StatisticsScoreAdapter extends BaseAdapter {

		private LayoutInflater mInflater;

		public StatisticsScoreAdapter(LayoutInflater inflater) {
			mInflater = inflater;

		}

		@Override
		public int getCount() {

			return list.size();
		}

		@Override
		public Object getItem(int position) {

			// Returns the boxed position, not the StatisticsScore.
			return position;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder viewHolder;
			// Recycled rows reuse the ViewHolder stored in the tag, so views are looked up only
			// when a row is first inflated.
			if (convertView != null) {
				viewHolder = (ViewHolder) convertView.getTag();
			} else {
				viewHolder = new ViewHolder();
				convertView = mInflater.inflate(R.layout.lv_item_personal_score,
						null);
				viewHolder.name = (TextView) convertView
						.findViewById(R.id.exam_name);
				viewHolder.total = (TextView) convertView
						.findViewById(R.id.exam_total_score);
				viewHolder.score = (TextView) convertView
						.findViewById(R.id.exam_get_score);
				convertView.setTag(viewHolder);
			}

			// Every data row gets the content background, in contrast to the header's head
			// background.
			viewHolder.name.setBackgroundResource(R.drawable.row_content_bg2);
			viewHolder.total.setBackgroundResource(R.drawable.row_content_bg2);
			viewHolder.score.setBackgroundResource(R.drawable.row_content_bg2);

			StatisticsScore statisticsScore = list.get(position);
			viewHolder.name.setText(statisticsScore.getExamName());
			viewHolder.total.setText(String.valueOf(statisticsScore
					.getTotalScore()));
			viewHolder.score.setText(String.valueOf(statisticsScore.getScore()));

			return convertView;
		}

		private class ViewHolder {
			TextView name;
			TextView total;
			TextView score;
		}

	}

}
