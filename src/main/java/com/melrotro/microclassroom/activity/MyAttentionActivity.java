/*
 * Shows a paged list of courses fetched from the course service with flag "1", appending each page
 * to one shared list that the CourseAdapter displays. onResume clears the list and resets the
 * offset to 0 before asking for the first page, so the list is rebuilt each time the screen comes
 * back. When scrolling stops with the footer as the last visible row, the next page is requested
 * at an offset raised by pageSize. Each response is parsed into Course objects, the empty-state
 * layout is toggled, and a handler message schedules one more adapter refresh; onStop cancels
 * requests tagged with this activity.
 */
package com.melrotro.microclassroom.activity;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.ImageLoader;
import com.melrotro.microclassroom.adapter.CourseAdapter;
import com.melrotro.microclassroom.bean.Course;
import com.melrotro.microclassroom.service.NetService;
import com.melrotro.microclassroom.util.LogUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MyAttentionActivity extends BaseActivity implements AbsListView.OnScrollListener, AdapterView.OnItemClickListener, View.OnClickListener {
	protected ImageLoader mImageLoader;
	/**
	 * Shared by the adapter, which gets this same object in initData, and by the network
	 * callbacks; clearing or adding here changes what the list shows once the adapter is notified.
	 */
	protected List<Course> list = new ArrayList<Course>();
	private TextView mNoContent;
	private LinearLayout mLinLayout;
	private ImageView ivback;
	protected ListView mListView;
	/**
	 * Row offset, not a page number: it moves 0, 10, 20 and so on in steps of pageSize.
	 */
	protected int pageIndex = 0;
	protected int pageSize = 10;
	/**
	 * Position of the last visible row, the footer included, written by onScroll and read by
	 * onScrollStateChanged.
	 */
	protected int lastItem;
	protected CourseAdapter mAdapter;
	protected View moreView;
	protected TextView tv_load_more;
	protected ProgressBar pb_load_progress;
	private Handler handler;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_my_attention);
		// Created before initView and initData, so it exists before any response can send message
		// 0.
		handler = new Handler(){
			@Override
			public void handleMessage(Message msg) {
				super.handleMessage(msg);
				switch (msg.what) {
				case 0:
				{
					// Refresh the list a little later, after the new data is in place
					Runnable r = new Runnable() {
						
						@Override
						public void run() {
							if(mAdapter != null)
							mAdapter.notifyDataSetChanged();
						}
					};
					handler.postDelayed(r, 100);
				}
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
		mListView = (ListView) findViewById(R.id.my_attention_list);
		mNoContent = (TextView)findViewById(R.id.my_attention_show_content);
		mNoContent.setText(getString(R.string.attention_no_content));
		mLinLayout = (LinearLayout)findViewById(R.id.my_attention_no_content);
		mListView.setOnItemClickListener(this);
		mListView.setOnScrollListener(this);
		// The footer shows loading state and sits at position list.size(), after every course row.
		moreView = getLayoutInflater().inflate(R.layout.footer_more, null);
		tv_load_more = (TextView) moreView.findViewById(R.id.tv_load_more);
		pb_load_progress = (ProgressBar) moreView.findViewById(R.id.pb_load_progress);
		ivback = (ImageView)findViewById(R.id.iv_back);
		ivback.setOnClickListener(this);
		// Added before initData calls setAdapter, the order older Android releases need for a
		// footer to appear.
		mListView.addFooterView(moreView);
		mListView.setFooterDividersEnabled(false);
	}

	@Override
	public void initData() {
		mImageLoader = application.getImageLoader();
		mAdapter = new CourseAdapter(list, getLayoutInflater(), mImageLoader,this);
		mListView.setAdapter(mAdapter);
	}
	
	@Override
	public void onResume() {
		super.onResume();
		// Because of this reset, returning from the course screen reloads from the first page, so
		// changes made there show up.
		pageIndex = 0;
		list.clear();
		mAdapter.notifyDataSetChanged();
		loadMoreData();
	}
	public void showNoContent() {
		if (list.size() > 0) {
			mLinLayout.setVisibility(View.GONE);
			mListView.setVisibility(View.VISIBLE);
		}
		else {
			mLinLayout.setVisibility(View.VISIBLE);
			mListView.setVisibility(View.GONE);
		}
	}
	/**
	 * Appends one Course per DataList object to the existing list. A missing key or wrong type
	 * raises JSONException, which ends the loop but keeps the rows already added.
	 */
	private void parseData(JSONObject response) {
		LogUtil.i("whw", "response="+response.toString());
		try {
			JSONArray array = response.getJSONArray("DataList");
			int size = array.length();
			for(int i =0;i<size;i++){
				Course course = new Course();
				JSONObject ob = array.getJSONObject(i);
				course.setId(ob.getString("Id"));
				course.setName(ob.getString("Name"));
				course.setContent(ob.getString("Content"));
				course.setIconName(ob.getString("PicName"));
				course.setResTotal(ob.getString("Total"));
				course.setClickCount(ob.getString("ClickCount"));
				course.setTeachName(ob.getString("TeachName"));
				course.setTeachDetail(ob.getString("TeachDetail"));
				course.setStar((float)ob.getDouble("Star"));
				course.setAttention(ob.getInt("AttentionStatus"));
				course.setResMenuStatus(ob.getInt("ResMenuStatus"));
				list.add(course);
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		
		// The footer text follows the size of the whole list, not the number of rows this page
		// added.
		if (list.size() > 0) {
			mAdapter.notifyDataSetChanged();
			tv_load_more.setText(R.string.load_more_data);
			pb_load_progress.setVisibility(View.GONE);
		}else{
			tv_load_more.setText(R.string.no_more_data);
			pb_load_progress.setVisibility(View.GONE);
		}
	}

	@Override
	public void onScroll(AbsListView view, int firstVisibleItem,
			int visibleItemCount, int totalItemCount) {
		// Example: first visible 3 and 8 visible gives lastItem 10, which is the footer's position
		// when 10 courses are held.
		lastItem = firstVisibleItem + visibleItemCount - 1;
		LogUtil.i("whw","firstVisibleItem:"+ firstVisibleItem +"visibleItemCount:"+ visibleItemCount +" lastItem:" + lastItem);
	}
	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {
		// True only when the footer is the last visible row and scrolling has stopped; the offset
		// is raised before the request goes out.
		if (lastItem == mAdapter.getCount() && scrollState == SCROLL_STATE_IDLE) {
			LogUtil.i("whw","load more");
			pageIndex += pageSize;
			loadMoreData();
		}
	}
	protected void loadMoreData() {
		tv_load_more.setText(R.string.loading_data);
		pb_load_progress.setVisibility(View.VISIBLE);
		Map<String, String> params = new HashMap<String, String>();
		params.put("method", "getCourseByFlag");
		params.put("flag", "1");
		params.put("pageIndex", String.valueOf(pageIndex));
		params.put("pageSize", String.valueOf(pageSize));
		NetService.getInstance().request(this, "ServiceHandler/CourseHandler.ashx", params,
				new Response.Listener<JSONObject>() {
					@Override
					public void onResponse(JSONObject response) {
						parseData(response);
						// Runs after parseData so the empty-state choice sees the rows just added.
						showNoContent();
						handler.sendEmptyMessage(0);
					}
				}, new Response.ErrorListener() {
					@Override
					public void onErrorResponse(VolleyError error) {
						LogUtil.i("whw", "NormalPostRequest1 getMessage =" + error.getMessage());
					}
				});
	}
	@Override
	public void onStop() {
		super.onStop();
		// Cancels the requests tagged with this activity so no callback updates the views while
		// the screen is hidden; onResume requests again.
		NetService.getInstance().cancleRequest(this);
	}
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// A click on the footer has position list.size() and is ignored.
		if (position < list.size()) {
			Intent intent = new Intent(this, MicroCourseTwoActivity.class);
			intent.putExtra("course", list.get(position));
			startActivity(intent);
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
}
