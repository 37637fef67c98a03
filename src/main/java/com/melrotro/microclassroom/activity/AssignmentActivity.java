/*
 * Shows a paged list of assignments fetched from the TaskHandler service, with pull-to-refresh and
 * load-more driven by AutoListView callbacks. onResume and onRefresh reset the row offset
 * pageIndex to 0 and call loadData with "refresh", while onLoad advances it by 20 and calls
 * loadData with "load". The response handler parses rows into the shared assignmentData list,
 * which AssignAdapter reads to draw items, and switches between the list and the empty-state
 * layout. A teacher identity gets a button that opens AssigningActivity, whose result inserts a
 * new row at the top without a refetch. Requests tagged with this activity are cancelled in
 * onStop.
 */
package com.melrotro.microclassroom.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.melrotro.microclassroom.bean.User;
import com.melrotro.microclassroom.customview.AutoListView;
import com.melrotro.microclassroom.customview.AutoListView.OnLoadListener;
import com.melrotro.microclassroom.customview.AutoListView.OnRefreshListener;
import com.melrotro.microclassroom.service.NetService;
import com.melrotro.microclassroom.util.LogUtil;
import com.melrotro.microclassroom.util.ToastUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 作业界面
 * @ClassName: AssignmentActivity
 *
 */

public class AssignmentActivity extends BaseActivity implements
		OnClickListener, OnItemClickListener, OnRefreshListener, OnLoadListener {
	/**
	 * Request code passed to startActivityForResult; onActivityResult acts only when
	 * AssigningActivity returns result code 2 for it.
	 */
	private static final int ASSIGMENT_REQUEST_ASSIGING = 1;
	private static final int ASSIGMENT_RESULT_ASSIGING = 2;
	private ImageView ivback, butAssign;
	/**
	 * Each row is a map with keys id, title, time, count (an Integer), isWorked and where;
	 * parseData and onActivityResult write it, the adapter and onItemClick read it.
	 */
	private ArrayList<HashMap<String, Object>> assignmentData;
	private AutoListView lvAssignment;
	private AssignAdapter assignAdapter;
	private LayoutInflater mInflater;
	private User user;
	private LinearLayout noContentLayout;
	/**
	 * An offset in rows, stepped by 20, not a page number; it is sent unchanged as the pageIndex
	 * request parameter.
	 */
	private int pageIndex = 0;
	private Handler handler;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_assignment);
		// Message 0 posts a second notifyDataSetChanged 100 ms after a response, on top of the one
		// parseData already makes.
		handler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				super.handleMessage(msg);


				switch (msg.what) {
					case 0:
						Runnable runnable = new Runnable() {
							public void run() {
								assignAdapter.notifyDataSetChanged();
							}
						};
						handler.postDelayed(runnable, 100);
						break;
					default:
						break;
				}
			}
		};

		// Read before initView because isAssign needs the identity to set the button's visibility.
		user = application.getCurrentUser();
		mInflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		this.initView();
		
		if ("游客".equals(user.getIdentity())) {
			ToastUtil.show(this, R.string.assigning_no_power,
					Toast.LENGTH_LONG);

		} else {
			
			// The list gets its adapter only here, so for the visitor identity it has none.
			this.initData();
		}


	}

	@Override
	public void initView() {
		ivback = (ImageView) findViewById(R.id.iv_back);
		butAssign = (ImageView) findViewById(R.id.assign);
		lvAssignment = (AutoListView) findViewById(R.id.assign_list);
		noContentLayout = (LinearLayout) findViewById(R.id.assgin_no_content);
		assignmentData = new ArrayList<HashMap<String, Object>>();
		// Created here but attached to the list only in initData.
		assignAdapter = new AssignAdapter();

		butAssign.setOnClickListener(this);
		ivback.setOnClickListener(this);
		lvAssignment.setOnItemClickListener(this);
		lvAssignment.setOnRefreshListener(this);
		lvAssignment.setOnLoadListener(this);
		isAssign();
	}

	@Override
	public void initData() {
		lvAssignment.setPageSize(20);

		lvAssignment.setAdapter(assignAdapter);

	}

	@Override
	protected void onResume() {
		super.onResume();
		pageIndex = 0;
		// Every resume refetches from offset 0, including a return from the detail or assigning
		// screens; the refreshed rows replace the list once the response arrives.
		loadData("refresh");

	}

	/**
	 * 判断用户是否有权限发布作业。
	 * @Title: isAssign
	 *
	 */
	public void isAssign() {
		if ("老师".equals(user.getIdentity())) {
			butAssign.setVisibility(View.VISIBLE);
		} else {
			butAssign.setVisibility(View.GONE);
		}
	}

	/**
	 * 加载数据
	 * @Title: loadData
	 *
	 */
	public void loadData(final String loadType) {

		Map<String, String> params = new HashMap<String, String>();
		params.put("method", "getTaskByIdentity");

		params.put("pageIndex", String.valueOf(pageIndex));
		// Page size 20 matches setPageSize in initData and the step used in onLoad and on load
		// failure.
		params.put("pageSize", String.valueOf(20));

		NetService.getInstance().request(this, "ServiceHandler/TaskHandler.ashx", params,
				new Response.Listener<JSONObject>() {
					@Override
					public void onResponse(JSONObject response) {
						try {
							LogUtil.i("dbz",response.toString());
							JSONArray jsonArr=response.getJSONArray("DataList");
							// The refresh clears assignmentData only after the response arrives, so
							// old rows stay visible until then; a load appends to them.
							if ("load".equals(loadType)) {
								lvAssignment.onLoadComplete();
							} else if ("refresh".equals(loadType)) {
								lvAssignment.onRefreshComplete();
								assignmentData.clear();
							}

							parseData(jsonArr);

							// Reports only this page's row count, not the total held in
							// assignmentData.
							lvAssignment.setResultSize(jsonArr.length());

							if (assignmentData.size() > 0) {
								noContentLayout.setVisibility(View.GONE);
								lvAssignment.setVisibility(View.VISIBLE);

							}else{
								noContentLayout.setVisibility(View.VISIBLE);
								lvAssignment.setVisibility(View.GONE);
							}
							// Triggers the delayed redraw in the handler set up in onCreate.
							handler.sendEmptyMessage(0);
						} catch (JSONException e) {
							ToastUtil.show(AssignmentActivity.this, R.string.load_fail, Toast.LENGTH_SHORT);

							e.printStackTrace();
						}
					}


				}, new Response.ErrorListener() {
					@Override
					public void onErrorResponse(VolleyError error) {
						ToastUtil.show(AssignmentActivity.this, R.string.load_fail, Toast.LENGTH_SHORT);
						// A failed load takes back its step of 20, so the next load asks for the
						// same rows again.
						if ("load".equals(loadType)) {
							pageIndex -= 20;
							lvAssignment.onLoadComplete();
						} else if ("refresh".equals(loadType)) {
							// With 40 rows held the offset becomes 20; with none held it becomes
							// -20.
							lvAssignment.onRefreshComplete();
							// The old rows stay, so the offset goes back to the last page they hold.
							pageIndex = assignmentData.size() - 20;
						}

						Log.e("dbz", "NormalPostRequest " + "getMessage ="
								+ error.getMessage());
					}
				});
	}

	/**
	 * 解析加载回来的数据
	 * @Title: parseData
	 *
	 */
	public void parseData(JSONArray jsonArr) {
		try {
			// A missing or mistyped field stops parsing at that row; rows added before it stay in
			// assignmentData.
			for (int i = 0; i < jsonArr.length(); i++) {
				HashMap<String, Object> hashmap = new HashMap<String, Object>();
				hashmap.put("id", jsonArr.getJSONObject(i).getString("Id"));
				hashmap.put("title", jsonArr.getJSONObject(i).getString("Title"));
				hashmap.put("time", jsonArr.getJSONObject(i).getString("CreateTime"));
				hashmap.put("count", jsonArr.getJSONObject(i).getInt("Count"));
				hashmap.put("isWorked", jsonArr.getJSONObject(i).getString("IsWorked"));
				hashmap.put("where", jsonArr.getJSONObject(i).getString("CourseName"));
				assignmentData.add(hashmap);
			}
			assignAdapter.notifyDataSetChanged();
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		switch (requestCode) {
		case ASSIGMENT_REQUEST_ASSIGING:
			switch (resultCode) {
			case ASSIGMENT_RESULT_ASSIGING:
				// The result intent carries id, title, time and where; count starts at 0 and
				// isWorked at "-1".
				String id = data.getStringExtra("id");
				String title = data.getStringExtra("title");
				String time = data.getStringExtra("time");
				String where=data.getStringExtra("where");
				HashMap<String, Object> hashmap = new HashMap<String, Object>();
				hashmap.put("id", id);
				hashmap.put("title", title);
				hashmap.put("time", time);
				hashmap.put("count", 0);
				hashmap.put("where",where);
				hashmap.put("isWorked", "-1");
				// Inserted at index 0 so the new assignment appears first, without waiting for a
				// server refresh.
				assignmentData.add(0, hashmap);
				assignAdapter.notifyDataSetChanged();
				
				// After the insert the list holds at least one row, so this shows the list and
				// hides the empty layout.
				if (assignmentData.size()> 0) {
					noContentLayout.setVisibility(View.GONE);
					lvAssignment.setVisibility(View.VISIBLE);
				}else{
					noContentLayout.setVisibility(View.VISIBLE);
					lvAssignment.setVisibility(View.GONE);
				}
				
				break;

			default:
				break;
			}
			break;

		default:
			break;
		}

		// Called after handling so the base class still sees every result.
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onClick(View view) {
		switch (view.getId()) {
		case R.id.iv_back:
			finish();
			break;
		case R.id.assign:
			Intent intent = new Intent(this, AssigningActivity.class);
			startActivityForResult(intent, ASSIGMENT_REQUEST_ASSIGING);
			break;

		default:
			break;
		}
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
							long id) {
		// position 0 is the list header
		if (position - 1 >= 0 && position - 1 < assignmentData.size()) {
			Intent intent = new Intent();
			intent.setClass(this, AssignmentDetailActivity.class);
			// With the header at position 0, tapping position 3 opens the row at index 2.
			intent.putExtra("assignmentId", assignmentData.get(position - 1)
					.get("id").toString());
			startActivity(intent);

		}

	}

	@Override
	public void onStop() {
		super.onStop();
		// Cancels pending requests tagged with this activity, so a late response does not update
		// the list while it is stopped.
		NetService.getInstance().cancleRequest(this);
	}
	private class AssignAdapter extends BaseAdapter {
		@Override
		public int getCount() {
			return assignmentData.size();
		}
		@Override
		public Object getItem(int position) {
			// Returns the position, not the row map; callers read assignmentData directly.
			return position;
		}
		@Override
		public long getItemId(int position) {
			return position;
		}
		@Override
		public View getView(int position, View convertView,
							ViewGroup parent) {
			ViewHolder holder;
			// A recycled view carries its ViewHolder in its tag; only a new view is inflated and
			// its children looked up.
			if (convertView != null) {
				holder = (ViewHolder) convertView.getTag();
			} else {
				holder = new ViewHolder();
				convertView = mInflater.inflate(R.layout.assignment_item, null);
				holder.title = (TextView) convertView
						.findViewById(R.id.assignment_title);
				holder.time = (TextView) convertView
						.findViewById(R.id.assignment_starttime_num);
				holder.count = (TextView) convertView
						.findViewById(R.id.finish_num);
				holder.isDone = (ImageView) convertView
						.findViewById(R.id.assignment_img);
				holder.mWhere=(TextView) convertView
						.findViewById(R.id.assign_come_where);
				convertView.setTag(holder);
			}
			if (convertView.getLayoutParams() != null) {
				// Row height is one seventh of the screen height, e.g. 1920 px gives 274 px; it is
				// set only once the view already has layout params.
				convertView.getLayoutParams().height = ((MyApplication) getApplicationContext()).getScreenHeight() / 7;
			}
			holder.title.setText(assignmentData.get(position).get("title")
					.toString());
			holder.time.setText(assignmentData.get(position).get("time")
					.toString());
			holder.mWhere.setText(getString(R.string.my_comment_where)+assignmentData.get(position).get("where")
					.toString());

			// The committed count is shown only for the teacher identity, formatted into the
			// committed string from the Integer stored under count.
			if (!TextUtils.isEmpty(assignmentData.get(position).get("count")
					.toString())
					&& "老师".equals(user.getIdentity())) {
				holder.count.setVisibility(View.VISIBLE);
				holder.count.setText(String.format(getString(R.string.committed), (Integer) assignmentData.get(position)
						.get("count")));
			}
			// Only isWorked "1" selects not_doing_icon; any other value, including "-1" from a new
			// assignment, selects doing_icon.
			if ("1".equals(assignmentData.get(position).get("isWorked")
					.toString())) {
				holder.isDone.setImageResource(R.drawable.not_doing_icon);
			} else {
				holder.isDone.setImageResource(R.drawable.doing_icon);
			}
			return convertView;
		}

		private class ViewHolder {
			TextView title, time, count,mWhere;
			ImageView isDone;
		}

	}
	@Override
	public void onLoad() {
		// Advances only while the offset is less than 20 rows past what is held; with offset 0 and
		// 20 rows it moves to 20, and with offset 40 and 20 rows it stops.
		if (pageIndex - assignmentData.size() < 20) {
			pageIndex += 20;
			loadData("load");
		}
	}
	@Override
	public void onRefresh() {
		// A pull-to-refresh restarts from the first page; the old rows are cleared when the
		// response arrives.
		pageIndex = 0;
		loadData("refresh");
	}

}
