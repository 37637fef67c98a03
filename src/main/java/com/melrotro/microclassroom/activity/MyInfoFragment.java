/*
 * Runs the "me" tab: it shows the current user's picture, name and role, and opens one screen per
 * entry row. showUser refreshes the header from the application's current user on every resume and
 * every time the tab becomes visible again. Clicks are routed by matching the view id in ENTRIES
 * and opening the class at the same index in SCREENS.
 */
package com.melrotro.microclassroom.activity;

import android.app.Fragment;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.android.volley.toolbox.NetworkImageView;
import com.melrotro.microclassroom.bean.User;
import com.melrotro.microclassroom.util.ConstantUtil;

/**
 * “我的”标签页：当前用户的头像、姓名、身份，以及只有这里能进入的个人信息、修改密码、
 * 我的关注、我的评论、我的提问和设置。
 */
public class MyInfoFragment extends Fragment implements View.OnClickListener {

	// 入口与它们打开的界面一一对应
	private static final int[] ENTRIES = { R.id.my_info_userinfo, R.id.my_info_password,
			R.id.my_info_attention, R.id.my_info_comment, R.id.my_info_question, R.id.my_info_setting };
	/**
	 * Paired by index with ENTRIES, so both arrays must keep the same length and order when an
	 * entry is added or moved.
	 */
	private static final Class<?>[] SCREENS = { UserinfoActivity.class, ModifyMyPasswordActivity.class,
			MyAttentionActivity.class, MyCommentActivity.class, MyQuestionActivity.class, SettingActivity.class };

	private NetworkImageView mIvPicture;// 头像
	private TextView mTvName;// 姓名
	private TextView mTvIdentity;// 身份

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_my_info, container, false);
		mIvPicture = (NetworkImageView) view.findViewById(R.id.my_info_picture);
		mIvPicture.setDefaultImageResId(R.drawable.default_picture);
		mIvPicture.setErrorImageResId(R.drawable.default_picture);
		mTvName = (TextView) view.findViewById(R.id.my_info_name);
		mTvIdentity = (TextView) view.findViewById(R.id.my_info_identity);
		// Every id in ENTRIES must exist in fragment_my_info, since findViewById is dereferenced
		// directly.
		for (int id : ENTRIES) {
			view.findViewById(id).setOnClickListener(this);
		}
		return view;
	}

	// 从其他界面返回时（如修改了个人信息）重新显示
	@Override
	public void onResume() {
		super.onResume();
		showUser();
	}

	// 切换回本标签页时重新显示
	@Override
	public void onHiddenChanged(boolean hidden) {
		super.onHiddenChanged(hidden);
		if (!hidden) {
			showUser();
		}
	}

	private void showUser() {
		// Reads the user afresh each time, so edits made on another screen show up once the tab is
		// visible again.
		User user = MainActivity.application.getCurrentUser();
		// The URL is the base plus the stored picture name; the default image shows while loading
		// and again when loading fails.
		mIvPicture.setImageUrl(ConstantUtil.IMAGE_BASE_URL + user.getPicture(),
				MainActivity.application.getImageLoader());
		mTvName.setText(user.getUserName());
		mTvIdentity.setText(user.getIdentity());
	}

	@Override
	public void onClick(View v) {
		// The click is matched against each id in turn, and an unmatched view starts nothing.
		for (int i = 0; i < ENTRIES.length; i++) {
			if (v.getId() == ENTRIES[i]) {
				startActivity(new Intent(getActivity(), SCREENS[i]));
			}
		}
	}
}
