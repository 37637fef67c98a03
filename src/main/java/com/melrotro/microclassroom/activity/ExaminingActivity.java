/*
 * Hosts an exam session or an answer review. Flags and the title come from the intent's "bundle"
 * extra, which must be present, and the same bundle becomes the arguments of the ExamFragment
 * holding the questions. That fragment exists only after onItemSelected gets an id outside its
 * handled cases, and the navigation, result, hand-in and count callbacks all rely on it. A bottom
 * fragment found by id is enabled through enableBottom. Leaving a live exam goes through a confirm
 * dialog, which either hands in through the bottom fragment or, for a practice, just finishes.
 */
package com.melrotro.microclassroom.activity;

import android.app.AlertDialog;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.melrotro.microclassroom.bean.Paper;
import com.melrotro.microclassroom.bean.User;
import com.melrotro.microclassroom.util.LogUtil;

/**
 * 考试界面
 * 
 */
public class ExaminingActivity extends BaseActivity implements
		OnItemSelectedListener, ExamFragment.OnSubjectSelected, ExamFragment.OnChangeListener,
		ExamBottomFragment.OnChangeListener, ExamBottomFragment.OnAlertDialog {
	private TextView mTvSubjectIndex, mTvExamTitle; // 题目当前进度，试卷标题
	private ImageView mIvBack; // 返回
	private boolean isSearchAnswer = false;// 是否是查看结果
	private Bundle bundle;
	private String title;
	private boolean isPractice; // 是否是章节模拟测试
	private User user;// 当前登录的user
	private ExamFragment examFragment; // 显示考试题目的Fragment
	private FragmentManager manager; // 负责fragment管理的类
	private FragmentTransaction transaction; // 负责fragment事务操作的类

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// initData runs before setContentView and initView because initView shows the title read
		// there, and the back listener uses the manager obtained there.
		initData();
		setContentView(R.layout.activity_examining);
		initView();
	}

	/**
	 * 加载视图数据
	 */
	@Override
	public void initView() {
		mTvExamTitle = (TextView) findViewById(R.id.tv_exam_tile);
		mTvExamTitle.setSelected(true);
		mIvBack = (ImageView) findViewById(R.id.iv_back);
		mIvBack.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View view) {
				if (examFragment != null && examFragment.isVisible()) {
					if (!isSearchAnswer) {
						showHandInDialog();
					} else {
						finish();
					}
				} else {
					// When the exam fragment is missing or hidden, back pops the fragment back
					// stack instead of leaving the activity.
					manager.popBackStack();
				}

			}
		});

		mTvSubjectIndex = (TextView) findViewById(R.id.tv_subject_index);
		mTvExamTitle.setText(title);
	}

	@Override
	public void initData() {
		manager = getFragmentManager();
		bundle = getIntent().getBundleExtra("bundle");
		isSearchAnswer = bundle.getBoolean("isSearchAnswer", false);
		isPractice = bundle.getBoolean("isPractice", false);
		title = bundle.getString("title");

	}

	@Override
	public void onItemSelected(int tabId) {
		switch (tabId) {
		case R.id.iv_pre_subject:
		case R.id.iv_next_subject:
			examFragment.updateViewPager(tabId);
			break;
		case R.id.iv_error:
		case R.id.iv_undo:
			// The error and unanswered buttons open the same list screen and differ only in the
			// array sent under "isAnswerArray"; request code 101 is matched in onActivityResult.
			Intent intent = new Intent(this, UncompleteActivity.class);
			intent.putExtra("title", title);
			intent.putExtra("isSearchAnswer", isSearchAnswer);
			if (tabId == R.id.iv_undo) {
				intent.putExtra("isAnswerArray",
						examFragment.getAnswerArray());
			} else {
				intent.putExtra("isAnswerArray",
						examFragment.getError());
			}

			startActivityForResult(intent, 101);
			break;

		default:
			LogUtil.i("whw", "onItemSelected ExamFragment");
			// Each call here adds another ExamFragment with the activity's bundle as its arguments
			// and moves the field to the newest one.
			transaction = manager.beginTransaction();
			examFragment = new ExamFragment();
			examFragment.setArguments(bundle);
			transaction.add(R.id.common_container, examFragment);
			transaction.commit();
			break;
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode == 101 && resultCode == RESULT_OK) {
			// The chosen question index comes back under "subjectIndex", 0 if absent, and the
			// pager jumps to it.
			int subjectIndex = data.getIntExtra("subjectIndex", 0);
			examFragment.setSelectedViewPager(subjectIndex);
		} else {
			super.onActivityResult(requestCode, resultCode, data);
		}
	}

	@Override
	public void onItemSelected(int tabId, Object result) {
		if (tabId == R.id.iv_hand_in) {
			// The result must be an Integer; the cast and unboxing fail on any other type or on
			// null.
			examFragment.handIn((Integer) result, title); // 在Fragment中处理
		}
	}

	@Override
	public void onSubjectSelected(int position, int totalCount) {
		// position is zero-based, so position 4 of 20 questions shows "5/20".
		mTvSubjectIndex.setText((position + 1) + "/" + totalCount);
	}

	@Override
	public boolean isSearchAnswer() {
		return isSearchAnswer;
	}

	@Override
	public void onUpdateTitle(Paper paper) {// 获取到paper信息后更新标题（在Fragment中被调用）
		// A title from the intent always wins; the paper's name is used only when that title is
		// null or empty.
		if (TextUtils.isEmpty(title)) {
			title = paper.getName();
			mTvExamTitle.setText(title);
		}
	}

	@Override
	public void enableBottom(int totalTime) {
		// 使底部变的可操作
		ExamBottomFragment bottomFragment = (ExamBottomFragment) manager
				.findFragmentById(R.id.fragment_exam_bottom);
		// Nothing happens if no fragment with that id is found.
		if (bottomFragment != null) {
			bottomFragment.setTotalTime(totalTime);
			bottomFragment.clickable();
		}

	}

	// 按返回键时显示提示对话框
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean flag = false;
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			if (examFragment != null && examFragment.isVisible()) {

				if (!(isSearchAnswer)) {
					showHandInDialog();
				} else {
					finish();
				}

				// Returning true consumes the back key, so the activity does not close by default.
				flag = true;
			} else {
				flag = super.onKeyDown(keyCode, event);
			}
		} else {
			flag = super.onKeyDown(keyCode, event);
		}

		return flag;
	}

	/**
	 * 返回操作时，提示对话框
	 */
	private void showHandInDialog() {
		String str = getString(R.string.is_hand_in);
		if (isPractice) {
			// A practice asks to quit instead of to hand in, and OK then finishes without handing
			// in.
			str = getString(R.string.is_out_practice);
		}
		AlertDialog dialog = new AlertDialog.Builder(this)
				.setMessage(str)
				.setPositiveButton(getString(R.string.ok),
						new DialogInterface.OnClickListener() { // 选择确定，会回调的接口
							@Override
							public void onClick(DialogInterface dialogInterface, int which) {
								if (isPractice) {
									finish();
								} else {
									ExamBottomFragment bottomFragment = (ExamBottomFragment) manager
											.findFragmentById(R.id.fragment_exam_bottom);
									bottomFragment.handIn();

								}

							}
						})
				.setNegativeButton(getString(R.string.cancel),
						new DialogInterface.OnClickListener() { // 选择取消，会回调的接口

							@Override
							public void onClick(DialogInterface dialogInterface, int which) {
							}
						}).create();
		dialog.show();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		mTvExamTitle.setSelected(false);
	}

	@Override
	public int getNotDoNum() {
		// Delegates to the ExamFragment, so this must only be called once that fragment exists.
		return examFragment.getNotDoNum();
	}
}
