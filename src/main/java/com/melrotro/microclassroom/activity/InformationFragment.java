/*
 * Shows a paged, pull-to-refresh list of information items fetched from the server, and opens a
 * detail screen when one is tapped. onResume and onRefresh reset the offset to zero and call
 * loadData with "refresh", while onLoad advances the offset by 20 and calls it with "load". Each
 * reply's DataList array is turned by parseData into maps appended to inforData, the same list the
 * ViewAdapter reads, and a handler message repaints the list 100 ms later. When the detail screen
 * returns a comment count, onActivityResult writes it into the tapped row, whose place is kept in
 * index.
 */
package com.melrotro.microclassroom.activity;

import android.annotation.SuppressLint;
import android.app.Fragment;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.ImageLoader;
import com.android.volley.toolbox.NetworkImageView;
import com.melrotro.microclassroom.customview.AutoListView;
import com.melrotro.microclassroom.service.NetService;
import com.melrotro.microclassroom.util.ConstantUtil;
import com.melrotro.microclassroom.util.LogUtil;
import com.melrotro.microclassroom.util.ToastUtil;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

@SuppressLint("InflateParams")
public class InformationFragment extends Fragment implements
		AdapterView.OnItemClickListener, AutoListView.OnRefreshListener,
		AutoListView.OnLoadListener {

	private AutoListView inforListView;
	private LayoutInflater layoutInflater;
	private ViewAdapter viewAd;
	/**
	 * Rows shared with ViewAdapter by reference; each map holds the keys id, picture, title, time
	 * and num, so clearing or appending here changes what the adapter shows.
	 */
	private ArrayList<HashMap<String, Object>> inforData;
	private LinearLayout layout;
	/**
	 * Row in inforData of the item last opened, set in onItemClick and read back in
	 * onActivityResult.
	 */
	private int index;

	private ImageLoader mImageLoader;

	/**
	 * Request code given to startActivityForResult, and the result code that means the detail
	 * screen sent back a comment count.
	 */
	private static final int INFORMATION_REQUEST_COMMENT = 1;
	private static final int INFORMATION_RESULT_COMMENT = 2;

	private Handler handler;
	private int pageSize = 20;
	/**
	 * Offset of the page to request, counted in items; it moves in steps of 20 and goes back to 0
	 * on every refresh.
	 */
	private int pageIndex = 0;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_information, container,
				false);
		layoutInflater = inflater;
		// Message 0 schedules one more notifyDataSetChanged 100 ms after a reply has been handled;
		// other message codes do nothing.
		handler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				super.handleMessage(msg);
				switch (msg.what) {
				case 0:
					Runnable notifyRunnable = new Runnable() {
						@Override
						public void run() {
							if (viewAd != null) {
								viewAd.notifyDataSetChanged();
							}
						}
					};
					InformationFragment.this.handler.postDelayed(notifyRunnable, 100);
					break;
				}

			}
		};
		initView(view);
		initData();
		return view;
	}

	private void initView(View v) {
		inforListView = (AutoListView) v.findViewById(R.id.information_list);

		inforData = new ArrayList<HashMap<String, Object>>();

		layout = (LinearLayout) v.findViewById(R.id.information_no_content);

		inforListView.setOnItemClickListener(this);
		inforListView.setOnRefreshListener(this);
		inforListView.setOnLoadListener(this);
	}

	private void initData() {
		// The list view's page size of 20 is the same step onLoad adds to pageIndex and the
		// pageSize field sent with each request.
		inforListView.setPageSize(20);
		viewAd = new ViewAdapter(inforData);
		inforListView.setAdapter(viewAd);
		
		MainActivity activity = (MainActivity) this.getActivity();
		mImageLoader = MainActivity.application.getImageLoader();
	}

	@Override
	public void onResume() {
		super.onResume();
		// Resetting the offset makes each return to the fragment reload the first page and replace
		// the rows.
		pageIndex = 0;
		loadData("refresh");
	}

	/**
	 * Sends one page request with pageIndex and pageSize as they are at call time; loadType,
	 * "refresh" or "load", decides whether rows are replaced or appended and which of the list's
	 * progress states is closed.
	 */
	public void loadData(final String loadType) {
		Map<String, String> params = new HashMap<String, String>();
		params.put("method", "queryInformation");
		params.put("pageIndex", String.valueOf(pageIndex));
		params.put("pageSize", String.valueOf(pageSize));
		NetService.getInstance().request(this,
				"ServiceHandler/InformationHandler.ashx", params,
				new Response.Listener<JSONObject>() {
					@Override
					public void onResponse(JSONObject response) {
						JSONArray jsonArr;
						try {
							// An empty reply only shows the load-failure toast before the handler
							// message goes out.
							if (TextUtils.isEmpty(response.toString())) {
								ToastUtil
								.show((MainActivity) InformationFragment.this.getActivity(),R.string.load_fail, Toast.LENGTH_SHORT);
							} else {
								// A reply without DataList throws JSONException, which is caught
								// below and shows the same toast.
								jsonArr = response.getJSONArray("DataList");
								LogUtil.i("dbz", response.toString());
								if ("load".equals(loadType)) {
									inforListView.onLoadComplete();
								} else if ("refresh".equals(loadType)) {
									inforListView.onRefreshComplete();
									// Clearing only after the reply arrives keeps the old rows on
									// screen while a refresh is in flight.
									inforData.clear();
								}
								parseData(jsonArr);
								inforListView.setResultSize(jsonArr.length());
								// The no-content layout replaces the list whenever no rows are
								// held after the merge, for example a refresh whose DataList is
								// empty.
								if (inforData.size() > 0) {
									layout.setVisibility(View.GONE);
									inforListView.setVisibility(View.VISIBLE);
								} else {
									layout.setVisibility(View.VISIBLE);
									inforListView.setVisibility(View.GONE);
								}
							}
							handler.sendEmptyMessage(0);
						} catch (JSONException e) {
							ToastUtil
									.show((MainActivity) InformationFragment.this.getActivity(),R.string.load_fail, Toast.LENGTH_SHORT);
							e.printStackTrace();
						}
					}
				}, new Response.ErrorListener() {
					@Override
					public void onErrorResponse(VolleyError error) {
						ToastUtil
								.show((MainActivity) InformationFragment.this.getActivity(),R.string.load_fail, Toast.LENGTH_SHORT);
						// The failed page is asked for again by the next load, and the list leaves its
						// loading state as it does after a reply.
						if ("load".equals(loadType)) {
							// For example, if onLoad moved the offset from 20 to 40, a failure
							// sets it back to 20.
							pageIndex -= 20;
							inforListView.onLoadComplete();
						} else if ("refresh".equals(loadType)) {
							inforListView.onRefreshComplete();
							// The old rows stay, so the offset goes back to the last page they hold.
							pageIndex = inforData.size() - 20;
						}
						Log.e("dbz", "NormalPostRequest getMessage ="
								+ error.getMessage());
					}
				});
	}

	@Override
	public void onLoad() {
		// With 20 rows and offset 20 the test is 0 < 20, so the offset becomes 40; with offset 40
		// and still 20 rows it is 20 < 20, so no further load is sent until more rows arrive.
		if (pageIndex - inforData.size() < 20) {
			pageIndex = pageIndex + 20;
			loadData("load");
		}
	}

	@Override
	public void onRefresh() {
		pageIndex = 0;
		loadData("refresh");
	}

	@Override
	public void onStop() {
		super.onStop();
		// Called with the same fragment object that loadData passes to request.
		NetService.getInstance().cancleRequest(this);
	}

	/**
	 * Appends one map per array element, copying Id, PicName, Title, CreateTime and Num as
	 * strings; an element missing a field ends the loop through the caught exception, keeping the
	 * rows already added.
	 */
	public void parseData(JSONArray jsonArr) {
		// 处理数据；
		try {
			if (jsonArr.length() > 0) {
				HashMap<String, Object> hashmap;
				for (int i = 0; i < jsonArr.length(); i++) {
					hashmap = new HashMap<String, Object>();
					hashmap.put("id", jsonArr.getJSONObject(i).getString("Id"));
					hashmap.put("picture", jsonArr.getJSONObject(i).getString(
							"PicName"));
					hashmap.put("title", jsonArr.getJSONObject(i).getString(
							"Title"));
					hashmap.put("time", jsonArr.getJSONObject(i).getString(
							"CreateTime"));
					hashmap.put("num", jsonArr.getJSONObject(i).getString("Num"));
					inforData.add(hashmap);

				}
				viewAd.notifyDataSetChanged();
			}

		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Adapter over the shared inforData list; row views are recycled with a ViewHolder stored in
	 * each view's tag.
	 */
	class ViewAdapter extends BaseAdapter {
		private ArrayList<HashMap<String, Object>> data;
		/**
		 * Holder of the row being filled, kept as a field and replaced on every getView call.
		 */
		private ViewHolder viewHolder;

		class ViewHolder {
			NetworkImageView picture;
			TextView informTitle;
			TextView informTime;
			TextView informNum;
			ImageView informIcon;
		}

		public ViewAdapter(ArrayList<HashMap<String, Object>> data) {
			this.data = data;

		}

		@Override
		public int getCount() {
			return data.size();
		}

		@Override
		public Object getItem(int position) {
			return data.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@SuppressWarnings("deprecation")
		@Override
		public View getView(int position, View view, ViewGroup parent) {
			if (view != null) {

				viewHolder = (ViewHolder) view.getTag();

			} else {
				viewHolder = new ViewHolder();

				view = layoutInflater.inflate(R.layout.information_item, null);

				viewHolder.picture = (NetworkImageView) view
						.findViewById(R.id.information_img);
				viewHolder.informTitle = (TextView) view
						.findViewById(R.id.information_title);
				viewHolder.informTime = (TextView) view
						.findViewById(R.id.information_time);
				viewHolder.informNum = (TextView) view
						.findViewById(R.id.information_num);
				viewHolder.informIcon = (ImageView) view
						.findViewById(R.id.information_new);

				view.setTag(viewHolder);
			}
			// 设置适配填充内容
			
			if (view.getLayoutParams() != null) {
				MyApplication application = ((MyApplication)InformationFragment.this.getActivity().getApplicationContext());
				view.getLayoutParams().height=(int)(application.getScreenHeight()/7.5);
				viewHolder.picture.getLayoutParams().height = application.getScreenHeight()/8;
				viewHolder.picture.getLayoutParams().width = application.getScreenHeight()/5;
			}
			
			
			viewHolder.picture.setDefaultImageResId(R.drawable.news_default);
			viewHolder.picture.setErrorImageResId(R.drawable.news_default);
			// The URL is the base image URL plus the stored picture name; the default drawable
			// shows while loading and on error.
			viewHolder.picture.setImageUrl(ConstantUtil.IMAGE_BASE_URL
					+ data.get(position).get("picture").toString(), mImageLoader);

			viewHolder.informTitle.setText(data.get(position).get("title")
					.toString());
			viewHolder.informTime.setText(data.get(position).get("time")
					.toString());
			viewHolder.informNum.setText(data.get(position).get("num")
					.toString()
					+ getString(R.string.my_comment_person));
			// The new icon shows on the first three rows when the yyyy-MM-dd creation date gives
			// at most 3 after integer division of its age in days by 30, so 100 days gives 3 and
			// shows, while 120 gives 4 and hides; if the date fails to parse, the icon keeps its
			// earlier visibility.
			SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
			try {
				Date d = sdf.parse(data.get(position).get("time").toString());
				long ageMillis = System.currentTimeMillis() - d.getTime();
				if (position < 3 && ageMillis / 1000 / 60 / 60 / 24 / 30 <= 3
						) {
					viewHolder.informIcon.setVisibility(View.VISIBLE);
				} else {
					viewHolder.informIcon.setVisibility(View.GONE);
				}

			} catch (ParseException e) {
				e.printStackTrace();
			}

			return view;
		}
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// List positions are one ahead of inforData, so position 1 opens row 0.
		if ((position - 1) < inforData.size()) {
			index = position - 1;
			Intent intent = new Intent();
			intent.setClass(this.getActivity(), InformationDetailActivity.class);
			intent.putExtra("id", inforData.get(position - 1).get("id").toString());
			// The result returns to onActivityResult under this request code.
			this.startActivityForResult(intent, INFORMATION_REQUEST_COMMENT);
		}
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		switch (requestCode) {
		case INFORMATION_REQUEST_COMMENT:
			switch (resultCode) {
			case INFORMATION_RESULT_COMMENT:
				// Stores the returned commentNum, or the row's current num parsed as an integer
				// when the extra is absent; getView turns the stored Integer back into text.
				inforData.get(index).put(
						"num",
						data.getIntExtra(
								"commentNum",
								Integer.valueOf((inforData.get(index).get("num")
										.toString()))));
				viewAd.notifyDataSetChanged();
				break;

			}
			break;
		}
	}
}
