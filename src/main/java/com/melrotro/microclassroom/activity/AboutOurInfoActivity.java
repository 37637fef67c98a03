/*
 * Shows the about screen: the app name, the installed version and the list of adapted device
 * models as a multi-line text. onCreate binds the views first, then fills them in initData, and
 * the back arrow closes the screen.
 */
package com.melrotro.microclassroom.activity;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.melrotro.microclassroom.util.ConstantUtil;
import com.melrotro.microclassroom.util.VersionInfoUtil;

/**
 * 关于我们：应用名、当前版本号和已适配机型（ConstantUtil.ADAPTER_MODE1~7）。由 SettingActivity 打开，无额外数据。
 */
public class AboutOurInfoActivity extends BaseActivity implements View.OnClickListener {

	/** 已适配机型，第一项是标题，其余每项一行 */
	private static final String[] ADAPTER_MODES = { ConstantUtil.ADAPTER_MODE1,
			ConstantUtil.ADAPTER_MODE2, ConstantUtil.ADAPTER_MODE3,
			ConstantUtil.ADAPTER_MODE4, ConstantUtil.ADAPTER_MODE5,
			ConstantUtil.ADAPTER_MODE6, ConstantUtil.ADAPTER_MODE7 };

	private ImageView ivBack;
	private TextView tvAppName;
	private TextView tvVersion;
	private TextView tvAdapterMode;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_about_our_info);

		// initView must run first, because initData writes into the TextViews it looks up.
		initView();
		initData();
	}

	@Override
	public void initView() {
		ivBack = (ImageView) findViewById(R.id.iv_back);
		tvAppName = (TextView) findViewById(R.id.about_app_name);
		tvVersion = (TextView) findViewById(R.id.about_version);
		tvAdapterMode = (TextView) findViewById(R.id.about_adapter_mode);

		ivBack.setOnClickListener(this);
	}

	@Override
	public void initData() {
		tvAppName.setText(R.string.app_name);

		String versionName = VersionInfoUtil.getVersionName(this);
		// With an empty or missing version name the version row is hidden instead of showing a
		// half-filled format string.
		if (TextUtils.isEmpty(versionName)) {
			tvVersion.setVisibility(View.GONE);
		} else {
			tvVersion.setText(getString(R.string.scr_about_version, versionName));
		}

		// Joins the entries with a newline between them and none at the end, so the seven entries
		// give seven lines with six separators.
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < ADAPTER_MODES.length; i++) {
			if (i > 0) {
				sb.append('\n');
			}
			sb.append(ADAPTER_MODES[i]);
		}
		tvAdapterMode.setText(sb.toString());
	}

	@Override
	public void onClick(View v) {
		if (v.getId() == R.id.iv_back) {
			finish();
		}
	}
}
