/*
 * Shows a summary of the survey passed in the launching Intent under "survey", and hands that same
 * survey to SurveyingActivity when the start button is pressed. onCreate runs initView before
 * initData because initData writes into the text views that initView looks up.
 */
package com.melrotro.microclassroom.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.melrotro.microclassroom.bean.Survey;

/**
 * 描述: 问卷调查简要说明Activity
 */
public class SurveyAbstractActivity extends BaseActivity {

	private ImageView mIvBack;
	private Button mBtnStart;

	private TextView mTvSurveyName;
	private TextView mTvSurveyCount;
	private TextView mTvSurveyStart;
	private TextView mTvSurveyEnd;
	private TextView mTvSurveyAbstract;

	/**
	 * Read from the Intent in initData and used later by the start button's click handler, so the
	 * button depends on initData having run.
	 */
	private Survey survey;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_survey_abstract);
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
		mBtnStart = (Button) findViewById(R.id.btn_start);
		mBtnStart.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(SurveyAbstractActivity.this, SurveyingActivity.class);
				intent.putExtra("survey", survey);
				startActivity(intent);
				// This summary screen closes itself once the survey starts; SurveyingActivity's
				// back handling opens a new summary for the same survey.
				finish();
			}
		});

		mTvSurveyName = (TextView) findViewById(R.id.tv_survey_name);
		mTvSurveyCount = (TextView) findViewById(R.id.tv_survey_subject_count);
		mTvSurveyStart = (TextView) findViewById(R.id.tv_survey_start);
		mTvSurveyEnd = (TextView) findViewById(R.id.tv_survey_end);
		mTvSurveyAbstract = (TextView) findViewById(R.id.tv_survey_abstract);
	}

	@Override
	public void initData() {
		// Requires a Survey parcel under "survey" in the launching Intent; without one, the next
		// line throws a NullPointerException.
		survey = getIntent().getParcelableExtra("survey");
		mTvSurveyName.setText(survey.getTitle());
		mTvSurveyCount.setText(String.format(getString(R.string.survey_subject_num), survey.getSubjectCount()));
		mTvSurveyStart.setText(String.format(getResources().getString(R.string.exam_start_date), survey.getStartTime()));
		mTvSurveyEnd.setText(String.format(getResources().getString(R.string.exam_end_date), survey.getEndTime()));
		// The description is trimmed first, so the space_two prefix sits directly before its first
		// visible character.
		String content = survey.getDescribe().trim();
		mTvSurveyAbstract.setText(new StringBuilder(getString(R.string.space_two)).append(content).toString());
	}
}
