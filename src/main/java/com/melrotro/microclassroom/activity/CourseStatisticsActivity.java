/*
 * Lists courses ranked either by browse count or by attention count, drawing each as a horizontal
 * bar scaled against the first row after sorting. initData picks the ranking and the server method
 * from an intent extra. loadMoreData then fetches 20 rows at pageIndex, and on each reply
 * parseData appends them, sorts the list and works out the bar scale again. The AutoListView's
 * refresh callback resets the offset to 0 and its load callback moves it on by 20. A click opens
 * the chosen course in MicroCourseTwoActivity.
 */
package com.melrotro.microclassroom.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.melrotro.microclassroom.bean.CourseStatistics;
import com.melrotro.microclassroom.customview.AutoListView;
import com.melrotro.microclassroom.service.NetService;
import com.melrotro.microclassroom.util.LogUtil;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CourseStatisticsActivity extends BaseActivity implements
		AdapterView.OnItemClickListener, AutoListView.OnRefreshListener,
		AutoListView.OnLoadListener {

	private TextView mTvTitle;
	private TextView mTvDescription;
	private ImageView mIvBack;

	private LayoutInflater mInflater;

	private AutoListView mListView;
	private StatisticsCourseAdapter mAdapter;

	private List<CourseStatistics> list = new ArrayList<CourseStatistics>();
	/**
	 * 1 selects the browse-count ranking, and any other value selects the attention ranking.
	 */
	private int currentCourseStatistics;
	/**
	 * Row offset of the page last asked for, moved in steps of 20 to match the pageSize sent.
	 */
	private int pageIndex = 0;

	private int height;
	private int width;

	/**
	 * Bar width in pixels per count unit, set in parseData from the first row after sorting.
	 */
	private double average;

	/**
	 * Widest bar in pixels: the screen width less 60.
	 */
	private int maxWidth;
	/**
	 * Server method sent with each request, set once in initData from the ranking chosen.
	 */
	private String methodName = "";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_statistics_course);
		initView();
		initData();

	}

	@Override
	public void initView() {
		mInflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		mIvBack = (ImageView) findViewById(R.id.iv_back);
		mTvTitle = (TextView) findViewById(R.id.tv_title);
		mTvDescription = (TextView) findViewById(R.id.tv_description);
		mListView = (AutoListView) findViewById(R.id.statistics_list);
		mIvBack.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		mListView.setOnItemClickListener(this);
		mListView.setOnRefreshListener(this);
		mListView.setOnLoadListener(this);
	}

	@Override
	public void initData() {
		mListView.setPageSize(20);
		// If the extra is missing it defaults to 1, the browse-count ranking.
		currentCourseStatistics = getIntent().getIntExtra("statistcs", 1);
		mAdapter = new StatisticsCourseAdapter();
		mListView.setAdapter(mAdapter);
		if (currentCourseStatistics == 1) {
			mTvTitle.setText(getResources().getStringArray(R.array.statistics_list)[0]);
			mTvDescription.setText(R.string.browse_num);
			methodName = "hotcourse";
			loadMoreData("refresh");
		} else {
			mTvTitle.setText(getResources().getStringArray(R.array.statistics_list)[1]);
			mTvDescription.setText(R.string.attention_num);
			methodName = "courseattention";
			loadMoreData("refresh");
		}
	}

	/**
	 * loadType is either "load" or "refresh". A refresh clears the list only once its response
	 * arrives, so the old rows stay visible until then.
	 */
	protected void loadMoreData(final String loadType) {
		Map<String, String> params = new HashMap<String, String>();
		params.put("method", methodName);
		params.put("pageIndex", String.valueOf(pageIndex));
		params.put("pageSize", String.valueOf(20));
		NetService.getInstance().request(this, "ServiceHandler/StatisticsHandler.ashx",
				params, new Response.Listener<JSONObject>() {
					@Override
					public void onResponse(JSONObject response) {
						LogUtil.i("whw", "question response=" + response.toString());
						try {
							JSONArray array = response.getJSONArray("DataList");
							if ("load".equals(loadType)) {
								mListView.onLoadComplete();
							} else if ("refresh".equals(loadType)) {
								mListView.onRefreshComplete();
								list.clear();
							}
							parseData(array);
							mListView.setResultSize(array.length());
						} catch (JSONException e) {
							e.printStackTrace();
						}
					}
				}, new Response.ErrorListener() {

					@Override
					public void onErrorResponse(VolleyError error) {
						// The failed page was never added: onLoad's step is undone so the next
						// load asks for the same offset again, and the list leaves its loading state.
						if ("load".equals(loadType)) {
							pageIndex -= 20;
							mListView.onLoadComplete();
						} else if ("refresh".equals(loadType)) {
							mListView.onRefreshComplete();
							// The old rows stay, so the offset goes back to the last page they hold.
							pageIndex = list.size() - 20;
						}
					}
				});
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		NetService.getInstance().cancleRequest(this);
	}

	private void parseData(JSONArray array) {
		try {
			int length = array.length();
			for (int i = 0; i < length; i++) {
				CourseStatistics courseStatistics = new CourseStatistics();
				JSONObject obj = array.getJSONObject(i);
				courseStatistics.setName(obj.getString("Name"));
				courseStatistics.setNum(obj.getInt("ClickTotal"));
				courseStatistics.setId(obj.getString("Id"));
				list.add(courseStatistics);
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		if (list.size() > 0) {
			// Rows are sorted with the CourseStatistics comparator, and the scale comes from the
			// first row. Example: a screen 1080 px wide gives maxWidth 1020, and a first row of
			// 510 gives average 2.0.
			Collections.sort(list, new CourseStatistics.CourseStatisticsComparator());
			DisplayMetrics metric = new DisplayMetrics();
			getWindowManager().getDefaultDisplay().getMetrics(metric);
			height = metric.heightPixels; // 屏幕高度（像素）
			width = metric.widthPixels; // 屏幕宽度（像素）
			maxWidth = width - 60;
			average = maxWidth * 1.0 / list.get(0).getNum();
			LogUtil.i("whw", "average=" + average);
			mAdapter.notifyDataSetChanged();
		}
	}

	private class StatisticsCourseAdapter extends BaseAdapter {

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
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder holder;
			if (convertView != null) {
				holder = (ViewHolder) convertView.getTag();
			} else {
				holder = new ViewHolder();
				convertView = mInflater.inflate(R.layout.lv_item_statistic_histogram,
						null);
				holder.name = (TextView) convertView
						.findViewById(R.id.tv_statistics_course_name);
				holder.value = (TextView) convertView
						.findViewById(R.id.tv_statistics_course_value);
				holder.value2 = (TextView) convertView
						.findViewById(R.id.tv_statistics_course_value2);
				convertView.setTag(holder);
			}

			CourseStatistics stats = list.get(position);
			holder.name.setText(stats.getName());
			String numStr = String.valueOf(stats.getNum());
			// Text width of the count plus 10 px of padding, compared with the bar width below.
			int numStrWidth = (int) holder.value.getPaint().measureText(
					numStr)
					+ 10;
			// Bar width for this row. With average 2.0, a count of 30 gives 60 px.
			int bgWidth = (int) (average * stats.getNum());
			// When the count's text does not fit inside its bar, it goes into value2 beside the
			// bar and the bar's own text is cleared. Otherwise value2 is hidden, which also resets
			// recycled rows.
			if (numStrWidth >= bgWidth) {
				holder.value2.setVisibility(View.VISIBLE);
				holder.value2.setText(numStr);
				holder.value.setText("");
			} else {
				holder.value2.setVisibility(View.GONE);
				holder.value.setText(numStr);
			}
			// The value view itself is the bar, so its width is set on every bind.
			holder.value.setWidth(bgWidth);
			return convertView;

		}

		private class ViewHolder {

			TextView name;
			TextView value;
			TextView value2;

		}

	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
							long id) {
		// Click positions are one higher than list indices; position 0 is the header row.
		if (position > 0 && position - 1 < list.size()) {
			Intent intent = new Intent(this, MicroCourseTwoActivity.class);
			intent.putExtra("courseId", list.get(position - 1).getId());
			startActivity(intent);
		}
	}

	@Override
	public void onLoad() {
		// Moves on only while the offset is less than 20 rows past the rows held. Example: 20 rows
		// at offset 0 gives -20, so it advances to 20; offset 40 with 20 rows gives 20, so nothing
		// is fetched.
		if (pageIndex - list.size() < 20) {
			pageIndex += 20;
			loadMoreData("load");
		}
	}

	@Override
	public void onRefresh() {
		// A refresh always restarts at offset 0.
		pageIndex = 0;
		loadMoreData("refresh");

	}
}
