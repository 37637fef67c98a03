/*
 * Shows a paged leaderboard for one paper or exam, fetching rows from the server in pages of 20
 * and appending them to a shared list that the inner adapter renders. initData reads the launch
 * extras and starts the first refresh. After that, the AutoListView calls onRefresh to reset the
 * offset to 0 or onLoad to move it forward by 20. loadMoreData sends the request, and its
 * callbacks end the list view's refresh or load state, clear the list on refresh and pass the JSON
 * to parseData, which fills the list and notifies the adapter. Requests tagged with this activity
 * are cancelled in onDestroy.
 */
package com.melrotro.microclassroom.activity;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.ImageLoader;
import com.android.volley.toolbox.NetworkImageView;
import com.melrotro.microclassroom.bean.Raking;
import com.melrotro.microclassroom.customview.AutoListView;
import com.melrotro.microclassroom.service.NetService;
import com.melrotro.microclassroom.util.ConstantUtil;
import com.melrotro.microclassroom.util.CurrentTimeUtils;
import com.melrotro.microclassroom.util.LogUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 排名列表
 *
 */
public class RakingListActivity extends BaseActivity implements AutoListView.OnRefreshListener,
		AutoListView.OnLoadListener {

	private AutoListView mLvRaking;
	private ImageView mIvBack;
	private TextView mTvTitle;
	private LayoutInflater mInflater;
	private RakingListAdapter mAdapter;
	/**
	 * Id sent as paperId in practice mode; it keeps its default of 0 when the intent has no
	 * "paperId" extra.
	 */
	private int paperId;
	private String title;
	/**
	 * Bundle extra from the launch intent: its isPractice flag picks the request type, and in exam
	 * mode its int "value" is sent as examId.
	 */
	private Bundle bundle;
	/**
	 * Rows shown by the adapter, kept in the order the server returned them across all pages
	 * loaded so far.
	 */
	List<Raking> list = new ArrayList<Raking>();
	private ImageLoader mImageLoader;
	private boolean isPractice;
	/**
	 * Row offset of the next page, sent to the server as pageIndex and moved in steps of 20 rather
	 * than by one page number.
	 */
	private int pageIndex = 0;
	private int pageSize = 20;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_raking_list);
		// The adapter inflates its rows with this, so it is set before the adapter is created in
		// initData.
		mInflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		initView();
		initData();
	}

	@Override
	public void initView() {
		mIvBack = (ImageView) findViewById(R.id.iv_back);
		mIvBack.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		mTvTitle = (TextView) findViewById(R.id.tv_raking_list_title);
		mTvTitle.setSelected(true);
		mLvRaking = (AutoListView) findViewById(R.id.lv_ranking);
		mLvRaking.setOnRefreshListener(this);
		mLvRaking.setOnLoadListener(this);
	}

	@Override
	public void initData() {
		Intent intent = getIntent();
		if (intent != null) {
			paperId = intent.getIntExtra("paperId", paperId);
			title = intent.getStringExtra("title");
			bundle = intent.getBundleExtra("bundle");
			// When isPractice is true the request uses getPaperOrder with paperId; when it is
			// false it uses getPaperByExam with the bundle's exam id.
			isPractice = bundle.getBoolean("isPractice");
		}
		mTvTitle.setText(title);
		mLvRaking.setPageSize(20);
		mAdapter = new RakingListAdapter();
		mLvRaking.setAdapter(mAdapter);
		mLvRaking.setFooterDividersEnabled(false);
		// getView passes this loader to each avatar's NetworkImageView, so it must be set before
		// any rows are drawn.
		mImageLoader = application.getImageLoader();
		// The first fetch is sent as a refresh, so the list starts empty and the list view's
		// refresh state is closed when the reply arrives.
		loadMoreData("refresh");
	}
	
	private void loadMoreData(final String loadType) {
		Map<String, String> params = new HashMap<String, String>();
		//method=getPaperOrder&paperId={}&pageIndex={}&pageSize={}
		//method=getPaperByExam&pageIndex={}&pageSize={}&examId={}
		params.put("method", isPractice ? "getPaperOrder" : "getPaperByExam");
		if (isPractice) {
			params.put("paperId", String.valueOf(paperId));
		} else {
			params.put("examId", String.valueOf(bundle.getInt("value")));
		}
		params.put("pageIndex", String.valueOf(pageIndex));
		params.put("pageSize", String.valueOf(pageSize));
		NetService.getInstance().request(this, "ServiceHandler/PaperHandler.ashx", params, new Response.Listener<JSONObject>() {

			@Override
			public void onResponse(JSONObject response) {
				LogUtil.i("whw", "ResourceHandler response =" + response.toString());
				// The loadType tag picks which completion callback the list view gets. Any other
				// string skips both and only appends.
				if ("load".equals(loadType)) {
					mLvRaking.onLoadComplete();
				} else if ("refresh".equals(loadType)) {
					mLvRaking.onRefreshComplete();
					// The list is cleared only once the new first page has arrived, so the old
					// rows stay on screen while a refresh is pending.
					list.clear();
				}
				// Parsing runs after the completion calls, so a reply that cannot be parsed still
				// ends the list view's loading state.
				parseData(response);
			}
		}, new Response.ErrorListener() {

			@Override
			public void onErrorResponse(VolleyError error) {
				LogUtil.i("whw", "ResourceHandler getMessage =" + error.getMessage());
				// A failed load takes back its step of 20, so the next load asks for the same rows.
				if ("load".equals(loadType)) {
					pageIndex -= 20;
					mLvRaking.onLoadComplete();
				} else if ("refresh".equals(loadType)) {
					mLvRaking.onRefreshComplete();
					// The old rows stay, so the offset goes back to the last page they hold.
					pageIndex = list.size() - 20;
				}
			}
		});
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
		// Cancels the requests tagged with this activity so that no callback updates these views
		// after they are destroyed.
		NetService.getInstance().cancleRequest(this);
	}
	
	/**
	 * Appends one Raking for each element of DataList, then notifies the adapter and gives the
	 * list view this page's row count. A missing or mistyped key stops the loop at that element:
	 * rows parsed before it stay in the list, but the adapter is not notified and no result size
	 * is set.
	 */
	private void parseData(JSONObject response) {
		try {
			JSONArray array = response.getJSONArray("DataList");
			int length = array.length();
			for (int i = 0; i < length; i++) {
				JSONObject obj = array.getJSONObject(i);
				Raking raking = new Raking();
				raking.setId(obj.getInt("Id"));
				raking.setName(obj.getString("UserName"));
				raking.setNickName(obj.getString("NickName"));
				raking.setPicName(obj.getString("PicName"));
				raking.setScore(obj.getString("Score"));
				raking.setTime(obj.getInt("TotalTime"));
				// UserId is read as an int and stored as text, so getView can compare it with the
				// current user's id string.
				raking.setUserId(String.valueOf(obj.getInt("UserId")));
				list.add(raking);
			}
			mAdapter.notifyDataSetChanged();
			mLvRaking.setResultSize(length);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		
	}

	/**
	 * Reads the activity's list directly, so it must be notified after every change to that list.
	 */
	private class RakingListAdapter extends BaseAdapter {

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
			ViewHolder holder = null;
			// A recycled row already carries its ViewHolder in its tag, while a new row is
			// inflated once and its child views are cached.
			if (convertView != null) {
				holder = (ViewHolder) convertView.getTag();
			} else {
				holder = new ViewHolder();
				convertView = mInflater.inflate(R.layout.lv_item_raking, null);
				holder.head = (NetworkImageView) convertView.findViewById(R.id.iv_raking_head);
				holder.tvName = (TextView) convertView.findViewById(R.id.tv_raking_name);
				holder.tvNickName = (TextView) convertView.findViewById(R.id.tv_raking_nickname);
				holder.tvRaking = (TextView) convertView.findViewById(R.id.tv_raking);
				holder.tvScore = (TextView) convertView.findViewById(R.id.tv_total_score);
				holder.tvTime = (TextView) convertView.findViewById(R.id.tv_time);
				convertView.setTag(holder);
			}
			Raking raking = list.get(position);
			holder.head.setDefaultImageResId(R.drawable.default_picture);
			holder.head.setErrorImageResId(R.drawable.default_picture);
			// The avatar URL is the fixed image base plus the row's picture name, and the default
			// picture shows while the image loads and when it fails.
			holder.head.setImageUrl(ConstantUtil.IMAGE_BASE_URL + raking.getPicName(), mImageLoader);
			holder.tvName.setText(raking.getName());
			holder.tvNickName.setText(raking.getNickName());
			// The rank is the list index counted from 1: position 0 shows rank 1, and position 20,
			// the first row of the second page, shows rank 21.
			holder.tvRaking.setText(String.format(getString(R.string.raking), position + 1));
			// The current user's row is drawn in red, and the else branch sets the normal colours
			// back because a recycled row may still be red.
			if (raking.getUserId().equals(application.getCurrentUser().getUserId())) {
				holder.tvRaking.setTextColor(Color.RED);
				holder.tvName.setTextColor(Color.RED);
				holder.tvNickName.setTextColor(Color.RED);
			} else {
				holder.tvRaking.setTextColor(getResources().getColor(R.color.raking_color));
				holder.tvName.setTextColor(Color.BLACK);
				holder.tvNickName.setTextColor(Color.BLACK);
			}
			holder.tvScore.setText(raking.getScore() + getString(R.string.score));
			holder.tvTime.setText(CurrentTimeUtils.getTimeStrWithUnits(raking.getTime()));
			return convertView;
		}
		
		private class ViewHolder {
			NetworkImageView head;
			TextView tvName;
			TextView tvNickName;
			TextView tvRaking;
			TextView tvScore;
			TextView tvTime;
		}

	}

	/**
	 * 加载更多数据
	 */
	@Override
	public void onLoad() {
		//如果加载的结果下次已经不能超过单次最大加载数
        if ((pageIndex - list.size()) < 20) {
        	// Worked case: after the first page the offset is 0 and the list holds 20 rows, so 0 -
        	// 20 = -20 is below 20, the offset becomes 20 and a load is sent.
        	pageIndex += 20;
        	loadMoreData("load");
        }
	}

	/**
	 * 刷新数据
	 */
	@Override
	public void onRefresh() {
		// A refresh starts again from offset 0, and the old rows stay until the reply arrives and
		// loadMoreData clears them.
		pageIndex = 0;
		loadMoreData("refresh");
	}

}
