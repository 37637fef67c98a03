/*
 * Shows the statistics for one exam as two tabs over a shared container: a missing-rate fragment
 * and a score-table fragment. initData reads the exam id and name from the launching intent and
 * selects the first tab, and later tab taps reach onTabSelected through onClick. Each selection
 * opens a fresh transaction in the shared field and hides every fragment created so far. It then
 * adds the chosen fragment the first time or shows the existing one, so each fragment is built
 * once and kept alive across tab switches.
 */
package com.melrotro.microclassroom.activity;

import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

/**
 * 考试缺考率统计
 */
public class ExamMissingStatisticsActivity extends BaseActivity implements View.OnClickListener {
	private ImageView mIvBack; // 返回按钮
	private TextView mTvTitle; // 标题
	private TextView mTabMissing; // 上面选项卡的第一个选项
	private TextView mTabScore; // 上面选项卡的第二项
	private FragmentManager manager; // 负责fragment管理的类
	private FragmentTransaction transaction; // 负责fragment事务操作的类
	private MissingPercentFragment missingFragment; // 缺考率Fragment
	private ScoreTableFragment scoreFragment; // 成绩Fragment
	/**
	 * Read from the "examId" extra, 0 when absent, and passed unchanged to both fragments as an
	 * argument.
	 */
	private int examId;
	private String examName;
	
	
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// The tabs' fragments are added again by onTabSelected, not restored.
		super.onCreate(null);
		setContentView(R.layout.activity_statistics_exam_missing);
		// initView must run before initData, which writes the title and selects a tab through the
		// views found here.
		initView();
		initData();
	}

	/**
	 * 加载视图
	 */
	@Override
	public void initView() {
		mIvBack = (ImageView) findViewById(R.id.iv_back);
		mTvTitle = (TextView) findViewById(R.id.tv_title);
		mTvTitle.setSelected(true);
		mTabMissing = (TextView) findViewById(R.id.exam_missing_tap1);
		mTabScore = (TextView) findViewById(R.id.exam_missing_tap2);
		
		// 点击事件
		mIvBack.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				finish();
			}
		});
		mTabMissing.setOnClickListener(this);
		mTabScore.setOnClickListener(this);
	}
	
	/**
	 * 加载数据
	 */
	@Override
	public void initData() {	
		 examId = getIntent().getIntExtra("examId", 0);
		 examName = getIntent().getStringExtra("examName");
		 mTvTitle.setText(examName);
		 // Selecting the first tab here is what creates the first fragment; without it the
		 // container stays empty until a tab is tapped.
		 onTabSelected(R.id.exam_missing_tap1); 
		
	}
	
	/**
	 * 对选项卡进行选择时的事件处理
	 * 
	 * @param tabId 被选中选项卡的ID
	 */
	private void onTabSelected(int tabId) {
		manager = getFragmentManager(); // 初始化FragmentManager
		// A committed transaction cannot be reused, so each selection starts a new one;
		// hideFragment works on this field, so it must be assigned first.
		transaction = manager.beginTransaction(); // 开启一个Fragment事务
		// 根据选项卡ID（tabId）进行相应的处理
		switch (tabId) {
		case R.id.exam_missing_tap1: // 选择图表分析
			mTabMissing.setBackgroundResource(R.drawable.tap_left);
			mTabMissing.setTextColor(getResources().getColor(R.color.white));
			mTabScore.setBackgroundResource(R.drawable.tap_not_right);
			mTabScore.setTextColor(getResources().getColor(R.color.text_color));
			// On the very first call both fragments are null and nothing is hidden; afterwards
			// only the chosen fragment stays visible.
			hideFragment(); // 先隐藏已添加的Fragment
			if (missingFragment == null) {
				missingFragment = new MissingPercentFragment();
				Bundle bundle = new Bundle();
				bundle.putInt("examId", examId);
				missingFragment.setArguments(bundle);
				transaction.add(R.id.common_container, missingFragment);
			} else {

				transaction.show(missingFragment);
			}
			transaction.commit();
			break;
		case R.id.exam_missing_tap2: // 选择成绩统计
			mTabMissing.setBackgroundResource(R.drawable.tap_not_left);
			mTabMissing.setTextColor(getResources().getColor(R.color.text_color));
			mTabScore.setBackgroundResource(R.drawable.tap_right);
			mTabScore.setTextColor(getResources().getColor(R.color.white));
			hideFragment(); // 先隐藏已添加的Fragment
			if (scoreFragment == null) {
				scoreFragment = new ScoreTableFragment();
				Bundle bundle = new Bundle();
				bundle.putInt("examId", examId);
				// This screen passes false under "ScoreTable"; the score-statistics screen passes
				// true to the same fragment class.
				bundle.putBoolean("ScoreTable", false);
				scoreFragment.setArguments(bundle);
				transaction.add(R.id.common_container, scoreFragment);
			} else {
				transaction.show(scoreFragment);
			}
			transaction.commit();
			break;
		}
	}
	
	/* 隐藏已添加的Fragment */
	private void hideFragment() {
		if (missingFragment != null) {
			transaction.hide(missingFragment);
		}
		if (scoreFragment != null) {
			transaction.hide(scoreFragment);
		}
	}

	@Override
	public void onClick(View v) { // 要点击的控件的ID是v.getId()
		switch (v.getId()) {
		case R.id.iv_back :
			finish();
			break;
		case R.id.exam_missing_tap1:
			onTabSelected(R.id.exam_missing_tap1);
			break;
		case R.id.exam_missing_tap2:
			onTabSelected(R.id.exam_missing_tap2);
			break;
		}
	}
}
