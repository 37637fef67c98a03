/*
 * Bottom toolbar of the exam screen: it forwards taps on the previous, next, error/question, undo
 * and hand-in icons to the host and runs a countdown. The host is cast in onAttach to
 * OnChangeListener, OnItemSelectedListener and OnAlertDialog, and must also be an
 * ExaminingActivity. isSearchAnswer selects the mode: answer viewing hides the title bar and
 * reacts to the error icon, while exam mode uses undo, hand-in and the timer. Taps only work after
 * the host calls clickable, and the countdown only starts when it calls setTotalTime; both must
 * come after onCreateView. Hand-in, confirmed or by timeout, reports elapsed seconds.
 */
package com.melrotro.microclassroom.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Fragment;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.melrotro.microclassroom.bean.User;
import com.melrotro.microclassroom.util.CurrentTimeUtils;
import com.melrotro.microclassroom.util.LogUtil;

/** 考试模块底部工具栏 */
public class ExamBottomFragment extends Fragment implements View.OnClickListener {

	private TextView mTvTimer;

	private ImageView mIvError;

	/** 上一题图标 */
	private ImageView mIvPreSubject;

	/** 下 一题图标 */
	private ImageView mIvNextSubject;

	private ImageView mIvUndo;

	private ImageView mIvHandIn;

	private User user;

	/** 考试答题界面的切换接口 */
	private OnChangeListener callback;

	/** 注册底部Bar上的ImageView被点击后的接口 */
	private OnItemSelectedListener onItemSelectedListener;

	/** 返回是否有未答的题目数的接口 */
	private OnAlertDialog alertDialog;

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		// Each cast throws ClassCastException if the host activity lacks that interface.
		callback = (OnChangeListener) activity;
		onItemSelectedListener = (OnItemSelectedListener) activity;
		alertDialog = (OnAlertDialog) activity;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_exam_bottom, container,
				false);
		initView(view);
		return view;
	}

	private void initView(View view) {
		ExaminingActivity activity = (ExaminingActivity) getActivity();
		// The user comes from the static application object on ExaminingActivity.
		user = ExaminingActivity.application.getCurrentUser();
		mIvError = (ImageView) view.findViewById(R.id.iv_error);
		

		// When isSearchAnswer() is true, the undo, hand-in and timer views are never looked up and stay
		// null. clickable and setTotalTime only touch them when isSearchAnswer() is false.
		if (callback.isSearchAnswer()) {
			LinearLayout ll = (LinearLayout) view.findViewById(R.id.ll_exam_bottom_title);
			ll.setVisibility(View.GONE);
		} else {
			mIvUndo = (ImageView) view.findViewById(R.id.iv_undo);
			mIvHandIn = (ImageView) view.findViewById(R.id.iv_hand_in);
			mTvTimer = (TextView) view.findViewById(R.id.tv_timer);
			mIvError.setVisibility(View.GONE);
		}

		// The icon depends on whether the user's identity equals the fixed identity value.
		if ("老师".equals(user.getIdentity())) {
			mIvError.setBackgroundResource(R.drawable.exam_question_icon);
		} else {
			mIvError.setBackgroundResource(R.drawable.error_list);
		}

		mIvPreSubject = (ImageView) view.findViewById(R.id.iv_pre_subject);
		mIvNextSubject = (ImageView) view.findViewById(R.id.iv_next_subject);
		// Tells the host, as soon as the bar is built, to show the exam content.
		onItemSelectedListener.onItemSelected(R.id.exam_content);
	}

	/**
	 * Uses views found in initView, so it must be called after onCreateView.
	 */
	public void clickable() {
		mIvPreSubject.setOnClickListener(this);
		mIvNextSubject.setOnClickListener(this);
		if (!callback.isSearchAnswer()) {
			mIvUndo.setOnClickListener(this);
			mIvHandIn.setOnClickListener(this);
		}else {
			mIvError.setOnClickListener(this);
		}
	}

	@Override
	public void onClick(View view) {
		switch (view.getId()) {
		case R.id.iv_pre_subject:
		case R.id.iv_next_subject:
		// These four icons are forwarded with their view id alone; hand-in first goes through a
		// confirmation dialog.
		case R.id.iv_error:
		case R.id.iv_undo:
			LogUtil.i("whw", "onClick tv_no_take");
			onItemSelectedListener.onItemSelected(view.getId());
			break;
		case R.id.iv_hand_in:
			showHandInDialog();
			break;
		}
	}

	public void handIn() {
		// Reports elapsed seconds, total minus remaining: a 1800-second exam handed in with 600
		// left reports 1200.
		onItemSelectedListener.onItemSelected(R.id.iv_hand_in,totalSeconds - currentSeconds);
	}

	private Handler mHandler = new Handler();

	/** 试卷剩余时间 */
	private int currentSeconds = -1;

	/** 试卷总共时间 */
	private int totalSeconds = 0;

	private Runnable task = new Runnable() {

		@Override
		public void run() {
			// Shows the time and ticks once a second; for one minute it shows 60 down to 0, then
			// at 0 hands in with 60 elapsed and stops posting.
			if (currentSeconds > -1) {
				mTvTimer.setText(CurrentTimeUtils.getTimeStr(currentSeconds));
				if (currentSeconds == 0) {
					onItemSelectedListener.onItemSelected(R.id.iv_hand_in,totalSeconds - currentSeconds);
				} else {
					currentSeconds--;
					mHandler.postDelayed(this, 1000);
				}
			}
		}
	};

	/** 设置计时器的时长 */
	public void setTotalTime(int totalTime) {
		// Minutes to seconds, so 30 gives 1800. In answer-viewing mode the total is stored, but
		// the countdown is not started.
		totalSeconds = totalTime * 60;
		if (!callback.isSearchAnswer()) {
			currentSeconds = totalSeconds;
			mHandler.post(task);
		}
	}

	/** 销毁计时器的消息队列 */
	@Override
	public void onDestroy() {
		super.onDestroy();
		// Removes the pending tick so run no longer touches the views after the fragment is
		// destroyed.
		mHandler.removeCallbacks(task);
	}

	/** 显示交卷的提示 */
	private void showHandInDialog() {
		int num = alertDialog.getNotDoNum();
		StringBuffer message = new StringBuffer();
		// With no unanswered questions the plain confirmation is shown; otherwise the count is put
		// between the two tip strings.
		if (num == 0) {
			message.append(getString(R.string.is_hand_in));
		} else {
			message.append(getString(R.string.hand_exam_tip_1)).append(num)
					.append(getString(R.string.hand_exam_tip_2))
					.append(getString(R.string.is_hand_in));
		}
		AlertDialog dialog = new AlertDialog.Builder(getActivity())
		.setMessage(message.toString())
		.setPositiveButton(getString(R.string.ok),
		new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				handIn();
			}
		}).setNegativeButton(getString(R.string.cancel),
		new DialogInterface.OnClickListener() {

			// Cancel only closes the dialog.
			@Override
			public void onClick(DialogInterface dialog, int which) {

			}
		}).create();
		dialog.show();
	}

	/** 用来获取数据 */
	public interface OnChangeListener {
		boolean isSearchAnswer();
	}

	/** 用来获取数据 */
	public interface OnAlertDialog {
		int getNotDoNum();

	}
}
