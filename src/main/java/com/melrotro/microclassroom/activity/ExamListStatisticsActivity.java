/*
 * Shows a paged list of exam papers from "getexampagelist" and opens ExamScoreStatisticsActivity
 * with the tapped paper's id and name. pageIndex is sent as a row offset; it grows by 20 on each
 * load-more, resets to 0 on refresh, and is stepped back when a request fails. Rows build up
 * across pages in list, which a successful refresh clears before adding the new rows. Each
 * response is parsed into Paper rows and the adapter is notified twice: at once, and again 100 ms
 * later through handler message 0. Pending requests are cancelled in onDestroy.
 */
package com.melrotro.microclassroom.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.melrotro.microclassroom.bean.Paper;
import com.melrotro.microclassroom.customview.AutoListView;
import com.melrotro.microclassroom.service.NetService;
import com.melrotro.microclassroom.util.LogUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/** 考试成绩统计 */
public class ExamListStatisticsActivity extends BaseActivity implements AutoListView.OnRefreshListener, AutoListView.OnLoadListener{
	
	/** 返回 */
	private ImageView mIvBack;
	
	/** 标题 */
	private TextView mTvTitle;
	
	/** 布局加载器 */
	private LayoutInflater mInflater;
	
	private AutoListView mListView;
	
	private Handler handler;
	
	private StatisticsCourseAdapter mAdapter;
	
	private List<Paper> list = new ArrayList<Paper>();
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_statistics_exam_list);
		// Message 0 schedules a second notifyDataSetChanged 100 ms later on the same handler.
		handler=new Handler(){
			 @Override
			 public void handleMessage(Message msg) {
			    	super.handleMessage(msg);
			    	switch(msg.what){
			    	case 0:
			    		Runnable	r=new Runnable(){
							
							@Override
							public void run() {
								mAdapter.notifyDataSetChanged();								
							}
			    			
			    		
			    		};
			    		handler.postDelayed(r, 100);
			    		break;
			    		
				}
			    };
		};
		initView();
		initData();
	}


	@Override
	public void initView() {
		mInflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		mIvBack = (ImageView) findViewById(R.id.iv_back);
		mTvTitle = (TextView) findViewById(R.id.tv_title);
		mListView = (AutoListView) findViewById(R.id.lv_load_refresh);
		
		mIvBack.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View view) {
				finish();
			}
		});
		mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position,
					long id) {
					// 列表头部占用第一个位置
					if (position >= 1 && position-1 < list.size()) {
						Paper paper = list.get(position-1);
						Intent intent = new Intent(ExamListStatisticsActivity.this, ExamScoreStatisticsActivity.class);
						intent.putExtra("examId",paper.getId());
						intent.putExtra("examName",paper.getName());
						startActivity(intent);
					}
			}
		});
		
		mListView.setOnRefreshListener(this);
		mListView.setOnLoadListener(this);
	}

	private int pageIndex =0;
	@Override
	public void initData() {
		// The list view's page size and the "pageSize" request parameter are both 20 and have to
		// stay equal.
		mListView.setPageSize(20);
		mTvTitle.setText(R.string.exam_list);
		mAdapter = new StatisticsCourseAdapter();
		mListView.setAdapter(mAdapter);
		// An empty load type matches neither branch in the callbacks, so the first load just
		// appends and ends no load or refresh state.
		loadMoreData("");
	}
	
	protected void loadMoreData(final String loadType) {

		Map<String, String> params = new HashMap<String, String>();
		params.put("method", "getexampagelist");
		params.put("pageIndex", String.valueOf(pageIndex));
		params.put("pageSize", String.valueOf(20));
		NetService.getInstance().request(this,"ServiceHandler/StatisticsHandler.ashx", params,
				new Response.Listener<JSONObject>() {

					@Override
					public void onResponse(JSONObject response) {
						// A refresh clears list only once its response arrives, so the old rows
						// stay visible while it runs.
						if ("load".equals(loadType)) {
							mListView.onLoadComplete();
						} else if ("refresh".equals(loadType)) {
							mListView.onRefreshComplete();
							list.clear();
						}
						parseData(response);
						handler.sendEmptyMessage(0);
					}
				}, new Response.ErrorListener() {

					// The list keeps its current rows. A failed load takes back its step of 20, so
					// the next load asks for the same rows again.
					@Override
					public void onErrorResponse(VolleyError error) {
						if ("load".equals(loadType)) {
							// For example an offset of 40 goes back to 20.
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
		// Cancels this activity's pending requests when it is destroyed.
		NetService.getInstance().cancleRequest(this);
	}

	/** 考试列表适配器 */
	private class StatisticsCourseAdapter extends BaseAdapter{
	

		@Override
		public int getCount() {
			return list.size();
		}

		@Override
		public Object getItem(int position) {
			// Returns the position, not the Paper.
			return position;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View view, ViewGroup viewGroup) {
			ViewHolder viewHolder = null;
			if (view != null) {
				viewHolder = (ViewHolder) view.getTag();
			}else{
				viewHolder = new ViewHolder();
				view = mInflater.inflate(R.layout.lv_item_statistics_exam, null);
				viewHolder.icon = (ImageView) view.findViewById(R.id.iv_icon_exam);
				viewHolder.name = (TextView) view.findViewById(R.id.tv_statistics_exam_name);
				view.setTag(viewHolder);
			}
			
			if (view.getLayoutParams() != null) {
				// Rows are set to 1/14 of the screen height. This only applies when the view
				// already has layout params, which a row freshly inflated without a parent does
				// not.
				view.getLayoutParams().height = ((MyApplication)getApplicationContext()).getScreenHeight()/14;
			}
			Paper paper = list.get(position);
			viewHolder.icon.setBackgroundResource(R.drawable.icon_exam);
			viewHolder.name.setText(paper.getName());
			return view;
		}
		private class ViewHolder{
			/** 图标 */
			ImageView icon;
			
			/** 试卷名称 */
			TextView name;
		}
	}
	private void parseData(JSONObject response) {
		LogUtil.i("whw", "response="+response.toString());
		try {
			JSONArray array = response.getJSONArray("DataList");
			int length = array.length();
			for (int i = 0; i < length; i++) {
				Paper paper = new Paper();
				JSONObject obj = array.getJSONObject(i);
				paper.setId(obj.getInt("Id"));
				paper.setName(obj.getString("Name"));
				list.add(paper);
			}
			// Tells the list view how many rows this page returned.
			mListView.setResultSize(length);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		// Immediate refresh; the handler message repeats it 100 ms later.
		mAdapter.notifyDataSetChanged();
	}
	@Override
	public void onLoad() {
			// Advances only while the offset is less than 20 ahead of the rows held. After a first
			// page of 20 rows, 0 - 20 < 20, so the offset becomes 20 and rows 20 to 39 are
			// requested.
			if (pageIndex-list.size()<20) {
			pageIndex+=20;
			loadMoreData("load");
			}
	}


	@Override
	public void onRefresh() {
						// Refresh always restarts from offset 0.
						pageIndex = 0;
						loadMoreData( "refresh");
	        	
	}
}
