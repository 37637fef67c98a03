/*
 * Lets the user ask for a password reset by phone number or by email address. The "type" intent
 * extra sets the input's look, hint and keyboard, and later the request's "type" parameter.
 * onCreate looks up the views before reading the extra. A tap on the reset button sends a
 * "sendCheckCode" request through the shared NetService to TelephoneNoteCheck.ashx, and the
 * listener in resetPwd turns the "result" code into a toast. onStop asks NetService to cancel this
 * activity's requests, and onDestroy then sends a separate "clearsession" request built from the
 * same input text.
 */
package com.melrotro.microclassroom.activity;

import android.os.Bundle;
import android.text.InputType;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.melrotro.microclassroom.service.NetService;
import com.melrotro.microclassroom.util.LogUtil;
import com.melrotro.microclassroom.util.ToastUtil;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class ResetPwdDetailActivity extends BaseActivity implements
		View.OnClickListener {

	private EditText edtInput;
	private TextView mTitle, mTip;
	private Button mReset;
	private ImageView ivBack;
	/**
	 * Either "phone" or "email" from the intent; any other value, including a missing extra
	 * (null), keeps the layout defaults and makes every type-specific branch below do nothing.
	 */
	private String type;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_reset_pwd_detail);
		initView();
		initData();
	}

	@Override
	public void initView() {
		ivBack = (ImageView) findViewById(R.id.iv_back);
		mTip = (TextView) findViewById(R.id.reset_pwd_detail_tip);
		mReset = (Button) findViewById(R.id.reset_pwd_detail_but);
		edtInput = (EditText) findViewById(R.id.reset_pwd_detail_input);
		mTitle = (TextView) findViewById(R.id.reset_pwd_detail_title);
		ivBack.setOnClickListener(this);
		mReset.setOnClickListener(this);
	}

	@Override
	public void initData() {
		// Runs after initView, because the views configured here are the ones looked up there.
		type = getIntent().getStringExtra("type");
		if ("phone".equals(type)) {
			edtInput.setBackgroundResource(R.drawable.register_input_phone);
			edtInput.setHint(getString(R.string.input_mobile_number));
			edtInput.setInputType(InputType.TYPE_CLASS_NUMBER);
			mTip.setText(R.string.reset_phone_tip);
			mTitle.setText(getString(R.string.phone_way));
		} else if ("email".equals(type)) {
			edtInput.setBackgroundResource(R.drawable.register_input_email);
			edtInput.setHint(getString(R.string.input_email));
			edtInput.setInputType(InputType.TYPE_TEXT_VARIATION_WEB_EMAIL_ADDRESS);
			mTip.setText(R.string.reset_email_tip);
			mTitle.setText(getString(R.string.email_way));
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.iv_back:
			finish();
			break;
		case R.id.reset_pwd_detail_but:
			// Empty input only shows a toast and sends nothing; with an unknown type not even the
			// toast appears.
			if (TextUtils.isEmpty(edtInput.getText().toString())) {
				if ("phone".equals(type)) {
					ToastUtil.show(this, R.string.input_mobile_number);
				} else if ("email".equals(type)) {
					ToastUtil.show(this, R.string.input_email);
				}
			} else {
				Map<String, String> params = new HashMap<String, String>();
				// Disabled before sending so a second tap cannot start a parallel request; both
				// callbacks in resetPwd enable it again.
				mReset.setEnabled(false);
				params.put("method", "sendCheckCode");
				params.put("number", edtInput.getText().toString());
				LogUtil.i("dbz", "**method : sendCheckCode");
				LogUtil.i("dbz", "**number : " + edtInput.getText().toString());
				// With an unknown type the map gets no "type" entry, but the request is still
				// sent.
				if ("phone".equals(type)) {
					params.put("type", "telephone");
					LogUtil.i("dbz", "**type : telephone");
				} else if ("email".equals(type)) {
					params.put("type", "email");
					LogUtil.i("dbz", "**type : email");
				}
				resetPwd(params);
			}
			break;
		default:
			break;
		}
	}

	public void resetPwd(Map<String, String> params) {
		NetService.getInstance().request(this,
				"ServiceHandler/TelephoneNoteCheck.ashx", params,
				new Response.Listener<JSONObject>() {
					@Override
					public void onResponse(JSONObject response) {
						String status = null;
						// Re-enabled before parsing so the button comes back even when the JSON
						// below throws.
						mReset.setEnabled(true);
						try {
							LogUtil.i("dbz", "返回值" + response.toString());
							// A missing "result" key throws JSONException, which the catch below
							// only prints.
							status = response.getString("result");
							LogUtil.i("dbz", "短信返回状态" + status);
							// "0" shows success and closes the screen; "1" and "2" share one
							// message; "3" has its own; "4" picks a message by type; any other
							// code shows nothing.
							if ("0".equals(status)) {
								ToastUtil.show(ResetPwdDetailActivity.this,
										R.string.reset_success);
								finish();
							} else if ("1".equals(status)
									|| "2".equals(status)) {
								ToastUtil.show(ResetPwdDetailActivity.this,
										R.string.check_error_1);
							} else if ("3".equals(status)) {
								ToastUtil.show(ResetPwdDetailActivity.this,
										R.string.check_error_3);
							} else if ("4".equals(status)) {
								if ("phone".equals(type)) {
									ToastUtil.show(ResetPwdDetailActivity.this,
											R.string.check_error_5);
								} else if ("email".equals(type)) {
									ToastUtil.show(ResetPwdDetailActivity.this,
											R.string.check_error_6);
								}
							}
						} catch (JSONException e) {
							e.printStackTrace();
						}
					}

				}, new Response.ErrorListener() {

					@Override
					public void onErrorResponse(VolleyError error) {
						mReset.setEnabled(true);
						LogUtil.i("dbz",
								"NormalPostRequest getMessage ="
										+ error.getMessage());
					}
				});
	}

	@Override
	public void onStop() {
		super.onStop();
		// onStop runs before onDestroy, so the clearsession request started in onDestroy is issued
		// after this cancel call.
		NetService.getInstance().cancleRequest(this);
	}

	@Override
	public void onDestroy() {
		LogUtil.i("dbz", "ondestory");
		super.onDestroy();
		cancelSMSCode();
	}

	/**
	 * 取消短信验证码
	 */
	public void cancelSMSCode() {
		Map<String, String> params = new HashMap<String, String>();
		params.put("method", "clearsession");
		// The input text goes under the key "phone" for both types; it is whatever the field holds
		// at destroy time and may be empty.
		params.put("phone", edtInput.getText().toString());
		LogUtil.i("dbz", "**method : clearsession");
		LogUtil.i("dbz", "**phone : " + edtInput.getText().toString());
		NetService.getInstance().request(this,
				"ServiceHandler/TelephoneNoteCheck.ashx", params,
				new Response.Listener<JSONObject>() {
					@Override
					public void onResponse(JSONObject response) {
						String status = null;
						LogUtil.i("dbz", "clear session success!");
						LogUtil.i("dbz", "返回值" + response.toString());
						try {
							// The result is only logged; nothing on screen changes.
							status = response.getString("result");
							LogUtil.i("dbz", "返回状态" + status);
						} catch (JSONException e) {
							e.printStackTrace();
						}
					}

				}, new Response.ErrorListener() {

					@Override
					public void onErrorResponse(VolleyError error) {
						LogUtil.i("dbz",
								"NormalPostRequest getMessage ="
										+ error.getMessage());
						LogUtil.i("dbz", "clear session fail!");
					}
				});
	}

}
