/*
 * Shows, for one exam and paper type, a list of items each with a number and a sure-rate
 * percentage fetched from the server, and opens Tongji for a tapped item. initData reads examId
 * and papertype from the intent, builds the adapter and sends the first request. Each reply's
 * DataList entries become Subject objects appended to list, which StatisticsScoreAdapter and the
 * click handler both read. Scrolling to the bottom and stopping advances pageIndex by pageSize and
 * requests again with the same method, examId and papertype parameters.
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
import android.widget.AbsListView;
import android.widget.AdapterView;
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

public class Keti extends BaseActivity  implements AbsListView.OnScrollListener{
	private ListView mListView;
	private LayoutInflater mInflater;
	private TextView mTvTitle;
	private StatisticsScoreAdapter mAdapter;
	private ImageView  back;
	
	/**
	 * Items read by the adapter and the click handler; every reply appends to it and nothing here
	 * clears it.
	 */
	private List<Subject> list = new ArrayList<Subject>();
	private String examId;
	private String papertype;
	/**
	 * Set in onScroll and compared with the adapter count to tell when the bottom is reached.
	 */
	private int lastItem;
	private Handler handler;
	private int pageSize = 35;
	private int pageIndex = 0;

 @Override
 protected void onCreate(Bundle savedInstanceState) {
     super.onCreate(savedInstanceState);
     setContentView(R.layout.activity_keti);
     // Message 0 schedules one more notifyDataSetChanged 100 ms after a reply; other codes do
     // nothing.
     handler = new Handler() {
 		@Override
 		public void handleMessage(Message msg) {
 			super.handleMessage(msg);
 			switch (msg.what) {
 			case 0:  
 				Runnable r = new Runnable() {  
     		        @Override  
     		        public void run() {  
     		        	if (mAdapter != null) {
     		        		mAdapter.notifyDataSetChanged();
     					}
     		        }  
     		    };  
 				Keti.this.handler.postDelayed(r, 100);  
 				break;
 			default:
 				break;
 			}

 		}
 	};
     initView();
     initData();
 }
 @Override
 public void initView() {
     // Inflater handed to the adapter for building rows.
     mInflater = (LayoutInflater) this.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
     mListView = (ListView) findViewById(R.id.lv_exam_type);
     mListView.setOnScrollListener(this);
     mTvTitle = (TextView )findViewById(R.id.tv_title);
     back =(ImageView) findViewById(R.id.iv_back);
     back.setOnClickListener(new View.OnClickListener() {
		
		@Override
		public void onClick(View v) {
			finish();
		}
	});
 }

 @Override
 public void initData() {
     Intent intent = this.getIntent();
     if (intent != null) {
    	 examId = intent.getStringExtra("examId");
    	 mTvTitle.setText(R.string.statistics);
    	 papertype =  intent.getStringExtra("papertype");
	     mAdapter = new StatisticsScoreAdapter(mInflater);
	     mListView.setAdapter(mAdapter);
	     loadMoreData();
	}
 }
 
	private void loadMoreData() {
		Map<String, String> params = new HashMap<String, String>();
		params.put("method", "getexamrate");
		params.put("examId", examId);
		params.put("papertype", papertype);
		NetService.getInstance().request(this,
				"ServiceHandler/PaperHandler.ashx", params,
				new Response.Listener<JSONObject>() {
					@Override
					public void onResponse(JSONObject response) {
						parseData(response);
						// The adapter is notified at once and again 100 ms later through handler
						// message 0.
						mAdapter.notifyDataSetChanged();
						handler.sendEmptyMessage(0);
					}
				}, new Response.ErrorListener() {
					@Override
					public void onErrorResponse(VolleyError error) {
						// Failures are only logged; the list keeps what it already holds.
						LogUtil.i("whw","NormalPostRequest getMessage ="+error.getMessage()) ;
					}
				});
	}
	@Override
	public void onStop() {
		super.onStop();
		NetService.getInstance().cancleRequest(this);
	}
	/**
	 * Copies Id and SureRate into a new Subject per element; an element missing a field ends the
	 * loop, keeping the earlier ones, and the item click listener is set again after each reply.
	 */
	private void parseData(JSONObject response) {

		try {
			JSONArray array = response.getJSONArray("DataList");
			for (int i = 0; i < array.length(); i++) {
				JSONObject obj = array.getJSONObject(i);
				Subject table = new Subject();
				table.setExamid(obj.getString("Id"));
				table.setSureRate(obj.getString("SureRate"));
				list.add(table);
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		
		mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position,
					long id) {
				Intent intent = new Intent(Keti.this, Tongji.class);
				// A position past the end is clamped to the last item, while position+1 matches
				// the 1-based number shown in the row.
				int i = position;
 				if (i >= list.size()) {
 					i = list.size() - 1;
 				}
				Subject subject = list.get(i);
				String subId = String.valueOf(subject.getExamid());
				intent.putExtra("position", position+1);
				intent.putExtra("subjectId", subId);
				intent.putExtra("papertype", papertype);
				intent.putExtra("examId", examId);
				startActivity(intent);
			}
		});
	}

@Override
public void onScroll(AbsListView view, int firstVisibleItem,
		int visibleItemCount, int totalItemCount) {
	// The index two below the end of the visible range: 10 first visible and 8 visible gives 16.
	lastItem = firstVisibleItem + visibleItemCount-2;
}
@Override
public void onScrollStateChanged(AbsListView view, int scrollState) {
	//滑动到最下方且停止滚动时加载更多数据
	if (lastItem == mAdapter.getCount() && scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE && pageIndex - list.size() < pageSize) {
		// Reached only when lastItem equals the item count, the list is idle and pageIndex is less
		// than pageSize ahead of the items held; with 35 items and offset 0 that is -35 < 35, so
		// the offset becomes 35.
		pageIndex = pageIndex + pageSize;
		loadMoreData();
	}
}
/**
 * Adapter reading the activity's list directly, so appends show after notifyDataSetChanged.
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
		// Returns the position itself, not the Subject at it.
		return position;
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	private class ViewHolder {
		TextView tihao;//题号
		TextView zhengque;//正确率
		TextView caozuo;//操作
	}

	@Override
	public View getView(int position, View view, ViewGroup viewGroup) {
		ViewHolder viewHolder;
		if (view != null) {
			viewHolder = (ViewHolder) view.getTag();
		} else {
			viewHolder = new ViewHolder();
			view = mInflater.inflate(R.layout.activity_ketione,null);
			viewHolder.tihao = (TextView) view.findViewById(R.id.stu_name);
			viewHolder.zhengque = (TextView) view.findViewById(R.id.stu_username);
			viewHolder.caozuo =(TextView) view.findViewById(R.id.stu_score);
			view.setTag(viewHolder);
		}
		// Row height is a thirtieth of the screen height, 60 on an 1800-pixel screen.
		if (view.getLayoutParams() != null) {
			MyApplication application = ((MyApplication)Keti.this.getApplicationContext());
			view.getLayoutParams().height=application.getScreenHeight()/30;
		}
		Subject subject = list.get(position);
			// Rows are numbered from 1, the same number sent as the position extra on click.
			viewHolder.tihao.setText(position+1+"");
			viewHolder.zhengque.setText(subject.getSureRate()+ "%");
			viewHolder.caozuo.setText("查看");
		return view;
	}
}
}
