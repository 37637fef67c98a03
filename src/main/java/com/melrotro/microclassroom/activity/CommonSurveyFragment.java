/*
 * Shows one paginated list of surveys, or of survey statistics when the "isSurvey" argument is
 * false, fetched from the server in offsets of 20 rows. The view and adapter are built once and
 * kept, and every onResume resets the offset to 0 and refreshes. The list widget's pull-to-refresh
 * and load-more callbacks call loadMoreData. Its response listener clears the shared list on
 * refresh, appends the parsed rows and redraws, and its error listener moves pageIndex back.
 * Tapping a row opens a survey summary or a report, and onStop cancels requests issued with this
 * fragment.
 */
package com.melrotro.microclassroom.activity;

import android.app.Activity;
import android.app.Fragment;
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
import com.melrotro.microclassroom.bean.Survey;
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
 * 调查问卷的fragment
 */
public class CommonSurveyFragment extends Fragment implements
		AutoListView.OnRefreshListener, AutoListView.OnLoadListener {

	/**
	 * Inflated once and reused, so the list, the adapter and the loaded rows survive when the
	 * framework asks for the view again.
	 */
	private View rootView;
	private LayoutInflater mInflater;

	private AutoListView mListView;

	private SurveyAdapter mAdapter;

	/**
	 * Set from the fragment arguments in initData; it picks the server handler and method, the
	 * click target and how each row is drawn.
	 */
	private boolean isSurvey = true;

	/**
	 * Rows shown by the adapter, in server order; parseData appends to it and only a successful
	 * refresh clears it.
	 */
	List<Survey> list = new ArrayList<Survey>();

	/**
	 * Sent as "pageIndex" and moved in steps of the page size 20: 0, 20, 40 and so on.
	 */
	private int pageIndex = 0;// 加载偏移
	private Handler handler;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		if (rootView == null) {
			rootView = inflater.inflate(R.layout.lv_load_refresh, container,
					false);
			mInflater = inflater;
			// Message 0 redraws the list again 100 ms later, after the immediate redraw in
			// parseData; the Handler binds to the looper of the thread running onCreateView.
			handler = new Handler() {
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

					default:
						break;
					}
				};

			};
			initView(rootView);
			initData();
		}
		// A View may have only one parent, so the cached view is detached from the container it
		// was last added to; adding it again while attached would throw.
		ViewGroup parent = (ViewGroup) rootView.getParent();
		if (parent != null) {
			parent.removeView(rootView);
		}
		LogUtil.i("whw", "CommonSurveyFragment onCreateView");
		return rootView;
	}

	@Override
	public void onAttach(Activity activity) {
		LogUtil.i("whw", "CommonSurveyFragment onAttach");
		super.onAttach(activity);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		LogUtil.i("whw", "CommonSurveyFragment onCreate");
		super.onCreate(savedInstanceState);
	}

	@Override
	public void onDestroy() {
		LogUtil.i("whw", "CommonSurveyFragment onCronDestroyeate");
		super.onDestroy();
	}

	@Override
	public void onDestroyView() {
		LogUtil.i("whw", "CommonSurveyFragment onDestroyView");
		super.onDestroyView();
	}

	@Override
	public void onDetach() {
		LogUtil.i("whw", "CommonSurveyFragment onDetach");
		super.onDetach();
	}

	@Override
	public void onPause() {
		LogUtil.i("whw", "CommonSurveyFragment onPause");
		super.onPause();
	}

	@Override
	public void onResume() {
		LogUtil.i("whw", "CommonSurveyFragment onResume");
		super.onResume();
		// Runs on every resume, so coming back from a survey or report reloads the first page and
		// replaces the old rows.
		reInit();
	}

	private void reInit() {
		pageIndex = 0;
		loadMoreData("refresh");
	}

	@Override
	public void onStart() {
		LogUtil.i("whw", "CommonSurveyFragment onStart");
		super.onStart();
	}

	/**
	 * 初始化控件
	 * 
	 * @param view
	 */
	private void initView(View view) {
		mListView = (AutoListView) view.findViewById(R.id.lv_load_refresh);
		mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				if (position > 0 && (position - 1) < list.size()) {// 位置减去头部项
					Survey survey = list.get(position - 1);
					Intent intent;
					if (isSurvey) {
						if (survey.getIsShow() == 0
								|| survey.getIsShow() == 2) {// 状态为0或2时不可点击
							return;
						} else {
							intent = new Intent(getActivity(),
									SurveyAbstractActivity.class);
						}

					} else {
						intent = new Intent(getActivity(),
								ReportActivity.class);
					}
					intent.putExtra("survey", survey);
					startActivity(intent);
				}
			}
		});
		mListView.setOnRefreshListener(this);
		mListView.setOnLoadListener(this);
	}

	/**
	 * 初始化数据
	 */
	private void initData() {
		// The same 20 is sent as pageSize and used as the pageIndex step in onLoad and in the
		// error listener.
		mListView.setPageSize(20);
		// getArguments must be non-null; a missing key gives false, which means statistics mode.
		isSurvey = getArguments().getBoolean("isSurvey");
		mAdapter = new SurveyAdapter();
		mListView.setAdapter(mAdapter);
	}

	/**
	 * 加载更多数据
	 */
	private void loadMoreData(final String loadType) {
		// loadType "refresh" or "load" decides which completion call the list gets and whether the
		// old rows are dropped.
		Map<String, String> params = new HashMap<String, String>();
		if (isSurvey) {
			params.put("method", "getSurvey");
		} else {
			params.put("method", "getsurveylist");// 请求数据的方式
		}
		params.put("pageIndex", String.valueOf(pageIndex));
		params.put("pageSize", String.valueOf(20));
		NetService.getInstance().request(
				CommonSurveyFragment.this,
				isSurvey ? "ServiceHandler/SurveyHandler.ashx"
						: "ServiceHandler/StatisticsHandler.ashx", params,
				new Response.Listener<JSONObject>() {

					@Override
					public void onResponse(JSONObject response) {
						// The list is cleared only here, once a refresh answer arrives, so old
						// rows stay visible while the request is pending and stay if it fails.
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

					@Override
					public void onErrorResponse(VolleyError error) {
						LogUtil.i("whw", "getMessage =" + error.getMessage());
						// 加载失败时退回这一页的偏移，下次加载同一页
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
	public void onLoad() {
		// Limits how far the offset runs ahead of the loaded rows. For example, after a refresh
		// pageIndex is 0 and the list holds 20; 0 - 20 < 20, so offset 20 is requested. If the
		// list still holds 20 on the next scroll, 20 - 20 = 0 < 20 allows offset 40, and a third
		// try sees 40 - 20 = 20 and sends nothing.
		if (pageIndex - list.size() < 20) {
			pageIndex += 20;
			loadMoreData("load");
		}

	}

	@Override
	public void onRefresh() {
		pageIndex = 0;
		loadMoreData("refresh");
	}

	private void parseData(JSONObject response) {
		LogUtil.i("whw", "response=" + response.toString());
		try {
			JSONArray array = response.getJSONArray("DataList");
			int length = array.length();
			for (int i = 0; i < length; i++) {
				Survey survey = new Survey();
				JSONObject obj = array.getJSONObject(i);
				// getInt and getString throw JSONException when a key is missing or has the wrong
				// type; the catch then ends the loop, entries already added stay, and
				// setResultSize is skipped for this page.
				survey.setId(obj.getInt("Id"));
				survey.setTitle(obj.getString("Title"));
				survey.setStartTime(obj.getString("StartTime"));
				survey.setEndTime(obj.getString("EndTime"));
				survey.setDescribe(obj.getString("Describe"));
				survey.setPeopleCount(obj.getInt("PeopleCount"));
				survey.setSubjectCount(obj.getInt("SubjectCount"));
				survey.setIsShow(obj.getInt("IsShow"));
				// 统计列表才读取已答人数
				if (!isSurvey)
					survey.setPeopleAnsweredCount(obj
							.getInt("PeopleAnsweredCount"));
				list.add(survey);
			}
			// Passes the row count of this page, not the list total.
			mListView.setResultSize(length);
		} catch (JSONException e) {
			e.printStackTrace();
		}

		if (list.size() > 0) {
			mAdapter.notifyDataSetChanged();
		}
	}

	// 调查列表适配器
	private class SurveyAdapter extends BaseAdapter {

		@Override
		public int getCount() {
			return list.size();
		}

		@Override
		public Object getItem(int position) {
			// Returns the position, not the Survey; the click listener reads list directly.
			return position;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup viewGroup) {
			ViewHolder viewHolder;
			if (convertView != null) {
				viewHolder = (ViewHolder) convertView.getTag();
			} else {
				viewHolder = new ViewHolder();
				convertView = mInflater
						.inflate(R.layout.lv_item_survey, null);
				viewHolder.surveyStatus = (ImageView) convertView
						.findViewById(R.id.iv_survey_status);
				viewHolder.name = (TextView) convertView
						.findViewById(R.id.tv_survey_name);
				viewHolder.start = (TextView) convertView
						.findViewById(R.id.tv_survey_start);
				viewHolder.end = (TextView) convertView
						.findViewById(R.id.tv_survey_end);
				viewHolder.count = (TextView) convertView
						.findViewById(R.id.tv_people_count);
				viewHolder.endFlag = (TextView) convertView
						.findViewById(R.id.survey_item_end_flag);
				convertView.setTag(viewHolder);
			}
			// A row just inflated with a null parent has no layout params yet, so only rows the
			// list has already laid out get this height; for example, a 1920 px screen gives 1920
			// / 7 = 274 px.
			if (convertView.getLayoutParams() != null) {
				convertView
						.getLayoutParams()
						.height = ((MyApplication) getActivity()
						.getApplicationContext()).getScreenHeight() / 7;
			}

			Survey survey = list.get(position);
			viewHolder.name.setText(survey.getTitle());
			viewHolder.start.setText(String.format(
					getString(R.string.survey_start_date),
					survey.getStartTime()));
			viewHolder.end.setText(String.format(
					getString(R.string.survey_end_date), survey.getEndTime()));

			// IsShow 0 gives the ask2 icon with the end flag, 1 the ask icon without it, and 2
			// ask2 without it. Any other value sets neither, so a recycled row keeps its earlier
			// icon and flag.
			if (isSurvey) {
				viewHolder.count.setText(String.format(
						getString(R.string.participator_count),
						survey.getPeopleCount()));
				if (survey.getIsShow() == 0) {
					viewHolder.surveyStatus
							.setBackgroundResource(R.drawable.ask2);
					viewHolder.endFlag.setVisibility(View.VISIBLE);
				} else if (survey.getIsShow() == 1) {
					viewHolder.surveyStatus
							.setBackgroundResource(R.drawable.ask);
					viewHolder.endFlag.setVisibility(View.GONE);
				} else if (survey.getIsShow() == 2) {
					viewHolder.surveyStatus
							.setBackgroundResource(R.drawable.ask2);
					viewHolder.endFlag.setVisibility(View.GONE);
				}

			} else {
				// Statistics rows use the people_count text, still filled from PeopleCount, and
				// always the ask icon; the end flag is not touched here.
				viewHolder.count.setText(String.format(
						getString(R.string.people_count),
						survey.getPeopleCount()));
				viewHolder.surveyStatus.setBackgroundResource(R.drawable.ask);
			}

			return convertView;
		}

		private class ViewHolder {
			ImageView surveyStatus;
			TextView name;
			TextView start;
			TextView end;
			TextView endFlag;
			TextView count;
		}

	}

	@Override
	public void onStop() {
		super.onStop();
		// Passes the same fragment reference that loadMoreData gives to request.
		NetService.getInstance().cancleRequest(this);
	}

}
