/*
 * Shows one category's courses as an endlessly paged list. onCreateView runs initView, which wires
 * the search, back, item-click and scroll listeners and adds a loading footer. It then runs
 * initData, which sets the adapter, reads the category argument and requests the first page. Each
 * page comes from the course handler through NetService, and parseData turns its DataList into
 * Course objects that the adapter appends to the shared list field. Scrolling until the footer
 * shows and the list goes idle moves pageIndex forward by pageSize and requests again; a failed
 * request moves it back, and onDestroy cancels requests tagged with this fragment.
 */
package com.melrotro.microclassroom.activity;

import android.app.Fragment;
import android.content.Intent;
import android.os.Bundle;
import android.os.Parcelable;
import android.util.Log;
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

/**
 * 课程分类后显示的Fragment
 */
public class OneCourseFragment extends Fragment implements AbsListView.OnScrollListener {
	/**
	 * Kept from onCreateView so that initView can inflate the footer and the adapter can inflate
	 * rows.
	 */
	private LayoutInflater mInflater;

	/**
	 * Backing store of every loaded course, read by the adapter and by the click handler; it only
	 * grows, by appending each parsed page.
	 */
	private List<Course> list = new ArrayList<Course>();
	/**
	 * Index of the last visible row, updated by onScroll and compared with the adapter count when
	 * scrolling stops.
	 */
	private int lastItem;

	/**
	 * Item offset sent to the server, not a page number: it goes 0, 10, 20 as pages are requested.
	 */
	private int pageIndex = 0;
	private int pageSize = 10;
	private ListView mListView;
	private ImageView mIvSearch;
	private ImageView mIvBack;
	private TextView mTvCategoryName;

	private ProgressBar pb_load_progress;
	private TextView tv_load_more;
	private View moreView;

