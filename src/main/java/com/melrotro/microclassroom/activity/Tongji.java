/*
 * Shows, for one question of an exam, each person's name, score and correct, wrong or not-done
 * state in a list. onCreate builds the views, then initData reads examId, papertype, subjectId and
 * position from the intent and sends the first request. Each response is parsed and appended to
 * list, which the adapter reads directly, and then the list view is refreshed. Stopping a scroll
 * at the bottom can send another request, and onStop asks NetService to cancel requests made for
 * this activity.
 */
package com.melrotro.microclassroom.activity;

import android.content.Context;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.melrotro.microclassroom.bean.Subject;
import com.melrotro.microclassroom.service.NetService;
import com.melrotro.microclassroom.util.LogUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Tongji extends BaseActivity implements AbsListView.OnScrollListener {
	private ListView mListView;
	private StatisticsScoreAdapter mAdapter;
	private LayoutInflater mInflater;
	private TextView mTvTitle;
	private ImageView back;
	private String examId;
	private String subjectId;
	private String papertype;
	private int position;
	private String text;
	private TextView mtihao;
	private int lastItem;
	/**
	 * Shared with the adapter: getCount and getView read it, and parseData only ever appends to
	 * it.
	 */
	private List<Subject> list = new ArrayList<Subject>();
	private int pageSize = 35;
	private int pageIndex = 0;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_tongji);
		initView();
		initData();
	}

	public void initView() {
		mtihao = (TextView) findViewById(R.id.tihao);

		mInflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		mListView = (ListView) findViewById(R.id.lv_exam_type);
		mListView.setOnScrollListener(this);
		mTvTitle = (TextView) findViewById(R.id.tv_title);
		text = String.valueOf(position);
		back = (ImageView) findViewById(R.id.iv_back);
		back.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
	}

	public void initData() {
		mTvTitle.setText(R.string.statistic);
		Intent intent = getIntent();
		if (intent != null) {
			examId = intent.getStringExtra("examId");
			papertype = intent.getStringExtra("papertype");
			subjectId = intent.getStringExtra("subjectId");
			// The field's current value, 0 on first launch, is the default when the extra is
			// absent.
			position = intent.getIntExtra("position", position);

			// The adapter exists before the first request, so the response callback can always
			// notify it.
			mAdapter = new StatisticsScoreAdapter(mInflater);
			mListView.setAdapter(mAdapter);
			loadMoreData();
		}
	}

	/**
	 * 加载更多答题统计
	 */
	private void loadMoreData() {
		String pos = String.valueOf(position);
		Map<String, String> params = new HashMap<String, String>();
		// The server picks the operation from method; examId, position, papertype and subjectId
		// choose which question's results come back.
		params.put("method", "getexamuseresult");
		params.put("examId", examId);
		params.put("position", pos);
		params.put("papertype", papertype);
		params.put("subjectId", subjectId);

		// Shows the question number, e.g. position 3 gives 第3题.
		mtihao.setText("第" + pos + "题");

		NetService.getInstance().request(this, "ServiceHandler/PaperHandler.ashx", params, new Response.Listener<JSONObject>() {
					@Override
					public void onResponse(JSONObject response) {
						parseData(response);
						// Notify comes after parseData, so the list already holds the new rows
						// when the view redraws.
						mAdapter.notifyDataSetChanged();
					}
				}, new Response.ErrorListener() {
					@Override
					public void onErrorResponse(VolleyError error) {
						// Failures are only logged; the list keeps the rows it already has.
						LogUtil.i("whw","NormalPostRequest getMessage =" + error.getMessage());
					}
				});
	}

	@Override
	public void onStop() {
		super.onStop();
		// Passes this activity, the same object given to request in loadMoreData, so the requests
		// made here are the ones cancelled.
		NetService.getInstance().cancleRequest(this);
	}

	/**
	 * 解析Json
	 * @param response 响应内容
	 */
	private void parseData(JSONObject response) {
		try {
			// A missing DataList or a bad field throws JSONException; rows parsed before that
			// point stay in list and the rest of the array is skipped.
			JSONArray dataList = response.getJSONArray("DataList");
			for (int i = 0; i < dataList.length(); i++) {
				JSONObject obj = dataList.getJSONObject(i);
				Subject table = new Subject();
				table.setname(obj.getString("Name"));
				table.setScore(obj.getInt("Score"));
				table.setIsTrue(obj.getString("IsTrue"));
				list.add(table);
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	@Override
	public void onScroll(AbsListView view, int firstVisibleItem,int visibleItemCount, int totalItemCount) {
		// e.g. a first visible row of 30 with 7 rows visible gives 35.
		lastItem = firstVisibleItem + visibleItemCount - 2;
	}

	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {
		// Another load starts only once scrolling has stopped and lastItem equals the row count,
		// e.g. 35 with 35 rows loaded.
		if ((lastItem == mAdapter.getCount()) && (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE)) {
			if ((pageIndex - list.size() < pageSize)) {
				// pageIndex grows by pageSize, 35, on each load.
				pageIndex = pageSize + pageIndex;
				loadMoreData();
			}
		}
	}

	public class StatisticsScoreAdapter extends BaseAdapter {
		private LayoutInflater mInflater;

		public StatisticsScoreAdapter(LayoutInflater mInflater) {
			this.mInflater = mInflater;
		}

		public int getCount() {
			return list.size();
		}

		public Object getItem(int position) {
			return position;
		}

		public long getItemId(int position) {
			return position;
		}

		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder holder = null;

			// A reused row keeps its holder in the tag, so findViewById runs only once per
			// inflated row.
			if (convertView != null) {
				holder = (ViewHolder) convertView.getTag();
			} else {
				holder = new ViewHolder();
				convertView = mInflater.inflate(R.layout.tongjione, null);
				holder.xinming = (TextView) convertView.findViewById(R.id.s_name);
				holder.fengshu = (TextView) convertView.findViewById(R.id.s_fengshu);
				holder.tongji = (TextView) convertView.findViewById(R.id.s_tongguo);
				// Captured from the freshly inflated row, before any setTextColor call, so it
				// holds the layout's own colors.
				holder.defaultColor = holder.tongji.getTextColors();
				convertView.setTag(holder);
			}

			holder.xinming.setBackgroundResource(R.drawable.row_content_bg2);
			holder.fengshu.setBackgroundResource(R.drawable.row_content_bg2);
			holder.tongji.setBackgroundResource(R.drawable.row_content_bg2);

			Subject subject = list.get(position);
			holder.xinming.setText(String.valueOf(subject.getname() ));
			holder.fengshu.setText(String.valueOf(subject.getScore() ));

			// Matching ignores case: OK or ok means correct, Error or error means wrong, and any
			// other value means not done and is shown in red.
			String tmpVal = subject.getIsTrue().toLowerCase();
			if (tmpVal.equals("ok")) {
				holder.tongji.setText("正确");
				// 复用的行可能已被设为红色，恢复默认颜色
				holder.tongji.setTextColor(holder.defaultColor);
			} else if (tmpVal.equals("error")) {
				holder.tongji.setText("错误");
				holder.tongji.setTextColor(getResources().getColor(R.color.red));
			} else {
				holder.tongji.setText("未做");
				holder.tongji.setTextColor(getResources().getColor(R.color.red));
			}
			return convertView;
		}

		private class ViewHolder {
			TextView xinming;
			TextView fengshu;
			TextView tongji;
			ColorStateList defaultColor;
		}
	}
}
