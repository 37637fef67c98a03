/*
 * Shows the sign-in form, checks the account and password, and posts a login request through
 * NetService. On success it builds a User from the JSON reply, hands it to the application object,
 * saves it and opens MainActivity. Control runs onClick → login → loginResponse → parseData →
 * saveUser. The loading dialog is shown in login and dismissed on every reply path. The account
 * watcher and onPause both blank the inputs, so the form never keeps old entries. saveUser writes
 * to the same "base64_user"/"userInfo" preference slot that MainActivity.saveUser overwrites.
 */
package com.melrotro.microclassroom.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Paint;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Base64;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.ndktools.javamd5.Mademd5;
import com.melrotro.microclassroom.bean.User;
import com.melrotro.microclassroom.customview.LoadingDialog;
import com.melrotro.microclassroom.service.NetService;
import com.melrotro.microclassroom.util.ConstantUtil;
import com.melrotro.microclassroom.util.ToastUtil;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectOutputStream;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * @deprecation 登录界面
 */
public class LoginActivity extends Activity implements View.OnClickListener,
		TextWatcher {

	private TextView tvForget;// 忘记密码
	private TextView tvToRegister;// 到注册界面
	private EditText edtAccount;// 账号
	private EditText edtPassword;// 密码
	private Button butLogin;// 登录按钮
	/**
	 * A new dialog is created on each valid login attempt, and every callback in loginResponse
	 * dismisses it, so it must be assigned before loginResponse runs.
	 */
	private LoadingDialog loadingDialog;
	private ImageView iv_set_netWork;
	private String userAccount;
	/**
	 * Holds the raw field text only until both checks pass, then is replaced by the toMd5 result
	 * that goes into the request.
	 */
	private String userPwd;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_login);

		initView();
		initData();
	}

	public void initView() {
		iv_set_netWork = (ImageView) findViewById(R.id.iv_set_network);
		edtAccount = (EditText) findViewById(R.id.account);
		edtPassword = (EditText) findViewById(R.id.pwd_login);
		tvForget = (TextView) findViewById(R.id.forget_pwd);
		tvToRegister = (TextView) findViewById(R.id.to_register);
		tvToRegister.getPaint().setFlags(Paint.UNDERLINE_TEXT_FLAG); // 设置 去注册前的横线
		butLogin = (Button) findViewById(R.id.login);
		butLogin.setOnClickListener(this);
		tvForget.setOnClickListener(this);
		iv_set_netWork.setOnClickListener(this);
		tvToRegister.setOnClickListener(this);
		// Only the account field is watched; editing the password alone triggers nothing.
		edtAccount.addTextChangedListener(this);
	}

	public void initData() {
	}

	@Override
	protected void onPause() {
		super.onPause();

		// Because both fields are cleared when the screen leaves the foreground, coming back from
		// register, reset or network settings always shows an empty form.
		edtAccount.setText("");
		edtPassword.setText("");
	}

	private void login() {
		Mademd5 mad = new Mademd5();
		// The account is trimmed but the password is not, so leading or trailing spaces in a
		// password are part of what gets hashed.
		userAccount = edtAccount.getText().toString().trim();
		userPwd = edtPassword.getText().toString();

		// 判断是否为空
		if (TextUtils.isEmpty(userAccount)){
			ToastUtil.show(this, R.string.login_input_account, Toast.LENGTH_SHORT);
		} else if (TextUtils.isEmpty(userPwd)){
			ToastUtil.show(this, R.string.input_user_pwd, Toast.LENGTH_SHORT);
		} else {
			// 提示正在登陆弹出框
			loadingDialog = new LoadingDialog(this, getString(R.string.logining));
			loadingDialog.show();

			//用于加密的密码。
			userPwd = mad.toMd5(edtPassword.getText().toString());

			// The server chooses its action from "method"; beside "pwd", exactly one of "email" or
			// "phone" is sent, chosen below.
			Map<String, String> params = new HashMap<String, String>();
			params.put("method", "login");
			params.put("pwd", userPwd);
			// matchRegular needs the whole account to match EMAIL_REG; anything that fails it,
			// such as a digits-only number, is sent as "phone".
			if(matchRegular(userAccount, ConstantUtil.EMAIL_REG)){
				params.put("email", userAccount);
			} else {
				params.put("phone", userAccount);
			}
			loginResponse(params);
		}
	}

	public void loginResponse(Map<String, String> params) {
		Log.e("cnm", "loginResponse(Map<String, String> params)");
		// 只记录参数名，不记录账号和密码
		Log.i("mytag", params.keySet().toString());
		// The returned flag and the two listeners are the only ways this flow ends, and each path
		// must dismiss loadingDialog or the dialog stays on screen.
		boolean isNet = NetService.getInstance().request(this, "ServiceHandler/UserHandler.ashx", params,
				new Response.Listener<JSONObject>() {
					@Override
					public void onResponse(JSONObject response) {
						try {
							// getString throws if "isExist" is absent, which lands in the catch
							// and shows login_fail; any value present other than "false" is
							// treated as a found user.
							if ("false".equals(response.getString("isExist"))) {
								loadingDialog.dismiss();
								ToastUtil.show(LoginActivity.this, R.string.login_error, Toast.LENGTH_SHORT);
							} else {
								// parseData starts MainActivity and finishes this activity; the
								// dialog is dismissed after that hand-off.
								parseData(response);
								loadingDialog.dismiss();
							}
						} catch (JSONException e) {
							loadingDialog.dismiss();
							ToastUtil.show(LoginActivity.this, R.string.login_fail, Toast.LENGTH_SHORT);
							e.printStackTrace();
						}
					}
				},
				new Response.ErrorListener() {
					@Override
					public void onErrorResponse(VolleyError error) {
						loadingDialog.dismiss();
						ToastUtil.show(LoginActivity.this, R.string.login_fail, Toast.LENGTH_SHORT);
						Log.e("dbz", "NormalPostRequest getMessage ="
								+ error.getMessage());
					}
				});
		// When request reports false, the dialog is closed at once instead of waiting for a
		// listener.
		if (!isNet) {
			loadingDialog.dismiss();
		}
	}

	/**
	 * 将获得的数据提取出来并存到本地。
	 * @param response
	 */

	public void parseData(JSONObject response) {
		// Keys are read in order, and a missing one throws and stops filling at that point. The
		// partly filled user is still stored, saved and used to open MainActivity.
		User user = new User();
		try {
			user.setUserId(response.getString("Id"));
			user.setUserTelephone(response.getString("Telephone"));
			user.setUserEmail(response.getString("Email"));
			user.setUserPwd(response.getString("Psd"));
			user.setUserSex(response.getString("Sex"));
			user.setUserName(response.getString("Name"));
			user.setNickName(response.getString("NickName"));
			user.setIdentity(response.getString("Identity"));
			user.setCreateTime(response.getString("CreateTime"));
			// Only identity "学生" reads ClassName and only "老师" reads Depat; any other identity
			// leaves both unset.
			if("学生".equals(response.getString("Identity"))){
				user.setClassName(response.getString("ClassName"));
			} else if("老师".equals(response.getString("Identity"))){
				user.setDepartment(response.getString("Depat"));
			}
			user.setPicture(response.getString("picture"));
			user.setPower(response.getString("Power"));
			user.setSchool(response.getString("School"));
		} catch (JSONException e) {
			e.printStackTrace();
		}

		((MyApplication)getApplicationContext()).setUser(user);

		//此处是将用户信息存到本地
		saveUser(user);
		Intent intent = new Intent();
		intent.setClass(this, MainActivity.class);
		startActivity(intent);
		// Finishing removes the login screen from the task, so Back in MainActivity does not
		// return here.
		finish();
	}

	@Override
	public void onStop() {
		super.onStop();
		// Cancels the requests NetService keeps under this activity whenever the screen stops.
		NetService.getInstance().cancleRequest(this);
	}

	// 匹配正则表达式
	public boolean matchRegular(String value, String expression) {
		// Starts false, so an invalid pattern or a failing matcher, whose exception is swallowed,
		// reports no match.
		boolean flag = false;
		try {
			Pattern regex = Pattern.compile(expression);
			Matcher matcher = regex.matcher(value);
			flag = matcher.matches();
		} catch (Exception e) {

		}
		return flag;
	}

	@Override
	public void onClick(View v) {
		Intent intent = new Intent();
		switch (v.getId()) {
		case R.id.login:// 登录
			login();
			break;
		case R.id.forget_pwd:// 忘记密码
			intent.setClass(this, ResetPasswordActivity.class);
			startActivity(intent);
			break;
		case R.id.to_register:// 注册
			intent.setClass(this, RegisterActivity.class);
			startActivity(intent);
			break;
		case R.id.iv_set_network:
			intent.setClass(this, SetNetWorkActivity.class);
			startActivity(intent);
			break;
		}
	}

	@Override
	public void afterTextChanged(Editable s) {

	}

	@Override
	public void beforeTextChanged(CharSequence s, int start, int count,
			int after) {

	}

	@Override
	public void onTextChanged(CharSequence s, int start, int before, int count) {
		// Emptying the account, including through onPause's setText, also wipes the password.
		String account = edtAccount.getText().toString().trim();
		if (account.length() == 0) {
			edtPassword.setText("");
		}
	}

	public void saveUser(User user) {
		// Serializes the whole User with Java object serialization, Base64-encodes the bytes and
		// stores them as one string. If the user cannot be serialized, writeObject's IOException
		// is caught and nothing is written.
		SharedPreferences mySharedP = getSharedPreferences("base64_user", Context.MODE_PRIVATE);
		ObjectOutputStream oos = null;
		try {
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			oos = new ObjectOutputStream(baos);
			oos.writeObject(user);
			SharedPreferences.Editor editor = mySharedP.edit();
			String userBase64 = new String(Base64.encode(baos.toByteArray(), Base64.DEFAULT));
			editor.putString("userInfo", userBase64);
			// commit writes synchronously on the calling thread, so the saved user is in place
			// before parseData starts MainActivity.
			editor.commit();
			oos.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}


}
