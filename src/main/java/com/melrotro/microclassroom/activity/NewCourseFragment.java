/*
 * Shows a paged list of courses in an IndexListView, fetched 20 at a time from the course service,
 * with pull-to-refresh, load-on-scroll and a tap that opens a course. onCreateView inflates and
 * initializes the view once and reuses it afterwards, and initData creates the adapter over list
 * and requests the first page. The response ends the list's load or refresh state and clears list
 * on refresh. parseData then appends the parsed Course objects, and handler triggers a second
 * adapter refresh 100 ms later. onLoad and onRefresh move the pageIndex offset before each
 * request, and the error listener moves it back.
 */
package com.melrotro.microclassroom.activity;

import android.app.Fragment;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.Parcelable;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.ImageLoader;
import com.melrotro.microclassroom.adapter.CourseAdapter;
import com.melrotro.microclassroom.bean.Course;
import com.melrotro.microclassroom.customview.IndexListView;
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
 * 新课
 * 
 * 
 */
public class NewCourseFragment extends Fragment implements IndexListView.OnRefreshListener,
		IndexListView.OnLoadListener {
	private CourseAdapter mAdapter;
	private Handler handler;
	/**
	 * Holds the runnable handler posted last, so onDestroy can remove it.
	 */
	private Runnable r;

	private ImageLoader mImageLoader; // 渲染图片
	private LayoutInflater mInflater;
	private List<Course> list = new ArrayList<Course>();
	private IndexListView mListView;
	/**
	 * Row offset sent to the server, moved in steps of 20, which is also the page size given to
	 * mListView.
	 */
	private int pageIndex = 0;

	private View rootView;

	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// rootView outlives view recreation: it is inflated and filled only once, so list and the
		// offset carry over.
		if (rootView == null) {
			rootView = inflater.inflate(R.layout.fragment_new_course_list,
					container, false);
			mInflater = inflater;
			initView(rootView);
			initData();
		}
		// A reused rootView can still be attached to its old container, and Android refuses to add
		// a view that already has a parent, so it is detached first.
		ViewGroup parent = (ViewGroup) rootView.getParent();
		if (parent != null) {
			parent.removeView(rootView);
		}
		// handler is assigned after initData has sent the first request, so the response listener
		// depends on it being set by the time that listener runs. A new handler replaces the old
		// one on each call.
		handler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				super.handleMessage(msg);
				switch (msg.what) {
				case 0:
					r = new Runnable() {
						@Override
						public void run() {
							mAdapter.notifyDataSetChanged();
						}
					};
					// This notify repeats the one parseData already made, 100 ms later.
					handler.postDelayed(r, 100);
					break;
				default:
					break;
				}
			}
		};
		return rootView;
	}

	private void initView(View v) {
		mListView = (IndexListView) v.findViewById(R.id.lv_new_courses);
		// Matches the page size of 20 used in loadMoreData, onLoad and the error listener.
		mListView.setPageSize(20);
		mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				LogUtil.i("whw", "position=" + position + "   size="
						+ list.size());
				// List positions are one ahead of indices in list. The check keeps a tap on the
				// header row (position 0) or past the last course from reaching list.get.
				if (position > 0 && position - 1 < list.size()) {
					Intent intent = new Intent((MainActivity) getActivity(),
							MicroCourseTwoActivity.class);
					intent.putExtra("course", (Parcelable) list.get(position - 1));
					startActivity(intent);
				}
			}
		});
		mListView.setOnRefreshListener(this);
		mListView.setOnLoadListener(this);
	}

	private void initData() {
		MainActivity activity = (MainActivity) getActivity();
		mImageLoader = MainActivity.application.getImageLoader();

		mAdapter = new CourseAdapter(list, mInflater, mImageLoader,
				getActivity());
		mListView.setAdapter(mAdapter);
		// An empty loadType marks the first load: neither completion call runs and list is not
		// cleared.
		loadMoreData("");
	}

	@Override
	public void onResume() {
		super.onResume();
	}

	@Override
	public void onPause() {
		super.onPause();
	}

	// 解析
	private void parseData(JSONArray array) {
		try {
			int length = array.length();
			for (int i = 0; i < length; i++) {
				Course course = new Course();
				JSONObject obj = array.getJSONObject(i);
				course.setId(obj.getString("Id"));
				course.setName(obj.getString("Name"));
				course.setContent(obj.getString("Content"));
				course.setIconName(obj.getString("PicName"));
				course.setResTotal(obj.getString("Total"));
				course.setClickCount(obj.getString("ClickCount"));
				course.setTeachName(obj.getString("TeachName"));
				course.setTeachDetail(obj.getString("TeachDetail"));
				// Star is read as a double and narrowed to float. AttentionStatus and
				// ResMenuStatus must be integers or getInt throws.
				course.setStar((float) obj.getDouble("Star"));

				course.setAttention(obj.getInt("AttentionStatus"));
				course.setResMenuStatus(obj.getInt("ResMenuStatus"));

				list.add(course);
			}
			// Reached only when every row parsed. On a JSONException the earlier rows stay in
			// list, but the page size is not passed on and the adapter is not notified.
			mListView.setResultSize(length);
			mAdapter.notifyDataSetChanged();
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	// 加载数据
	private void loadMoreData(final String loadType) {
		Map<String, String> params = new HashMap<String, String>();
		params.put("method", "getCourseByPage");
		params.put("pageIndex", String.valueOf(pageIndex));
		params.put("pageSize", String.valueOf(20));
		Log.i("mtag", params.toString());
		NetService.getInstance().request(this,
				"ServiceHandler/CourseHandler.ashx",
				params, new Response.Listener<JSONObject>() {

					@Override
					public void onResponse(JSONObject response) {
						Log.i("whw", "getCourseByPage=" + response.toString());
						Log.i("mtag", "" + response.toString());
						try {
							JSONArray jsonArr = response.getJSONArray("DataList");
							// loadType is "" for the first page, "load" for paging and "refresh" for
							// pull-down. A refresh empties the list before the new page is parsed,
							// so the page replaces the old rows.
							if ("load".equals(loadType)) {
								mListView.onLoadComplete();
							} else if ("refresh".equals(loadType)) {
								mListView.onRefreshComplete();
								list.clear();
							}
							parseData(jsonArr);
							// Message 0 makes handler post the delayed adapter refresh.
							handler.sendEmptyMessage(0);
						} catch (JSONException e) {
							e.printStackTrace();
						}
					}
				}, new Response.ErrorListener() {

					@Override
					public void onErrorResponse(VolleyError error) {
						LogUtil.i("whw",
								"NormalPostRequest1 getMessage ="
										+ error.getMessage());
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
		// Removes the delayed notify if it is still pending, so it does not run after the fragment
		// is destroyed.
		handler.removeCallbacks(r);
	}

	@Override
	public void onStop() {
		super.onStop();
		// Clears any pull-to-refresh state before the fragment stops, independent of whether a
		// refresh response ever arrives.
		mListView.onRefreshComplete();
		NetService.getInstance().cancleRequest(this); // 取消指定请求的网络数据请求
	}

	@Override
	public void onLoad() {
		// The offset advances only while pageIndex is below list.size() + 20. For example, with 20
		// rows pageIndex goes from 0 to 20. If that page adds nothing, it goes to 40, and then 40
		// - 20 = 20 stops further requests.
		if ((pageIndex - list.size()) < 20) {
			pageIndex = pageIndex + 20;
			loadMoreData("load");
		}
	}

	@Override
	public void onRefresh() {
		// Refresh starts again from offset 0. The old rows are cleared only when the response
		// arrives, so they stay visible while loading.
		pageIndex = 0;
		loadMoreData("refresh");
	}

}
