/*
 * Offers two ways to recover a password: phone or email each opens ResetPwdDetailActivity with a
 * "type" extra of "phone" or "email", while the back icon and the login link both simply close
 * this screen.
 */
package com.melrotro.microclassroom.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;

/**
 *	忘记密码
 */
public class ResetPasswordActivity extends BaseActivity implements View.OnClickListener {
	
	private Button butPhone,butEmail,butLogin;
	private ImageView ivBack;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_reset_password);
		initView();
		initData();
	}

	@Override
	public void initView() {
		butPhone = (Button) findViewById(R.id.phone_way);
		butEmail = (Button) findViewById(R.id.email_way);
		butLogin = (Button) findViewById(R.id.link_login);
		ivBack = (ImageView) findViewById(R.id.iv_back);
		ivBack.setOnClickListener(this);
		butPhone.setOnClickListener(this);
		butEmail.setOnClickListener(this);
		butLogin.setOnClickListener(this);
	}

	@Override
	public void initData() {
		
	}

	@Override
	public void onClick(View v) {
		// One Intent serves both reset choices; only the branch that starts it sets its target and
		// its type extra.
		Intent intent = new Intent();
		switch(v.getId()){
		case R.id.iv_back:
			finish();
			break;
		case R.id.phone_way:
			intent.setClass(this, ResetPwdDetailActivity.class);
			intent.putExtra("type", "phone");
			startActivity(intent);
			break;
		case R.id.email_way:
			intent.setClass(this, ResetPwdDetailActivity.class);
			intent.putExtra("type", "email");
			startActivity(intent);
			break;
		// Finishing returns to the screen beneath this one instead of starting a new login screen.
		case R.id.link_login:
			finish();
			break;
		default:
			break;
		}
	}
	
}
