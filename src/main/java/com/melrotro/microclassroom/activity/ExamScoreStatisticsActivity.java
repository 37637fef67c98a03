/*
 * Shows the pass-rate and score statistics for one exam as two tabs sharing one container.
 * initData reads the exam id and name from the intent and opens the first tab. Tab taps reach
 * onTabSelected through onClick, while the back button has its own listener that finishes. Each
 * selection begins a new transaction in the shared field, hides all fragments created so far, and
 * adds the chosen one on first use or shows it afterwards, so each fragment is built once and
 * survives tab switches.
 */
package com.melrotro.microclassroom.activity;

import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

/**
 * 考试通过率统计
 */
public class ExamScoreStatisticsActivity extends BaseActivity implements
		View.OnClickListener {
	private ImageView mIvBack; // 返回按钮
	private TextView mTvTitle; // 标题
	private TextView mTabPass; // 上面选项卡的第一个选项
	private TextView mTabScore; // 上面选项卡的第二项

	private FragmentManager manager; // 负责fragment管理的类
	private FragmentTransaction transaction; // 负责fragment事务操作的类
	private PassPercentFragment passFragment; // 通过率Fragment
	private ScoreTableFragment scoreFragment; // 成绩Fragment
	private int examId;
	private String examName;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// Unlike the missing-rate screen, this one passes the saved state on to super.
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_statistics_exam_score);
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
		mTabPass = (TextView) findViewById(R.id.exam_score_tap1);
		mTabScore = (TextView) findViewById(R.id.exam_score_tap2);
		// 点击事件
		mIvBack.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				finish();
			}
		});
		mTabPass.setOnClickListener(this);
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
		 mTabPass.setTag(false); 
		 mTabScore.setTag(false);
		 // Opening the first tab here creates the pass-rate fragment; until then the container is
		 // empty.
		 onTabSelected(R.id.exam_score_tap1); 
		
	}
	
	/**
	 * 对选项卡进行选择时的事件处理
	 * 
	 * @param tabId 被选中选项卡的ID
	 */
	private void onTabSelected(int tabId) {
		manager = getFragmentManager(); // 初始化FragmentManager
		// hideFragment reads this field, so the transaction must be started before it is called.
		transaction = manager.beginTransaction(); // 开启一个Fragment事务
		// 根据选项卡ID（tabId）进行相应的处理
		switch (tabId) {
		case R.id.exam_score_tap1: // 选择图表分析
			mTabPass.setBackgroundResource(R.drawable.tap_left);
			mTabPass.setTextColor(getResources().getColor(R.color.white));
			mTabScore.setBackgroundResource(R.drawable.tap_not_right);
			mTabScore.setTextColor(getResources().getColor(R.color.text_color));
			// With both fields null on the first call nothing is hidden; afterwards only the
			// chosen fragment stays visible.
			hideFragment(); // 先隐藏已添加的Fragment
			if (passFragment == null) {
				passFragment = new PassPercentFragment();
				Bundle bundle = new Bundle();
				bundle.putInt("examId", examId);
				passFragment.setArguments(bundle);
				transaction.add(R.id.common_container, passFragment);
			} else {

				transaction.show(passFragment);
			}
			transaction.commit();
			break;
		case R.id.exam_score_tap2: // 选择成绩统计
			mTabPass.setBackgroundResource(R.drawable.tap_not_left);
			mTabPass.setTextColor(getResources().getColor(R.color.text_color));
			mTabScore.setBackgroundResource(R.drawable.tap_right);
			mTabScore.setTextColor(getResources().getColor(R.color.white));
			hideFragment(); // 先隐藏已添加的Fragment
			if (scoreFragment == null) {
				scoreFragment = new ScoreTableFragment();
				Bundle bundle = new Bundle();
				bundle.putInt("examId", examId);
				// This screen passes true under "ScoreTable"; the missing-rate screen passes false
				// to the same fragment class.
				bundle.putBoolean("ScoreTable", true);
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
		if (passFragment != null) {
			transaction.hide(passFragment);
		}
		if (scoreFragment != null) {
			transaction.hide(scoreFragment);
		}
	}

	@Override
	public void onClick(View v) { // 要点击的控件的ID是v.getId()
		// Only the two tabs use this listener, so only their ids are handled here.
		switch (v.getId()) {

		case R.id.exam_score_tap1:
			onTabSelected(R.id.exam_score_tap1);
			break;
		case R.id.exam_score_tap2:
			onTabSelected(R.id.exam_score_tap2);
			break;
		}
	}

}
