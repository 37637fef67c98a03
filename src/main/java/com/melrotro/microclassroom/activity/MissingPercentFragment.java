/*
 * Shows a pie chart for one exam, comparing how many people sat it with how many missed it.
 * onCreateView builds an empty frame, reads examId from the fragment arguments and requests the
 * counts. When the response arrives, parseData works out the two percentages, wraps them with
 * their labels in a PassInfo and adds a centred PieView to the frame. Pending requests are
 * cancelled in onStop.
 */
package com.melrotro.microclassroom.activity;

import android.app.Fragment;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.melrotro.microclassroom.bean.PassInfo;
import com.melrotro.microclassroom.customview.PieView;
import com.melrotro.microclassroom.service.NetService;
import com.melrotro.microclassroom.util.LogUtil;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class MissingPercentFragment extends Fragment {

	private int examId;
	private View rootView;
	private FrameLayout content;
	private PassInfo passInfo;
	private PieView pieView;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		// initView must run first, because the response handler started by initData adds the chart
		// to content, which initView creates.
		initView();
		initData();
		return rootView;
	}

	// 初始化布局
	private void initView() {
		content = new FrameLayout(getActivity());

		RelativeLayout chartLayout = new RelativeLayout(getActivity());
		content.addView(chartLayout);

		rootView = content;

	}

	private void initData() {

		Bundle args = getArguments();
		// Arguments must be set before the fragment is shown; a missing examId reads as 0, and
		// that id is still requested.
		examId = args.getInt("examId");
		loadMoreData();
	}

	/** 加载数据 */
	private void loadMoreData() {
		Map<String, String> params = new HashMap<String, String>();
		params.put("method", "getlackexam");
		params.put("examId", String.valueOf(examId));

		NetService.getInstance().request(MissingPercentFragment.this,
				"ServiceHandler/StatisticsHandler.ashx", params,
				new Response.Listener<JSONObject>() {
					@Override
					public void onResponse(JSONObject response) {
						parseData(response);
					}
				}, new Response.ErrorListener() {
					@Override
					public void onErrorResponse(VolleyError error) {
						LogUtil.i("whw", "getMessage =" + error.getMessage());
					}
				});
	}

	@Override
	public void onStop() {
		super.onStop();
		NetService.getInstance().cancleRequest(this);
	}

	private void parseData(JSONObject response) {
		LogUtil.i("dbz", "response=" + response.toString());
		try {
			String examName = response.getString("ExamName");
			int lackNum = response.getInt("LackNum");
			int totalNum = response.getInt("TotalNum");
			LogUtil.i("dbz", "lackNum=" + lackNum + "   totalNum=" + totalNum);
			// Percentages are truncated: 3 people with 1 missing gives 2 passed, shown as 66 and
			// 34.
			int passNum = totalNum - lackNum;
			int passLv = (int) (passNum * 1.0 / totalNum * 100);
			int noPassLv = 100 - passLv;
			// A non-zero pass count that truncates to 0 is shown as 1 so it still appears, e.g. 1
			// of 150 gives 0.66, shown as 1 and 99; with totalNum 0 the division yields NaN, which
			// casts to 0, so the chart shows 0 and 100.
			if (passLv == 0 && passNum != 0) {
				passLv = 1;
				noPassLv = 99;
			}
			passInfo = new PassInfo(examName, getString(R.string.examed),passNum,passLv,getString(R.string.unexam),lackNum,noPassLv,totalNum);
			LogUtil.i("dbz", passLv + "pass");
			DisplayMetrics dm = getResources().getDisplayMetrics();
			// Chart is sized to 95% of the screen in each direction and centred in its own layout,
			// which is stacked over the empty layout added in initView.
			int scrWidth = (int) (dm.widthPixels * 0.95);
			int scrHeight = (int) (dm.heightPixels * 0.95);
			RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(
					scrWidth, scrHeight);
			layoutParams.addRule(RelativeLayout.CENTER_IN_PARENT);
			// 建造一个容器放置饼图
			RelativeLayout chartLayout = new RelativeLayout(getActivity());
			// 放入自定义的饼图
			pieView = new PieView(getActivity(), passInfo);
			chartLayout.addView(pieView, layoutParams);
			content.addView(chartLayout);
		} catch (JSONException e) {
			// If a field is missing, no chart is added and the frame stays empty.
			e.printStackTrace();
		}

	}
}
