/*
 * Shows the courses of one category, passed in the intent extra "category", as a paged list that
 * grows as the user scrolls. loadMoreData picks the server method from the category id and asks
 * for pageSize courses starting at offset pageIndex. parseData appends the results to list through
 * the adapter and updates the footer row. Stopping a scroll with the footer as the last visible
 * row advances pageIndex and requests the next page, while an empty page or a failed request steps
 * it back. Tapping a course opens MicroCourseTwoActivity with that course.
 */
package com.melrotro.microclassroom.activity;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.Parcelable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.ImageLoader;
import com.android.volley.toolbox.NetworkImageView;
import com.melrotro.microclassroom.bean.Category;
import com.melrotro.microclassroom.bean.Course;
import com.melrotro.microclassroom.service.NetService;
import com.melrotro.microclassroom.util.ConstantUtil;
import com.melrotro.microclassroom.util.LogUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class OneCourseActivity extends BaseActivity implements AbsListView.OnScrollListener {

	private ImageView mIvBack;
	private Category category;
	private ListView mListView;
	private TextView mTvCategoryName;
	private LayoutInflater mInflater;
	private ImageLoader mImageLoader;
	private CourseAdapter mAdapter;
	private List<Course> list = new ArrayList<Course>();
	/**
	 * Receives message 0 after each response and refreshes the adapter again 100 ms later.
	 */
	private Handler handler;
	/**
	 * Offset of the first course of the current page, not a page number. It moves in steps of
	 * pageSize, so the first three pages use 0, 10 and 20.
	 */
	private int pageIndex = 0;
	private int pageSize = 10;
	private View moreView;
	private TextView tv_load_more;
	private ProgressBar pb_load_progress;
	/**
	 * Position of the last visible row, footer included; written by onScroll and read by
	 * onScrollStateChanged.
	 */
	private int lastItem;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.fragment_one_course);
		mInflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
		initView();
		initData();
		handler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				super.handleMessage(msg);
				switch (msg.what) {
				case 0:
					// Posts a second, delayed notifyDataSetChanged after the one parseData already
					// made; the null check covers a handler message arriving without an adapter.
					Runnable r = new Runnable() {

						@Override
						public void run() {
							if (mAdapter != null) {
								mAdapter.notifyDataSetChanged();
							}
						}

					};
					handler.postDelayed(r, 100);
					break;
				default:
					break;
				}
			}
		};
	}

	public void initView() {
		mTvCategoryName = (TextView) findViewById(R.id.tv_category_name);
		mIvBack = (ImageView) findViewById(R.id.iv_back);
		mIvBack.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				OneCourseActivity.this.finish();
			}
		});
		mListView = (ListView) findViewById(R.id.lv_one_course);
		mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				// The footer also sends item clicks, at position list.size(); this check keeps it
				// from reading past the last course.
				if (position < list.size()) {
					Intent intent = new Intent(OneCourseActivity.this,
							MicroCourseTwoActivity.class);
					intent.putExtra("course", (Parcelable) list.get(position));
					OneCourseActivity.this.startActivity(intent);
				}
			}
		});
		mListView.setOnScrollListener(this);
		// Footer row for load state: loading text with a spinner while a request runs, then
		// load-more or no-more-data text with the spinner hidden.
		moreView = mInflater.inflate(R.layout.footer_more, null);
		tv_load_more = (TextView) moreView.findViewById(R.id.tv_load_more);
		pb_load_progress = (ProgressBar) moreView
				.findViewById(R.id.pb_load_progress);
		mListView.addFooterView(moreView);
	}


	public void initData() {
		mImageLoader = application.getImageLoader();
		mAdapter = new CourseAdapter();
		mListView.setAdapter(mAdapter);
		Intent intent = this.getIntent();
		if (intent != null) {
			// Without a category extra, loadMoreData does nothing, so the list stays empty and no
			// request is ever sent.
			category = intent.getParcelableExtra("category");
		}
		loadMoreData();
	}

	private void parseData(JSONObject response) {
		// This local list shadows the field; courses are collected here and appended through
		// mAdapter.add. A JSONException stops the loop, but courses parsed before it are kept and
		// shown.
		List<Course> list = new ArrayList<Course>();
		try {
			JSONArray array = response.getJSONArray("DataList");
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
				course.setStar((float) (obj.getDouble("Star")));
				course.setTeachDetail(obj.getString("TeachDetail"));
				course.setAttention(obj.getInt("AttentionStatus"));
				course.setResMenuStatus(obj.getInt("ResMenuStatus"));
				list.add(course);
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		if (list.size() > 0) {// 有更多数据
			mAdapter.add(list);
			mAdapter.notifyDataSetChanged();
			tv_load_more.setText(R.string.load_more_data);
			pb_load_progress.setVisibility(View.GONE);
		} else {// 没有更多数据
			// Undoes the step made in onScrollStateChanged, so the next scroll to the footer asks
			// for the same offset: an empty reply at 30 resets it to 20, and the next scroll asks
			// for 30 again. On the very first load it drops to -10, and the next scroll brings it
			// back to 0.
			pageIndex -= pageSize;
			tv_load_more.setText(R.string.no_more_data);
			pb_load_progress.setVisibility(View.GONE);
		}
	}

	@Override
	public void onScroll(AbsListView view, int firstVisibleItem,
			int visibleItemCount, int totalItemCount) {
		// With 10 courses plus the footer, showing rows 4 to 10 gives 4 + 7 - 1 = 10.
		lastItem = firstVisibleItem + visibleItemCount - 1;
	}

	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {
		// getCount excludes the footer, which sits right after the last course, so lastItem equal
		// to getCount means the footer is the last visible row; the 10-course example above
		// matches. Loading waits until the scroll comes to rest.
		if (lastItem == mAdapter.getCount() && scrollState == SCROLL_STATE_IDLE) {
			LogUtil.i("whw", "load more");
			pageIndex += pageSize;
			loadMoreData();
		}
	}

	private void loadMoreData() {
		if (category != null) {
			mTvCategoryName.setText(category.getName());
			final Map<String, String> params = new HashMap<String, String>();
			// The ids all, new and hot select dedicated server methods and send no cateId; any
			// other id is sent as cateId to getCoursebyCateId.
			if (category.getId().equals("all")) {
				params.put("method", "getCourseByPage");
			} else if (category.getId().equals("new")) {
				params.put("method", "getCourseNew");
			} else if (category.getId().equals("hot")) {
				params.put("method", "getCourseClickCount");
			} else {
				params.put("method", "getCoursebyCateId");
				params.put("cateId", category.getId());
			}
			// Both values are sent as strings; pageIndex is the offset of the first course wanted,
			// not a page number.
			params.put("pageIndex", pageIndex + "");
			params.put("pageSize", pageSize + "");
			tv_load_more.setText(R.string.loading_data);
			pb_load_progress.setVisibility(View.VISIBLE);
			NetService mNetService = NetService.getInstance();
			mNetService.request(OneCourseActivity.this,
					"ServiceHandler/CourseHandler.ashx", params,
					new Response.Listener<JSONObject>() {
						@Override
						public void onResponse(JSONObject response) {
							parseData(response);
							handler.sendEmptyMessage(0);
							LogUtil.i("whw", params.get("method") + " response="
									+ response.toString());
						}
					}, new Response.ErrorListener() {
						@Override
						public void onErrorResponse(VolleyError error) {
							LogUtil.i("whw",
									"onErrorResponse=" + error.getMessage());
							// The page was not added: step the offset back as for an empty page, so
							// the next scroll to the footer asks for it again.
							pageIndex -= pageSize;
							tv_load_more.setText(R.string.load_more_data);
							pb_load_progress.setVisibility(View.GONE);
						}
					});
		}
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// Passes this activity to NetService.cancleRequest; it is the object each request here was
		// made with.
		NetService.getInstance().cancleRequest(this);
	}

	/**
	 * Adapter over the outer list field. add only appends, so its caller has to call
	 * notifyDataSetChanged afterwards, as parseData does.
	 */
	private class CourseAdapter extends BaseAdapter {

		public CourseAdapter() {
		}

		public void add(List<Course> list) {
			OneCourseActivity.this.list.addAll(list);
		}

		@Override
		public int getCount() {
			return list.size();
		}

		@Override
		public Object getItem(int position) {
			// Returns the position, not the Course; the click handler reads list directly instead.
			return position;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder viewHolder = null;
			// A recycled row already carries its ViewHolder as tag, so the view lookups run only
			// for newly inflated rows.
			if (convertView != null) {
				viewHolder = (ViewHolder) convertView.getTag();
			} else {
				viewHolder = new ViewHolder();
				convertView = mInflater.inflate(R.layout.lv_item_index, null);
				viewHolder.netImageView = (NetworkImageView) convertView
						.findViewById(R.id.course_icon);
				viewHolder.name = (TextView) convertView
						.findViewById(R.id.course_name);
				viewHolder.teachName = (TextView) convertView
						.findViewById(R.id.teach_name);
				viewHolder.clickCount = (TextView) convertView
						.findViewById(R.id.click_count);
				viewHolder.resTotal = (TextView) convertView
						.findViewById(R.id.res_total);
				convertView.setTag(viewHolder);
			}
			// Sizes scale with screen height: for 1920 the row gets 256, the icon 240 high and 342
			// wide (1920 / 5.6 truncated). A row inflated with a null parent has no layout params
			// until it is attached, so the sizing applies only once the view has them.
			if (convertView.getLayoutParams() != null) {
				convertView.getLayoutParams().height = (int) (((MyApplication) getApplicationContext())
						.getScreenHeight() / 7.5);
				viewHolder.netImageView.getLayoutParams().height = ((MyApplication) getApplicationContext())
						.getScreenHeight() / 8;
				viewHolder.netImageView.getLayoutParams().width = (int) (((MyApplication) getApplicationContext())
						.getScreenHeight() / 5.6);
			}
			Course course = list.get(position);
			viewHolder.netImageView
					.setDefaultImageResId(R.drawable.course_default_icon);
			viewHolder.netImageView
					.setErrorImageResId(R.drawable.course_default_icon);
			// course_default_icon shows while the image loads and when it fails; the URL is
			// IMAGE_BASE_URL followed by the course's icon name.
			viewHolder.netImageView.setImageUrl(ConstantUtil.IMAGE_BASE_URL
					+ course.getIconName(), mImageLoader);
			viewHolder.name.setText(course.getName());
			viewHolder.teachName.setText(course.getTeachName());
			viewHolder.clickCount.setText(course.getClickCount());
			viewHolder.resTotal.setText(course.getResTotal());
			return convertView;
		}

		private class ViewHolder {
			NetworkImageView netImageView;
			TextView name;
			TextView teachName;
			TextView clickCount;
			TextView resTotal;
		}
	}
}
