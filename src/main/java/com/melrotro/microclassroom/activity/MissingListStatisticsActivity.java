/*
 * Shows a paged list of exams fetched from the statistics service and opens the missing-statistics
 * screen for the exam that is tapped. initData requests the first page. Pull-to-refresh resets the
 * row offset, and load-more advances it by 20. Both go through loadMoreData, whose callbacks end
 * the list view's busy state, append the parsed rows to list and redraw the adapter. The field
 * list is shared by the response handler, the item click listener and the adapter, so rows and
 * positions always refer to the same data.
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

/**
 * @remark 试卷列表页面
 */
public class MissingListStatisticsActivity extends BaseActivity implements AutoListView.OnRefreshListener,AutoListView.OnLoadListener{
	
	private ImageView mIvBack;
	private TextView mTvTitle;
	private AutoListView mListView;
	private Handler handler;
	private LayoutInflater mInflater;
	private List<Paper> list = new ArrayList<Paper>();
	/**
	 * Row offset sent to the server as pageIndex; it moves in steps of 20, so after two load-more
	 * calls it is 40, not 2.
	 */
	private int pageIndex = 0;
	private StatisticsCourseAdapter mAdapter;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
				
		setContentView(R.layout.activity_statistics_exam_list);
		
		// Message 0 is sent after every successful response and schedules one more adapter redraw
		// 100 ms later, on top of the one parseData makes at once.
		handler = new Handler(){

			@Override
			public void handleMessage(Message msg) {
				super.handleMessage(msg);
				switch (msg.what) {
				case 0:
					Runnable r = new Runnable() {
						@Override
						public void run() {
							mAdapter.notifyDataSetChanged();
						}
					};
					handler.postDelayed(r, 100);
					break;
				}
			}
		};
		
		initView();
		initData();
		
	}

	@Override
	public void initView() {
		mInflater = (LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		mIvBack = (ImageView)findViewById(R.id.iv_back);
		mTvTitle = (TextView)findViewById(R.id.tv_title);
		mListView = (AutoListView)findViewById(R.id.lv_load_refresh);

		mIvBack.setOnClickListener(new View.OnClickListener(){

			@Override
			public void onClick(View view) {
				finish();
			}
		});
		
//		监听Item点击事件
		mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,int position, long id) {
				// Position 0 never opens an exam and rows are shifted by one, so tapping position
				// 3 opens list.get(2); positions past the end of list are ignored.
				if(position > 0 && position - 1 < list.size()){
					Paper paper = list.get(position - 1);
					Intent intent = new Intent(MissingListStatisticsActivity.this,ExamMissingStatisticsActivity.class);
					intent.putExtra("examId", paper.getId());
					intent.putExtra("examName", paper.getName());
					startActivity(intent);
				}
			}
		});
		mListView.setOnRefreshListener(this);
		mListView.setOnLoadListener(this);
	}

	@Override
	public void initData() {
		// Page size given to the list view matches the 20 rows asked of the server and the step
		// used for pageIndex.
		mListView.setPageSize(20);
		mTvTitle.setText(getResources().getString(R.string.exam_list));
		mAdapter = new StatisticsCourseAdapter();
		mListView.setAdapter(mAdapter);
		
//		第一次加载数据
		loadMoreData("");
	}
	
	/** 加载数据 */
	protected void loadMoreData(final String loadType) {
		// loadType decides how the busy state ends: "load" ends load-more, "refresh" ends the
		// refresh and empties list, and the empty string of the first load does neither.
		Map<String, String> params = new HashMap<String, String>();
		params.put("method", "getexampagelist");
		params.put("pageIndex", String.valueOf(pageIndex));
		params.put("pageSize", String.valueOf(20));
		
		NetService.getInstance().request(MissingListStatisticsActivity.this,"ServiceHandler/StatisticsHandler.ashx", params, new Response.Listener<JSONObject>() {
			@Override
			public void onResponse(JSONObject response) {
				if("load".equals(loadType)){
					mListView.onLoadComplete();
				}else if("refresh".equals(loadType)){
					mListView.onRefreshComplete();	
					// Clearing before parseData makes a refresh replace the rows instead of
					// appending a second copy of page one.
					list.clear();
				}
				parseData(response);
				handler.sendEmptyMessage(0);
			}
		}, new Response.ErrorListener() {
			@Override
			public void onErrorResponse(VolleyError error) {
				// 加载失败时退回这一页的偏移，下次加载同一页
				if("load".equals(loadType)){
					pageIndex -= 20;
					mListView.onLoadComplete();
				}else if("refresh".equals(loadType)){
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
	
	private void parseData(JSONObject response){
		LogUtil.i("whw", "response="+response.toString());
		try {
			// Rows are appended in server order; if an entry lacks Id or Name, the rows parsed
			// before it stay in list and setResultSize is skipped for this response.
			JSONArray array = response.getJSONArray("DataList");
			int length = array.length();
			for (int i = 0; i < length; i++) {
				Paper paper = new Paper();
				JSONObject obj = array.getJSONObject(i);
				paper.setId(obj.getInt("Id"));
				paper.setName(obj.getString("Name"));
				
				list.add(paper);
			}
			// Reports how many rows this page returned to the list view, whose page size is 20.
			mListView.setResultSize(length);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		
		mAdapter.notifyDataSetChanged();
	}

	@Override
	public void onLoad() {
		// Keeps the offset from running far ahead of the rows held: with 20 rows, offset 0 moves
		// to 20 and then to 40, but at 40 the gap is 20 and further load-more calls are ignored
		// until rows arrive.
		if(pageIndex - list.size() < 20){
			pageIndex += 20;
			loadMoreData("load");
		}
	}

	@Override
	public void onRefresh() {
		// Refresh restarts from offset 0, but the old rows are only cleared once a response
		// arrives, so a failed refresh keeps them on screen.
		pageIndex = 0;
		loadMoreData("refresh");
	}
	
private class StatisticsCourseAdapter extends BaseAdapter {
		
		@Override
		public int getCount() {
			return list.size();
		}

		@Override
		public Object getItem(int position) {
			// Returns the position itself, not the Paper; code that needs the exam reads list
			// directly.
			return position;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder viewHolder;
			// Recycled rows reuse the ViewHolder stored in their tag, so findViewById runs only
			// once per inflated row.
			if(convertView != null){
				viewHolder = (ViewHolder)convertView.getTag();
			}else{
				viewHolder = new ViewHolder();
				convertView = mInflater.inflate(R.layout.lv_item_statistics_exam, null);
				viewHolder.icon = (ImageView)convertView.findViewById(R.id.iv_icon_exam);
				viewHolder.name = (TextView)convertView.findViewById(R.id.tv_statistics_exam_name);
				convertView.setTag(viewHolder);
			}
			
			// Rows are sized to one fourteenth of the screen height, so 1920 px gives 137 px; a
			// view that has no layout params yet keeps its inflated height.
			if(convertView.getLayoutParams() != null){
				convertView.getLayoutParams().height = ((MyApplication)getApplicationContext()).getScreenHeight()/14;
			}
			
			Paper paper = list.get(position);
			viewHolder.icon.setBackgroundResource(R.drawable.icon_exam2);
			viewHolder.name.setText(paper.getName());
			
			return convertView;
		}
		
		private class ViewHolder{
			public ImageView icon;
			public TextView name;
		}
	}
}
