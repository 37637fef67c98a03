/*
 * Shows one exam's students in pages, either with scores or, when the "ScoreTable" argument is
 * false, the students without a score. They appear in a ListView with a fixed header row and a
 * "load more" footer. onCreateView builds everything once and reuses rootView afterwards. initData
 * reads the arguments, adds the header and asks for the first page. loadMoreData posts to
 * StatisticsHandler.ashx with the item offset pageIndex and pageSize, and parseData appends rows
 * to the shared list the adapter reads. onScrollStateChanged moves pageIndex on by one page when
 * the footer is reached. The flag chooses the request method, the JSON keys and whether the score
 * column is shown.
 */
package com.melrotro.microclassroom.activity;

import android.app.Fragment;
import android.graphics.Color;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.melrotro.microclassroom.bean.ScoreTable;
import com.melrotro.microclassroom.service.NetService;
import com.melrotro.microclassroom.util.LogUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ScoreTableFragment extends Fragment implements
		AbsListView.OnScrollListener {

	private View rootView, moreView;
	private LayoutInflater mInflater;
	private ListView mListView;
	private ScoreTableAdapter mAdapter;
	private TextView tv_load_more;
	private ProgressBar pb_load_progress;
	private int examId;
	private boolean hasScore; // true for having score,false for there is no score
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// rootView survives view recreation, so inflation and the first request happen once per
		// fragment instance.
		if (rootView == null) {
			mInflater = inflater;
			rootView = inflater.inflate(R.layout.lv_score, container, false);
			moreView = inflater.inflate(R.layout.footer_more, null);
			tv_load_more = (TextView) moreView.findViewById(R.id.tv_load_more);
			pb_load_progress = (ProgressBar) moreView
					.findViewById(R.id.pb_load_progress);
			initView();
			initData();
		}
		// A view can have only one parent, so a cached rootView still attached to an old container
		// is detached before being returned.
		ViewGroup parent = (ViewGroup) rootView.getParent();
		if (parent != null) {
			parent.removeView(rootView);
		}
		return rootView;
	}

	private void initView() {
		mListView = (ListView) rootView.findViewById(R.id.lv_score);
		mListView.addFooterView(moreView);
		mListView.setOnScrollListener(this);
		
	}

	private void initData() {
		Bundle bundle = getArguments();
		// getArguments() must not be null here or this line throws NullPointerException; missing
		// keys yield 0 and false.
		examId = bundle.getInt("examId");
		hasScore = bundle.getBoolean("ScoreTable");
		mAdapter = new ScoreTableAdapter(mInflater);
		mListView.setAdapter(mAdapter);
		// 加一个空行作为 标题行
		View view = mInflater.inflate(R.layout.lv_item_score_table, null);
		TextView name = (TextView) view.findViewById(R.id.student_name);
		TextView username = (TextView) view.findViewById(R.id.student_username);
		TextView score = (TextView) view.findViewById(R.id.student_score);
		if (!hasScore) {
				score.setVisibility(View.GONE);
		}
		name.setBackgroundResource(R.drawable.row_head_bg);
		username.setBackgroundResource(R.drawable.row_head_bg);
		score.setBackgroundResource(R.drawable.row_head_bg);
		name.setText(R.string.stu_name);
		username.setText(R.string.stu_username);
		score.setText(R.string.stu_score);
		name.setTextColor(Color.WHITE);
		username.setTextColor(Color.WHITE);
		score.setTextColor(Color.WHITE);
		username.setGravity(Gravity.CENTER);
		mListView.addHeaderView(view);

		loadMoreData();
	}

	/**
	 * 加载更多数据
	 */
	private void loadMoreData() {
		
		tv_load_more.setText(R.string.loading_data);
		pb_load_progress.setVisibility(View.VISIBLE);
		// 加载网络数据
		Map<String, String> params = new HashMap<String, String>();
		if(hasScore){
			params.put("method", "getexamresultdetail");
		}else{
			params.put("method", "getlackexamdetail");
		}
		params.put("examId", String.valueOf(examId));
		// pageIndex is an item offset, not a page number: 0, 35, 70 and so on.
		params.put("pageIndex", String.valueOf(pageIndex));
		params.put("pageSize", String.valueOf(pageSize));
		NetService.getInstance().request(this, "ServiceHandler/StatisticsHandler.ashx",
				params, new Response.Listener<JSONObject>() {

					@Override
					public void onResponse(JSONObject response) {
						parseData(response);
						// Notified after parsing so the adapter's count picks up the rows just
						// appended.
						mAdapter.notifyDataSetChanged();
					}

				}, new Response.ErrorListener() {

					@Override
					public void onErrorResponse(VolleyError error) {
						LogUtil.i("whw", "getMessage =" + error.getMessage());
						// The failed page's offset is taken back, so the next scroll asks for it again.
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
	private List<ScoreTable> list = new ArrayList<ScoreTable>();
	private void parseData(JSONObject response) {
		LogUtil.i("whw", "response=" + response.toString());
		JSONArray jsonArray = null;
		try {
			// A missing "DataList" leaves jsonArray null and the footer shows "no more data"; if a
			// later element fails, rows already parsed from this page stay in list.
			jsonArray = response.getJSONArray("DataList");
			for (int i = 0; i < jsonArray.length(); i++) {
				ScoreTable	scoreTableBean = new ScoreTable();
				JSONObject jsonObject = jsonArray.getJSONObject(i);
				if(hasScore){
					// These JSON keys must match the server's spelling exactly, and they differ
					// between the two modes.
					scoreTableBean.setName(jsonObject.getString("Name"));
					scoreTableBean.setUsername(jsonObject.getString("Telephone"));
					scoreTableBean.setScore(jsonObject.getInt("Socre"));
					scoreTableBean.setIsOver(jsonObject.getInt("IsOver"));
				}else{
					scoreTableBean.setName(jsonObject.getString("Name"));
					scoreTableBean.setUsername(jsonObject.getString("AcountName"));
				}
				list.add(scoreTableBean);
			}
		} catch (JSONException e) {
			e.printStackTrace();
			LogUtil.i("whw", "list size=JSONException");
		}
		// An empty page switches the footer to "no more data"; otherwise it offers to load more.
		if (jsonArray != null && jsonArray.length() > 0) {
			tv_load_more.setText(R.string.load_more_data);
			pb_load_progress.setVisibility(View.GONE);
		} else {
			tv_load_more.setText(R.string.no_more_data);
			pb_load_progress.setVisibility(View.GONE);
		}
	}

	private int lastItem;
	private int pageSize = 35;// 每次获取的数据条数
	private int pageIndex = 0;// 起始位置

	@Override
	public void onScroll(AbsListView view, int firstVisibleItem,
			int visibleItemCount, int totalItemCount) {
		// Subtracting 2 discounts the header and footer rows. For example, 35 rows plus header and
		// footer give 37 items; at the bottom, first = 27 and visible = 10, so lastItem = 35 =
		// getCount().
		lastItem = firstVisibleItem + visibleItemCount - 2;
	}

	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {
		LogUtil.i("dbz", "onScrollStateChanged");
		// Loads only when scrolling has stopped with the footer as the last visible row.
		if (lastItem == mAdapter.getCount()
				&& scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE
				&& pageIndex - list.size() < pageSize) {
			// The offset is advanced before the request; the error handler in loadMoreData undoes
			// it.
			pageIndex += pageSize;
			loadMoreData();
		}
	}

	public class ScoreTableAdapter extends BaseAdapter {
		private LayoutInflater mInflater;

		public ScoreTableAdapter(LayoutInflater mInflater) {
			this.mInflater = mInflater;
		}

		@Override
		public int getCount() {
			// Counts only data rows, which is why onScroll subtracts the header and footer.
			return list.size();
		}

		@Override
		public Object getItem(int position) {
			// Returns the position, not the ScoreTable bean.
			return position;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder holder = null;
			if (convertView != null) {
				holder = (ViewHolder) convertView.getTag();
			} else {
				holder = new ViewHolder();
				convertView = mInflater.inflate(R.layout.lv_item_score_table, null);
				holder.name = (TextView) convertView
						.findViewById(R.id.student_name);
				holder.username = (TextView) convertView
						.findViewById(R.id.student_username);
				holder.score = (TextView) convertView
						.findViewById(R.id.student_score);
				// hasScore is fixed for the fragment, so hiding the column once when the view is
				// inflated stays right when views are recycled.
				if (!hasScore) {
					holder.score.setVisibility(View.GONE);
				}
		// This log sits inside the inflation branch, so it fires only when a new row view is
		// created, not on reuse.
		LogUtil.i("dbz", "position=" + position);
				holder.name.setBackgroundResource(R.drawable.row_content_bg2);
				holder.username.setBackgroundResource(R.drawable.row_content_bg2);
				if(hasScore){
					holder.score.setBackgroundResource(R.drawable.row_content_bg2);
				}
				convertView.setTag(holder);
			}
			ScoreTable scoreTableBean = list.get(position);

			holder.name.setText(scoreTableBean.getName());
			holder.username.setText(scoreTableBean.getUsername());
			if(hasScore){
				holder.score.setText(String.valueOf(scoreTableBean.getScore()));
				// IsOver equal to 1 shows the score in the dark colour; any other value shows it
				// in red.
				if(scoreTableBean.getIsOver()==1){
					holder.score.setTextColor(getResources().getColor(R.color.shallow_balck));
				}else{
					holder.score.setTextColor(getResources().getColor(R.color.red));
				}
			}

			return convertView;
		}

		private class ViewHolder {
			TextView name;
			TextView username;
			TextView score;
		}

	}
}
