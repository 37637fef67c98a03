/*
 * Shows a fixed confirmation page after a survey is submitted. The top-left arrow and the back
 * button share one click handler, and both close the page.
 */
package com.melrotro.microclassroom.activity;

import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;

/**
 * 问卷提交成功：问卷交卷后由 SurveyFragment 打开，无额外数据。返回键、左上角返回和"返回"按钮都关闭本页。
 */
public class SurveySuccessActivity extends BaseActivity implements View.OnClickListener {

	private ImageView ivBack;
	private Button butBack;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_survey_success);

		initView();
	}

	@Override
	public void initView() {
		ivBack = (ImageView) findViewById(R.id.iv_back);
		butBack = (Button) findViewById(R.id.survey_success_back);

		ivBack.setOnClickListener(this);
		butBack.setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		// Both ids fall through to finish, and other views are ignored.
		switch (v.getId()) {
			case R.id.iv_back:
			case R.id.survey_success_back:
				finish();
				break;
			default:
				break;
		}
	}
}