	private CourseAdapter mAdapter;
	private Category category;
	private ImageLoader mImageLoader;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_one_course, container,
				false);
		// Must be stored before initView runs, because initView inflates the footer with it.
		mInflater = inflater;
		initView(view);
		initData();
		return view;
	}

	private void initView(View view) {
		mTvCategoryName = (TextView) view.findViewById(R.id.tv_category_name);
		mIvSearch = (ImageView) view.findViewById(R.id.iv_search);
		mIvSearch.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				startActivity(new Intent(getActivity(), SearchActivity.class));

			}
		});
		mIvBack = (ImageView) view.findViewById(R.id.iv_back);
		mIvBack.setOnClickListener(new View.OnClickListener() {

			// The host activity must implement OnItemSelectedListener, otherwise the cast throws
			// ClassCastException; it receives the back button's id.
			@Override
			public void onClick(View v) {
				((OnItemSelectedListener) getActivity())
						.onItemSelected(R.id.iv_back);
			}
		});
		mListView = (ListView) view.findViewById(R.id.lv_one_course);

		mListView
				.setOnItemClickListener(new AdapterView.OnItemClickListener() {

					@Override
					public void onItemClick(AdapterView<?> parent, View view,
							int position, long id) {
						// The footer occupies position list.size(), so this check ignores clicks
						// on it; with 10 courses, a click at position 10 does nothing.
						if (position < list.size()) {
							Intent intent = new Intent(
									(MainActivity) getActivity(),
									MicroCourseTwoActivity.class);
							intent.putExtra("course", (Parcelable) list.get(position));
							startActivity(intent);
						}

					}
				});

		mListView.setOnScrollListener(this);
		// The footer holds the status text and spinner that parseData and the error handler
		// update. It is added here, before initData sets the adapter, which older ListView
		// versions require for footers.
		moreView = mInflater.inflate(R.layout.footer_more, null);
		tv_load_more = (TextView) moreView.findViewById(R.id.tv_load_more);
		pb_load_progress = (ProgressBar) moreView
				.findViewById(R.id.pb_load_progress);
		mListView.addFooterView(moreView);

	}

	private void initData() {

		MainActivity activity = (MainActivity) getActivity();
		// Shared image loader taken from the static application field on MainActivity; the adapter
		// passes it to each row's NetworkImageView.
		mImageLoader = MainActivity.application.getImageLoader();

		mAdapter = new CourseAdapter();
		mListView.setAdapter(mAdapter);

		// Arguments must be present, or getArguments() returns null and this throws; a missing
		// "category" leaves the field null, and loadMoreData then sends nothing.
		category = getArguments().getParcelable("category");

		loadMoreData();

	}

	private void parseData(JSONObject response) {
		// Local list that shadows the field and collects only this page. If a JSON field is
		// missing or mistyped, the courses parsed before that entry are still kept and shown.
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
				course.setStar((float) obj.getDouble("Star"));
				course.setTeachDetail(obj.getString("TeachDetail"));
				course.setAttention(obj.getInt("AttentionStatus"));
				course.setResMenuStatus(obj.getInt("ResMenuStatus"));
				list.add(course);
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}

		// An empty page, including one whose DataList is missing, switches the footer to the
		// no-more-data text; a non-empty page is appended and the footer goes back to load-more.
		if (list.size() > 0) {
			mAdapter.add(list);
			mAdapter.notifyDataSetChanged();
			tv_load_more.setText(R.string.load_more_data);
			pb_load_progress.setVisibility(View.GONE);
		} else {
			tv_load_more.setText(R.string.no_more_data);
			pb_load_progress.setVisibility(View.GONE);
		}
	}

	@Override
	public void onScroll(AbsListView view, int firstVisibleItem,
			int visibleItemCount, int totalItemCount) {
		// 计算最后可见条目的索引
		lastItem = firstVisibleItem + visibleItemCount - 1;

	}

	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {
		// The footer sits at index list.size(), so lastItem equals the adapter count only when the
		// footer is the last visible row. With 10 courses, firstVisibleItem 3 and 8 visible rows
		// give 3 + 8 - 1 = 10, and a load starts once the list stops scrolling.
		if (lastItem == mAdapter.getCount() && scrollState == this.SCROLL_STATE_IDLE) {
			LogUtil.i("whw", "load more");
			pageIndex += pageSize;
			loadMoreData();
		}

	}

	private void loadMoreData() {
		if (category != null) {
			// The heading is set on every load, including the first, from the category argument.
			mTvCategoryName.setText(category.getName());

			final Map<String, String> params = new HashMap<String, String>();
			// Three special ids pick a method that takes no category; any other id is sent as
			// cateId to the per-category method.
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
			// Both paging values are sent as decimal strings, for example pageIndex "20" and
			// pageSize "10" for the third page.
			params.put("pageIndex", pageIndex + "");
			params.put("pageSize", pageSize + "");

			Log.i("whw", "pageIndex=" + pageIndex + "   pageSize=" + pageSize);
			NetService
					.getInstance()
					.request(this,
							"ServiceHandler/CourseHandler.ashx",
							params, new Response.Listener<JSONObject>() {

								@Override
								public void onResponse(JSONObject response) {
									parseData(response);
									LogUtil.i("whw", params.get("method")
											+ " response=" + response.toString());

								}
							}, new Response.ErrorListener() {

								@Override
								public void onErrorResponse(VolleyError error) {
									LogUtil.i("whw", "onErrorResponse="
											+ error.getMessage());
									// The page was not added: the offset steps back, so the next
									// scroll to the footer asks for it again (the first page goes
									// from 0 to -10 and back to 0).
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

		// The same object passed as the first argument to request() is passed here, so requests
		// started by this fragment are cancelled when it is destroyed.
		NetService.getInstance().cancleRequest(this);

	}

	/**
	 * Adapter over the outer list field, with no copy of its own. Calling add changes what
	 * getCount and getView see, but the caller must then call notifyDataSetChanged.
	 */
	private class CourseAdapter extends BaseAdapter {

		public CourseAdapter() {

		}

		public void add(List<Course> courses) {
			list.addAll(courses);
		}

		@Override
		public int getCount() {
			return list.size();
		}

		@Override
		public Object getItem(int position) {
			// Returns the boxed position, not the Course.
			return position;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {

			ViewHolder viewHolder;
			// A recycled row already carries its ViewHolder in the tag, so the findViewById
			// lookups run only when a row is first inflated.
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

			Course course = list.get(position);

			// The default image shows while the request for IMAGE_BASE_URL plus the course's icon
			// name is in flight, and the error image shows if that request fails.
			viewHolder.netImageView.setDefaultImageResId(R.drawable.default_icon);
			viewHolder.netImageView.setErrorImageResId(R.drawable.error_icon);
			viewHolder.netImageView.setImageUrl(
					ConstantUtil.IMAGE_BASE_URL + course.getIconName(),
					mImageLoader);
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
