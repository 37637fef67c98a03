/*
 * Answer-sheet screen that shows one numbered cell per question from the boolean array passed in
 * the intent and colors each cell by whether it was answered. Tapping a cell returns its
 * zero-based position to the caller as subjectIndex with RESULT_OK and closes the screen. Outside
 * answer-review mode it also shows how many questions are done and how many are not.
 */
package com.melrotro.microclassroom.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import com.melrotro.microclassroom.bean.User;
import com.melrotro.microclassroom.util.LogUtil;

/**
 * 微测验未完成情况
 */
public class UncompleteActivity extends BaseActivity {

	private TextView mTvTitle;
	private TextView mTvUncomplete;
	private GridView mGvUncomplete;
	private ImageView mIvBack;
	private LayoutInflater mInflater;
	private UnCompleteExamAdapter mAdapter;

	private User user;
	private String title;

	/**
	 * 表示该题是否答过，用来控制答题情况在GridView中的显示
	 */
	private boolean[] isAnswers = null;
	/**
	 * True when opened to review answers; it changes the color of unanswered cells and suppresses
	 * the counts.
	 */
	private boolean isSearchAnswer;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.fragment_exam_uncomplete);
		initView();
		initData();
	}

	@Override
	public void initView() {
		mIvBack = (ImageView) findViewById(R.id.iv_back);
		mTvTitle = (TextView) findViewById(R.id.tv_title);
		mTvTitle.setSelected(true);
		mTvUncomplete = (TextView) findViewById(R.id.tv_uncomplete);
		mTvUncomplete.setTextColor(Color.parseColor("#474747"));
		mGvUncomplete = (GridView) findViewById(R.id.gv_uncomplete);
		mGvUncomplete.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				Intent intent = new Intent();
				// position is zero-based, while the cell shows position + 1.
				intent.putExtra("subjectIndex", position);
				setResult(Activity.RESULT_OK, intent);
				finish();
			}
		});
		mIvBack.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
	}

	@Override
	public void initData() {
		// user is read only when coloring unanswered cells in review mode.
		user = application.getCurrentUser();
		Intent intent = getIntent();
		title = intent.getStringExtra("title");
		isSearchAnswer = intent.getBooleanExtra("isSearchAnswer", false);
		// Required: getCount and the loop in setUnCompleteData read its length, so the intent must
		// carry this extra.
		isAnswers = intent.getBooleanArrayExtra("isAnswerArray");
		mTvTitle.setText(title);
		mInflater = (LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		mAdapter = new UnCompleteExamAdapter(mInflater);
		mGvUncomplete.setAdapter(mAdapter);
		setUnCompleteData();
	}

	/**
	 * 显示完成情况
	 */
	private void setUnCompleteData() {
		// Counts are written only in normal mode; in review mode tv_uncomplete keeps its layout
		// text.
		if (!isSearchAnswer) {
			int uncompleteNum = 0;
			for (int i = 0; i < isAnswers.length; i++) {
				if (!isAnswers[i]) {
					uncompleteNum++;
				}
			}
			// e.g. {true, false, true} gives 2 completed and 1 uncompleted, filled into
			// uncomplete_info in that order.
			int completeNum = isAnswers.length - uncompleteNum;
			mTvUncomplete.setText(String.format(getResources().getString(R.string.uncomplete_info), completeNum, uncompleteNum));
		}
	}

	private class UnCompleteExamAdapter extends BaseAdapter {

		private LayoutInflater inflater;

		public UnCompleteExamAdapter(LayoutInflater inflater) {
			this.inflater = inflater;
		}

		@Override
		public int getCount() {
			// One cell per question, whether answered or not.
			return isAnswers.length;
		}

		@Override
		public Object getItem(int position) {
			return position;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder holder = null;
			if (convertView != null) {
				holder = (ViewHolder) convertView.getTag();
			} else {
				holder = new ViewHolder();
				convertView = inflater.inflate(R.layout.gv_item_uncomplete, null);
				holder.examIndex = (TextView) convertView.findViewById(R.id.tv_exam_index);
				convertView.setTag(holder);
			}
			// 表示当前答题卡是否做过
			if (isAnswers[position]) {
				// Answered questions are gray in both modes.
				holder.examIndex.setBackgroundResource(R.drawable.gray_bg);
			} else {
				// 当前答题卡显示颜色
				if (isSearchAnswer) {
				    // 老师查看答案时，未做的题与做过的题显示相同颜色
					if ("老师".equals(user.getIdentity())) {
						holder.examIndex.setBackgroundResource(R.drawable.gray_bg);
					} else {
						// In review mode, users who are not teachers see unanswered questions in
						// red.
						holder.examIndex.setBackgroundResource(R.drawable.red_bg);
					}
				} else {
					//未做
					holder.examIndex.setBackgroundResource(R.drawable.green_bg);
				}

			}
			// Numbering starts at 1 for position 0.
			holder.examIndex.setText((position + 1) + "");
			return convertView;
		}

		private class ViewHolder {
			TextView examIndex;
		}
	}

	public interface OnItemClickListener {
		public void onItemClick(int answerIndex);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		LogUtil.i("whw", "ExamUncompleteFragment onDestroy");
	}

}
