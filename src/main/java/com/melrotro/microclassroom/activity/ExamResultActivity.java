/*
 * Shows the outcome of a finished exam from values carried in the launching intent: pass or fail
 * styling, score, elapsed time, and the current user's name and nickname. initView finds the views
 * and initData fills them, so onCreate must call them in that order. The intent's "bundle" extra
 * is kept and forwarded by the two action buttons. It goes to the answer review screen with review
 * flags added, or to the ranking list along with the paper id and title.
 */
package com.melrotro.microclassroom.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.melrotro.microclassroom.util.CurrentTimeUtils;

/**
 * 考试结果
 * 
 */
public class ExamResultActivity extends BaseActivity implements View.OnClickListener {
	private ImageView mIvBack;
	private TextView mTvTitle, mTvScore, mTvTime, mTvName, mTvNick; // 试卷标题，考试成绩，考试用时，学生用户名,学生昵称
	private ImageView mIvSearchAnswer; // 查看答案
	private ImageView mIvRakingList; // 排行榜
	private String title;
	private Bundle bundle;
	private int paperId;
	private LinearLayout mLLResultBg; // 考试结果背景
	private ImageView mIvResultIcon;// 考试结果展示Icon

	@Override
	public void initView() {

		mIvBack = (ImageView) findViewById(R.id.iv_back);
		mIvSearchAnswer = (ImageView) findViewById(R.id.tv_search_answer);
		mIvRakingList = (ImageView) findViewById(R.id.tv_raking_list);
		mIvBack.setOnClickListener(this);
		mIvSearchAnswer.setOnClickListener(this);
		mIvRakingList.setOnClickListener(this);

		mLLResultBg = (LinearLayout) findViewById(R.id.ll_exam_result_bg);// 考试结果背景
		mIvResultIcon = (ImageView) findViewById(R.id.iv_exam_result_icon);// 考试结果展示Icon
		mTvTitle = (TextView) findViewById(R.id.tv_exam_result_tile);
		mTvTitle.setSelected(true);
		mTvScore = (TextView) findViewById(R.id.tv_score);
		mTvName = (TextView) findViewById(R.id.tv_student_name);
		mTvTime = (TextView) findViewById(R.id.tv_consume_time);
		mTvNick = (TextView) findViewById(R.id.tv_student_nick);
	}

	@Override
	public void initData() {
		Intent intent = getIntent();
		if (intent != null) {
			// The default is the field's own value, 0 on a fresh activity, so a missing extra
			// leaves paperId at 0.
			paperId = intent.getIntExtra("paperId", paperId);
			bundle = intent.getBundleExtra("bundle");
			title = intent.getStringExtra("title");
			int score = intent.getIntExtra("score", 0);
			int time = intent.getIntExtra("seconds", 0);
			// Any value other than 1, including the 0 used when the extra is missing, selects the
			// fail background and icon.
			int isOver = intent.getIntExtra("isOver", 0);// 为1时显示通过样式，否则显示未通过样式
			if (isOver == 1) {
				mLLResultBg.setBackgroundResource(R.drawable.pass_bg);
				mIvResultIcon.setBackgroundResource(R.drawable.pass_icon);
			} else {
				mLLResultBg.setBackgroundResource(R.drawable.unpass_bg);
				mIvResultIcon.setBackgroundResource(R.drawable.unpass_icon);
			}

			mTvTitle.setText(title);
			mTvScore.setText(String.valueOf(score));
			// The "seconds" extra is formatted by CurrentTimeUtils.getTimeStr rather than shown as
			// a raw number.
			mTvTime.setText(CurrentTimeUtils.getTimeStr(time));
			mTvName.setText(application.getCurrentUser().getUserName());
			mTvNick.setText(application.getCurrentUser().getNickName());

		}

	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_exam_result);
		initView();
		initData();
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.iv_back:
			finish();
			break;
		case R.id.tv_search_answer:// 查看答案
			Intent searchAnswerIntent = new Intent(this,
					ExaminingActivity.class);
			// The bundle kept from the intent is changed in place and sent on; ExaminingActivity
			// reads "isSearchAnswer" from it and, in that mode, back finishes without the hand-in
			// dialog.
			bundle.putBoolean("isSearchAnswer", true);
			bundle.putString("methdoNameAnswer", "getAnswerBypaperUser");
			searchAnswerIntent.putExtra("bundle", bundle);
			startActivity(searchAnswerIntent);
			break;

		case R.id.tv_raking_list:// 排行榜
			Intent intent = new Intent(this, RakingListActivity.class);

			intent.putExtra("paperId", paperId);
			intent.putExtra("title", title);
			intent.putExtra("bundle", bundle);
			startActivity(intent);
			break;
		default:
			break;
		}

	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Clears the selected state set on the title in initView.
		mTvTitle.setSelected(false);
	}
}
