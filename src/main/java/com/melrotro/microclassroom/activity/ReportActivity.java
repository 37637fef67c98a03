/*
 * Shows survey statistics with one question per page. The survey passed in the launching intent
 * fills the header, and a request for that survey's id returns every question with its options.
 * parseData turns the reply into SurveyQuestion objects, each holding a list of SurveyOption, and
 * appends them to a shared list. The inner pager adapter builds one table page for each entry in
 * that list. Pages appear only after parseData notifies the adapter, which it does once at least
 * one question is held, and requests tagged with this activity are cancelled when it stops.
 */
package com.melrotro.microclassroom.activity;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.melrotro.microclassroom.bean.Survey;
import com.melrotro.microclassroom.bean.SurveyOption;
import com.melrotro.microclassroom.bean.SurveyQuestion;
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
 * 统计报表
 *
 */
public class ReportActivity extends BaseActivity {
	private ImageView mIvBack;
	private TextView mTvTitle, mTvStartDate, mTvEffectiveNum;
	private ViewPager mViewPager;
	private ReportPagerAdapter mAdapter;
	private LayoutInflater mInflater;
	/**
	 * Read from the intent's "survey" parcelable extra, and initData reads its fields straight
	 * away, so the activity must be started with that extra.
	 */
	private Survey survey;
	/**
	 * Questions in the order the server sent them; the size of this list is the pager's page
	 * count.
	 */
	private List<SurveyQuestion> list = new ArrayList<SurveyQuestion>();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_report);
		initView();
		initData();
	}

	@Override
	public void initView() {
		mIvBack = (ImageView) findViewById(R.id.iv_back);
		mIvBack.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		mTvTitle = (TextView) findViewById(R.id.tv_title);
		mTvStartDate = (TextView) findViewById(R.id.tv_start_date);
		mTvEffectiveNum = (TextView) findViewById(R.id.tv_effective_num);
		mTvTitle.setSelected(true);
		mViewPager = (ViewPager) findViewById(R.id.vp);
		// The adapter is attached while the list is still empty, so the pager has no pages until
		// parseData notifies it.
		mAdapter = new ReportPagerAdapter();
		mViewPager.setAdapter(mAdapter);
		mViewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
			
			@Override
			public void onPageSelected(int position) {
			}
			
			@Override
			public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
			}
			
			@Override
			public void onPageScrollStateChanged(int state) {
			}
		});
	}

	@Override
	public void initData() {
		// The inflater is set here, before the request that fills the pages is sent, so
		// instantiateItem has it whenever it runs.
		mInflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		survey = getIntent().getParcelableExtra("survey");
		mTvTitle.setText(survey.getTitle());
		// Only the part of the start time before the first space is shown: a value of "X Y" shows
		// "X".
		mTvStartDate.setText(String.format(getString(R.string.report_start_date), survey.getStartTime().split(" ")[0]));
		mTvEffectiveNum.setText(String.format(getString(R.string.survey_effective_num), survey.getPeopleAnsweredCount()));
		loadMoreData();
	}
	
	private void loadMoreData() {
		Map<String, String> params = new HashMap<String, String>();
		//method=getsurveybyid&surveyId={}
		params.put("method", "getsurveybyid");
		params.put("surveyId", String.valueOf(survey.getId()));
		NetService.getInstance().request(this, "ServiceHandler/StatisticsHandler.ashx", params, new Response.Listener<JSONObject>() {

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
		// Cancelling in onStop drops a reply that arrives after the activity leaves the screen,
		// and coming back does not send the request again, since loadMoreData runs only from
		// initData.
		NetService.getInstance().cancleRequest(this);
	}
	
	/**
	 * Logs the reply, then appends one question with its option list for each DataList element. A
	 * JSON error stops parsing at the element that fails; questions appended before it are kept
	 * and still shown, because the notify step sits outside the try block.
	 */
	private void parseData(JSONObject response) {
		LogUtil.i("whw", "response=" + response.toString());
		try {
			JSONArray array = response.getJSONArray("DataList");
			int length = array.length();
			for (int i = 0; i < length; i++) {
				SurveyQuestion surveyQuestion = new SurveyQuestion();
				JSONObject obj = array.getJSONObject(i);
				surveyQuestion.setId(obj.getInt("Id"));
				surveyQuestion.setTitle(obj.getString("Title"));
				surveyQuestion.setSubjectType(obj.getString("SubjectType"));
				surveyQuestion.setTotalCount(obj.getInt("TotalCount"));
				// Each question gets its own new option list, so options are never mixed between
				// questions.
				JSONArray optArray = obj.getJSONArray("OptList");
				int optLength = optArray.length();
				List<SurveyOption> optList = new ArrayList<SurveyOption>();
				for (int j = 0; j < optLength; j++) {
					JSONObject optionObj = optArray.getJSONObject(j);
					SurveyOption surveyOption = new SurveyOption();
					surveyOption.setId(optionObj.getInt("Id"));
					surveyOption.setTitle(optionObj.getString("Title"));
					surveyOption.setPeopleCount(optionObj.getInt("PeopleCount"));
					surveyOption.setPercent(optionObj.getString("Percent"));
					optList.add(surveyOption);
				}
				surveyQuestion.setList(optList);
				list.add(surveyQuestion);
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		// An empty reply leaves the pager unchanged.
		if (list.size() > 0) {
			mAdapter.notifyDataSetChanged();
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Clears the selected state that initView set on the title.
		mTvTitle.setSelected(false);
	}

	/**
	 * Builds each question page on demand from the activity's list and hands ViewPager the page
	 * view itself as the key for that page.
	 */
	private class ReportPagerAdapter extends PagerAdapter {

		@Override
		public int getCount() {
			return list.size();
		}

		@Override
		public boolean isViewFromObject(View view, Object object) {
			// instantiateItem returns the view it inflated, so a plain identity check matches a
			// page to its key.
			return view == object;
		}
		
		@Override
		public void destroyItem(ViewGroup container, int position, Object object) {
			container.removeView((View) object);
		} 

		@Override
		public Object instantiateItem(ViewGroup container, int position) {
			// A new layout is inflated for every page, so a page that is revisited after being
			// destroyed is rebuilt and its table filled from scratch.
			View view = mInflater.inflate(R.layout.vp_item_report, null);
			TextView questionTitle = (TextView) view.findViewById(R.id.tv_question_title);
			TableLayout table = (TableLayout) view.findViewById(R.id.tl_table_report);
			SurveyQuestion surveyQuestion = list.get(position);
			// Page titles are numbered from 1: the first page shows "1." before its question
			// title.
			questionTitle.setText((position + 1) + "." + surveyQuestion.getTitle());
			List<SurveyOption> surveyOptionList = surveyQuestion.getList();
			// Adds one three-cell row per option, holding the option title, the people count and
			// the percent text exactly as the server sent it.
			for (int i = 0; i < surveyOptionList.size(); i++) {
				SurveyOption option = surveyOptionList.get(i);
				TableRow tableRow = new TableRow(ReportActivity.this);
				TextView tvOption = new TextView(ReportActivity.this);
				TextView tvSum = new TextView(ReportActivity.this);
				TextView tvPercent = new TextView(ReportActivity.this);
				tvOption.setText(option.getTitle());
				tvSum.setText(String.valueOf(option.getPeopleCount()));
				tvPercent.setText(option.getPercent());
				tvOption.setTextColor(getResources().getColor(R.color.shallow_balck));
				tvSum.setTextColor(getResources().getColor(R.color.shallow_balck));
				tvPercent.setTextColor(getResources().getColor(R.color.shallow_balck));
				// The text size is a dimension already converted to pixels, so it is applied with
				// COMPLEX_UNIT_PX to avoid scaling it a second time.
				tvOption.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimensionPixelSize(R.dimen.theme_text_size));
				tvSum.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimensionPixelSize(R.dimen.theme_text_size));
				tvPercent.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimensionPixelSize(R.dimen.theme_text_size));
				tvOption.setGravity(Gravity.CENTER);
				tvSum.setGravity(Gravity.CENTER);
				tvPercent.setGravity(Gravity.CENTER);
				tvOption.setPadding(5, 0, 5, 0);
				tvSum.setPadding(5, 0, 5, 0);
				tvPercent.setPadding(5, 0, 5, 0);
				// Backgrounds alternate by option index: indexes 0 and 2 use row_content_bg1, and
				// indexes 1 and 3 use row_content_bg2.
				tvOption.setBackgroundResource((i % 2) == 0 ? R.drawable.row_content_bg1 : R.drawable.row_content_bg2);
				tvSum.setBackgroundResource((i % 2) == 0 ? R.drawable.row_content_bg1 : R.drawable.row_content_bg2);
				tvPercent.setBackgroundResource((i % 2) == 0 ? R.drawable.row_content_bg1 : R.drawable.row_content_bg2);
				TableRow.LayoutParams tvOptionParams = new TableRow.LayoutParams(TableRow.LayoutParams.WRAP_CONTENT, TableRow.LayoutParams.WRAP_CONTENT);
				// The count and percent cells fill the row's height so their backgrounds line up
				// with a taller option cell, and the 2-pixel margins on either side of the count
				// cell separate the three columns.
				TableRow.LayoutParams tvSumParams = new TableRow.LayoutParams(TableRow.LayoutParams.WRAP_CONTENT, TableRow.LayoutParams.MATCH_PARENT);
				tvSumParams.leftMargin = 2;
				tvSumParams.rightMargin = 2;
				TableRow.LayoutParams tvPercentParams = new TableRow.LayoutParams(TableRow.LayoutParams.WRAP_CONTENT, TableRow.LayoutParams.MATCH_PARENT);
				tableRow.addView(tvOption, tvOptionParams);
				tableRow.addView(tvSum, tvSumParams);
				tableRow.addView(tvPercent, tvPercentParams);
				table.addView(tableRow, new TableLayout.LayoutParams(TableLayout.LayoutParams.WRAP_CONTENT, TableLayout.LayoutParams.WRAP_CONTENT));
			}
			// The page is added to the container before it is returned, which is what ViewPager
			// expects from instantiateItem.
			container.addView(view);
			return view;
		}
		
	}
}
