/*
 * Shows an exam's pass and fail split as a pie chart. onCreateView builds a FrameLayout in code
 * rather than inflating one, then reads examId from the arguments and requests that exam's result
 * from the statistics handler. parseData turns the Over and Total counts into percentages, wraps
 * them in a PassInfo and adds a PieView, centred and sized to 95% of the screen, over the content.
 * Pending requests are cancelled in onStop.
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

public class PassPercentFragment extends Fragment {

	private View rootView;
	private PieView pieView;
	private PassInfo passInfo;
	private FrameLayout content;
	/**
	 * Read from the "examId" int argument; if that key is absent, getInt yields 0 and id 0 is
	 * requested.
	 */
	private int examId;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		initView();
		initData();

		return rootView;
	}

	private void initView() {
		content = new FrameLayout(getActivity());
		RelativeLayout chartLayout = new RelativeLayout(getActivity());

		// This first chart layout stays empty; parseData adds a second one holding the chart,
		// which the FrameLayout stacks above it.
		content.addView(chartLayout);
		rootView = content;

	}

	private void initData() {
		examId = getArguments().getInt("examId");
		loadMoreData();

	}

	private void loadMoreData() {
		Map<String, String> params = new HashMap<String, String>();
		params.put("method", "getexamresultbyid");
		params.put("examId", String.valueOf(examId));
		NetService
				.getInstance()
				.request(this,
						"ServiceHandler/StatisticsHandler.ashx",
						params, new Response.Listener<JSONObject>() {

							@Override
							public void onResponse(JSONObject response) {
								parseData(response);
								
							}
						}, new Response.ErrorListener() {

							@Override
							public void onErrorResponse(VolleyError error) {
								LogUtil.i("whw",
										"getMessage ="
												+ error.getMessage());

							}
						});

	}

	@Override
	public void onStop() {
		super.onStop();

		// Cancels the request tagged with this fragment as soon as the fragment stops.
		NetService.getInstance().cancleRequest(this);

	}

	private void parseData(JSONObject response) {

		LogUtil.i("whw", "response=" + response.toString());
		try {

			String name = response.getString("Name");
			int over = response.getInt("Over");
			int total = response.getInt("Total");
			
			LogUtil.i("whw", "over="+over +"   total="+total);
			// The fail percentage is truncated and the pass percentage is the remainder, so the
			// two always add to 100. For example, total 30 and Over 20 give 10 failed; 10 / 30 *
			// 100 = 33.3 truncates to 33, leaving 67 passed. With total 0 and Over 0 the division
			// gives NaN, which casts to 0, so the chart shows 100 passed.
			int noPassNum = total - over;
			int noPassLv = (int) (noPassNum * 1.0 / total * 100);
			int passLv = 100 - noPassLv;

			passInfo = new PassInfo(name, getString(R.string.pass), over,
					passLv, getString(R.string.unpass), noPassNum, noPassLv,
					total);

			DisplayMetrics dm = getResources().getDisplayMetrics();
			// Takes 95% of each screen dimension; for example, 1080 x 1920 pixels gives 1026 x
			// 1824.
			int scrWidth = (int) (dm.widthPixels * 0.95);
			int scrHeight = (int) (dm.heightPixels * 0.95);
			RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(
					scrWidth, scrHeight);
			layoutParams.addRule(RelativeLayout.CENTER_IN_PARENT);

			RelativeLayout chartLayout = new RelativeLayout(getActivity());
			pieView = new PieView(getActivity(), passInfo);

			chartLayout.addView(pieView, layoutParams);
			content.addView(chartLayout);

		} catch (JSONException e) {

			e.printStackTrace();
		}

	}

}
