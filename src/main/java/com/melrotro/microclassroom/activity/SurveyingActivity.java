/*
 * Hosts SurveyFragment for the survey received in the Intent, and shows the survey title, an
 * "n/total" progress label, and "next" and hand-in buttons. initData puts the survey into the
 * fragment's arguments and adds the fragment to common_container. The fragment reports back
 * through onSubjectSelected and enableButton, and the button clicks call updateViewPager or handIn
 * on it. Pressing back reopens the survey summary for the same survey.
 */
package com.melrotro.microclassroom.activity;

import android.annotation.SuppressLint;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.melrotro.microclassroom.bean.Survey;

/**
 * 描述: 问卷调查Activity
 */
public class SurveyingActivity extends BaseActivity implements OnItemSelectedListener,SurveyFragment.OnSubjectSelectedListener,View.OnClickListener{
	private TextView mTvSurveyTitle;
	private ImageView mIvBack;
	private TextView mTvSurveyIndex;
	private FragmentManager manager;
	private ImageButton mIvNext;
	private FragmentTransaction transaction;
	/**
	 * The instance added in initData; onClick calls it directly.
	 */
	private SurveyFragment fragment;
	private Bundle bundle;
	private ImageButton mIvHandIn ;
	private Survey survey;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_surveying);
		initView();
		initData();
	}

	@Override
	public void initView() {
		mIvBack = (ImageView) findViewById(R.id.iv_back);
		mIvBack.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				onBackPressed();
			}
		});
		mTvSurveyTitle = (TextView) findViewById(R.id.tv_survey_tile);
		mTvSurveyIndex = (TextView) findViewById(R.id.tv_survey_index);
		mTvSurveyTitle.setSelected(true);
		mIvNext = (ImageButton) findViewById(R.id.iv_survey_next_subject);
		// Starts disabled until the fragment reports a selection through enableButton.
		mIvNext.setEnabled(false);
		mIvHandIn = (ImageButton) findViewById(R.id.iv_survey_hand_in);
		mIvNext.setOnClickListener(this);
		mIvHandIn.setOnClickListener(this);
	}

	@Override
	public void initData() {
		manager = getFragmentManager();
		// Requires a Survey parcel under "survey"; the same object is forwarded to the fragment
		// and reused by onBackPressed.
		survey = getIntent().getParcelableExtra("survey");
		bundle = new Bundle();
		bundle.putParcelable("survey",survey);
		fragment = new SurveyFragment();
		fragment.setArguments(bundle);
		manager = getFragmentManager();
		this.transaction = manager.beginTransaction();
		this.transaction.add(R.id.common_container,fragment);
		// commit only schedules the add, so the fragment's view, and its loading of questions,
		// come after initData returns.
		this.transaction.commit();
        mTvSurveyTitle.setText(survey.getTitle());
	}

	@Override
	public void onItemSelected(int id) {
		
	}


	@Override
	public void onItemSelected(int tabId, Object obj) {
		switch (tabId) {
		case R.id.iv_hand_in:
			SurveyFragment fragment = (SurveyFragment) manager.findFragmentById(R.id.common_container);
			fragment.handIn();
			break;

		default:
			break;
		}
	}



	@Override
	public void onSubjectSelected(int position, int count) {
		// A zero-based position becomes a one-based label: position 2 of 5 shows "3/5".
		mTvSurveyIndex.setText(new StringBuilder().append(position+1).append("/").append(count).toString());
		// On the last question the hand-in button replaces "next". There is no reverse branch, so
		// the swap stays once made.
		if(position == count -1){
			mIvHandIn.setVisibility(View.VISIBLE);
			mIvNext.setVisibility(View.GONE);
		}
	}

	@Override
	public void onClick(View v) {
		int id = v.getId();
		switch (id) {
		case R.id.iv_survey_hand_in://交卷
			fragment.handIn();
			break;
		case R.id.iv_survey_next_subject://点击下一题
			fragment.updateViewPager(R.id.iv_survey_next_subject);
			break;

		default:
			break;
		}
	}

	@Override
	public void onBackPressed() {
		// After the default back handling, a new summary screen is started, since
		// SurveyAbstractActivity finished itself when this activity was launched.
		super.onBackPressed();
		Intent intent = new Intent(this,SurveyAbstractActivity.class);
		intent.putExtra("survey",survey);
		startActivity(intent);
	}

	/**
	 * setBackground needs a newer API level than the lint minimum, hence the lint suppression.
	 */
	@SuppressLint("NewApi")
	@Override
	public void enableButton(boolean isSelectNext) {
		mIvNext.setEnabled(isSelectNext);
		// The background is swapped together with the enabled state, so the button's look matches
		// whether it can be pressed.
		if(isSelectNext){
			mIvNext.setBackground(getResources().getDrawable(R.drawable.next_subject));
		}else{
			mIvNext.setBackground(getResources().getDrawable(R.drawable.next_subject_disabled));
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		mTvSurveyTitle.setSelected(false);
	}
}
