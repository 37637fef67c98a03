/*
 * Runs a sign-up screen where a user registers by phone number or by email address. The form takes
 * a name, a school, a teacher or student identity, a password, a verification code and an optional
 * avatar. The isEmail flag decides which mode showEmailRegister draws and whether matchPhone or
 * matchEmail checks the form; both the send-code button (without the code check) and the register
 * button (with it) go through the same validator. Code, registration and session-clear requests
 * all go to one server handler through NetService, told apart by the "method" parameter. A code
 * send that returns status "0" starts a Timer, whose ticks pass through the Handler to count the
 * button down. The avatar goes from gallery or camera through a crop, is rounded, saved and
 * uploaded, and the returned file name is sent as "picture" when registering.
 */
package com.melrotro.microclassroom.activity;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.InputType;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.melrotro.microclassroom.customview.LoadingDialog;
import com.melrotro.microclassroom.service.FileUploadService;
import com.melrotro.microclassroom.service.NetService;
import com.melrotro.microclassroom.util.CompressImageUtil;
import com.melrotro.microclassroom.util.ConstantUtil;
import com.melrotro.microclassroom.util.DialogUtil;
import com.melrotro.microclassroom.util.ImageUtil;
import com.melrotro.microclassroom.util.LogUtil;
import com.melrotro.microclassroom.util.ToastUtil;

import java.io.File;
import java.util.HashMap;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.http.Header;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Every clickable view except the agreement span is routed to this class's own onClick, which
 * dispatches on the view id.
 */
public class RegisterActivity extends Activity implements View.OnClickListener {
	/**
	 * 控件声明：
	 * butRegister:注册按钮 
	 * butCheck:验证按钮
	 * checkBox:同意协议
	 * tvAgreement:注册协议
	 * tvSwitchPhone:手机注册
	 * tvSwitchEmail:邮箱注册
	 * ivPicture:头像
	 * mInflater:选择头像
	 */
	private Button butRegister, butCheck;
	/**
	 * edtMobile holds a phone number or an email address depending on isEmail; edtCheck holds the
	 * code the server sent.
	 */
	private EditText edtMobile, edtName, edtPwd, edtCheck;
	private ImageView ivPicture, ivBack;
	private TextView tvSwitchPhone, tvSwitchEmail;
	private LayoutInflater mInflater;
	/**
	 * False means phone mode, which onCreate shows first; only the two tab clicks change it.
	 */
	private boolean isEmail = false;
	/**
	 * Non-null only while a countdown runs; onDestroy and the tab clicks use that to decide
	 * whether to stop it and ask the server to clear the code session.
	 */
	private Timer timer;
	/**
	 * Seconds left in the countdown; the timer thread posts it as the message's what value and
	 * then decrements it.
	 */
	private int time = 0;
	/**
	 * A new dialog is made for each register attempt that passes validation, and the response
	 * listeners dismiss whatever instance the field holds when they run.
	 */
	private LoadingDialog loadingDialog;
	private CheckBox checkBox;
	private TextView tvAgreement;
	private EditText user_school;
	private RadioButton rbTeacher,rbStudent;
	private RadioGroup rg;
	
	// 用户拍照保存文件
	private File tempFile;
	/**
	 * Switch case labels must be distinct constants, so this differs from the two ConstantUtil
	 * request codes that onActivityResult also handles.
	 */
	private static final int PHOTO_REQUEST_CUT = 3;// 裁剪图片的请求码
	/**
	 * Empty until an upload response yields "fileName"; register sends whatever it holds, so
	 * skipping the avatar registers with an empty picture.
	 */
	private String pictureName = "";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_register);
		// Used only to build the avatar chooser dialog in choosePicture.
		mInflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// 拍照图片的存储文件
		tempFile = CompressImageUtil.createPicture(this);
		// initView must run first because showEmailRegister writes to the views it looks up; with
		// isEmail still false, showEmailRegister then draws phone mode.
		initView();
		showEmailRegister();
	}

	public void initView() {
		
		rbTeacher = (RadioButton)findViewById(R.id.rb1);
		rbStudent = (RadioButton)findViewById(R.id.rb2);
		rg = (RadioGroup)findViewById(R.id.rg);
		user_school = (EditText)findViewById(R.id.user_school);
		ivBack = (ImageView) findViewById(R.id.iv_back);
		ivPicture = (ImageView) findViewById(R.id.picture);
		edtMobile = (EditText) findViewById(R.id.mobile_number);
		edtName = (EditText) findViewById(R.id.user_name);
		edtPwd = (EditText) findViewById(R.id.pwd_register);
		edtCheck = (EditText) findViewById(R.id.check_code);
		tvSwitchPhone = (TextView) findViewById(R.id.register_switch_a);
		tvSwitchEmail = (TextView) findViewById(R.id.register_switch_b);
		butCheck = (Button) findViewById(R.id.send_code);
		butRegister = (Button) findViewById(R.id.register);
		checkBox = (CheckBox) findViewById(R.id.register_checkbox);
		tvAgreement = (TextView) findViewById(R.id.register_agreement);
		// The span runs from length minus 10 to length minus 1 with an exclusive end, so it covers
		// nine characters and leaves the last one out; for a 30-character string that is indices
		// 20 to 28.
		SpannableString ss = new SpannableString(getString(R.string.register_agreement));   
		
	    TextClickableSpan clickableSpan = new TextClickableSpan();
	    ss.setSpan(clickableSpan, getString(R.string.register_agreement).length() - 10, getString(R.string.register_agreement).length() - 1,
	    		Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
		tvAgreement.setText(ss);
		// Without LinkMovementMethod the TextView would not pass taps to the ClickableSpan, and
		// the agreement screen would never open.
		tvAgreement.setMovementMethod(LinkMovementMethod.getInstance());
		tvSwitchPhone.setOnClickListener(this);
		tvSwitchEmail.setOnClickListener(this);
		butCheck.setOnClickListener(this);
		butRegister.setOnClickListener(this);
		ivPicture.setOnClickListener(this);
		ivBack.setOnClickListener(this);
	}

	/**
	 * 如果验证没错，进行注册操作
	 */
	public void register() {
		Map<String, String> params = new HashMap<String, String>();
		params.put("username", edtName.getText().toString().trim());
		// The password is sent untrimmed, matching the untrimmed text the validators checked.
		params.put("password", edtPwd.getText().toString());
		params.put("picture", pictureName);// 图片
		params.put("psdcode", edtCheck.getText().toString());// 验证码
		// Sends "老师" when the teacher button is checked and "学生" otherwise, so with neither button
		// checked the identity is "学生".
		params.put("identity",rbTeacher.isChecked()?"老师":"学生");// 身份
		params.put("school", user_school.getText().toString());// 学校名
		
		LogUtil.i("dbz", "**username : " + edtName.getText().toString().trim());
		LogUtil.i("dbz", "**picture : " + pictureName);
		LogUtil.i("dbz", "**psdcode : " + edtCheck.getText().toString());

		// 判断是手机还是邮箱方式
		if (isEmail) {
			if (matchEmail(true)) {
				params.put("method", "registerUserEmail");					// 表示邮箱
				params.put("email", edtMobile.getText().toString().trim());	// 邮箱地址
				LogUtil.i("dbz", "**method : registerUserEmail");
				LogUtil.i("dbz", "**email : " + edtMobile.getText().toString().trim());
				loadingDialog = new LoadingDialog(RegisterActivity.this, "");
				loadingDialog.show();
				// The mode-specific "method" and address keys are added only after validation, on
				// top of the shared fields put above.
				registerByEmail(params);
			}
		} else {
			if (matchPhone(true)) {
				params.put("method", "registerUser");						// 表示手机
				params.put("telephone", edtMobile.getText().toString().trim());// 手机号码
				LogUtil.i("dbz", "**method : registerUserEmail");
				LogUtil.i("dbz", "**telephone : " + edtMobile.getText().toString());
				loadingDialog = new LoadingDialog(RegisterActivity.this, "");
				loadingDialog.show();
				registerByPhone(params);
			}
		}
	}

	/**
	 * 通过手机注册
	 */
	public void registerByPhone(Map<String, String> params) {
		// Status "0" means registered and closes the screen; "1" and "2" show error toasts; any
		// other status shows nothing. The dialog is dismissed first in both listeners so it never
		// stays up.
		NetService.getInstance().request(RegisterActivity.this, "ServiceHandler/TelephoneNoteCheck.ashx", params,
				new Response.Listener<JSONObject>() {
					@Override
					public void onResponse(JSONObject response) {
						loadingDialog.dismiss();
						try {
							LogUtil.i("dbz", "返回值" + response.toString());
							String status = response.getString("result");
							LogUtil.i("dbz", "短信返回状态" + status);
							if ("0".equals(status)) {
								ToastUtil.show(RegisterActivity.this, R.string.resgister_success, Toast.LENGTH_SHORT);
								finish();
							} else if ("1".equals(status)) {
								ToastUtil.show(RegisterActivity.this, R.string.check_error_code, Toast.LENGTH_SHORT);
							} else if ("2".equals(status)) {
								ToastUtil.show(RegisterActivity.this, R.string.check_error_4, Toast.LENGTH_SHORT);
							} 
						} catch (JSONException e) {
							ToastUtil.show(RegisterActivity.this, R.string.resgister_fail, Toast.LENGTH_SHORT);
							e.printStackTrace();
						}
					}
				}, new Response.ErrorListener() {
					@Override
					public void onErrorResponse(VolleyError error) {
						loadingDialog.dismiss();
						ToastUtil.show(RegisterActivity.this, R.string.resgister_fail, Toast.LENGTH_SHORT);
						Log.e("dbz", "NormalPostRequest getMessage =" + error.getMessage());
					}
				});
	}

	/**
	 * 通过邮箱注册
	 */
	public void registerByEmail(Map<String, String> params) {
		// Same endpoint and status handling as registerByPhone, except that status "2" shows the
		// email-specific message.
		NetService.getInstance().request(RegisterActivity.this, "ServiceHandler/TelephoneNoteCheck.ashx", params,
				new Response.Listener<JSONObject>() {
					@Override
					public void onResponse(JSONObject response) {
						loadingDialog.dismiss();
						try {
							LogUtil.i("dbz", "返回值" + response.toString());
							String status = response.getString("result");
							LogUtil.i("dbz", "短信返回状态" + status);
							if ("0".equals(status)) {
								ToastUtil.show(RegisterActivity.this, R.string.resgister_success, Toast.LENGTH_SHORT);
								finish();
							} else if ("1".equals(status)) {
								ToastUtil.show(RegisterActivity.this, R.string.check_error_code, Toast.LENGTH_SHORT);
							} else if ("2".equals(status)) {
								ToastUtil.show(RegisterActivity.this, R.string.check_email_error_4, Toast.LENGTH_SHORT);
							} 
						} catch (JSONException e) {
							ToastUtil.show(RegisterActivity.this, R.string.resgister_fail, Toast.LENGTH_SHORT);
							e.printStackTrace();
						}
					}
				}, new Response.ErrorListener() {
					@Override
					public void onErrorResponse(VolleyError error) {
						loadingDialog.dismiss();
						ToastUtil.show(RegisterActivity.this, R.string.resgister_fail, Toast.LENGTH_SHORT);
						Log.e("dbz", "NormalPostRequest getMessage =" + error.getMessage());
					}
				});
	}

	/**
	 * Checks the fields in a fixed order: phone, name, school, password, code (only when checkCode
	 * is true), then the agreement box. The first failure shows one toast and returns false, so
	 * only one problem is reported at a time.
	 */
	public boolean matchPhone(boolean checkCode) {
		String accountString = edtMobile.getText().toString().trim();
		String nameString = edtName.getText().toString().trim();
		String codeString = edtCheck.getText().toString();
		String pwdString = edtPwd.getText().toString();
		boolean flag = false;
		// 检查手机号
		if (TextUtils.isEmpty(accountString)) {
			ToastUtil.show(this, R.string.input_mobile_number, Toast.LENGTH_SHORT);
		}else if(!matchRegular(accountString, ConstantUtil.PHONE_REG)){
			ToastUtil.show(this, R.string.phone_type_tip, Toast.LENGTH_SHORT);
		} else {
			// 检查用户名
			if (TextUtils.isEmpty(nameString)) {
				ToastUtil.show(this, R.string.input_user_name, Toast.LENGTH_SHORT);
			} else if (!matchRegular(nameString, "^([\u4e00-\u9fa5]{2,5})|([a-zA-Z]{3,10})$")) {
				ToastUtil.show(this, R.string.name_type_tip, Toast.LENGTH_SHORT);
			}else if (TextUtils.isEmpty(user_school.getText().toString())){
				ToastUtil.show(this, "请输入学校名称", Toast.LENGTH_SHORT);
			}else if (user_school.getText().toString().trim().length() > 20
					|| user_school.getText().toString().trim().length()<4){
				ToastUtil.show(this, "输入的学校名称不符要求，必须4~20个字符", Toast.LENGTH_SHORT);
			}else {
				// 检查密码
				if (TextUtils.isEmpty(pwdString)) {
					ToastUtil.show(this, R.string.input_user_pwd, Toast.LENGTH_SHORT);
				} else if (!matchRegular(pwdString, ConstantUtil.PASSWORD_REG)) {
					ToastUtil.show(this, R.string.pwd_type_tip, Toast.LENGTH_SHORT);
				} else {
					// 检查验证码
					if (checkCode) {
						if (TextUtils.isEmpty(codeString)) {
							ToastUtil.show(this, R.string.check_null_tip, Toast.LENGTH_SHORT);
						} else {
							if (checkBox.isChecked()) {
								flag = true;
							} else {
								ToastUtil.show(this, R.string.read_agreement, Toast.LENGTH_SHORT);
							}
						}
					} else {
						if (checkBox.isChecked()) {
							flag = true;
						} else {
							ToastUtil.show(this, R.string.read_agreement, Toast.LENGTH_SHORT);
						}
					}
				}
			}
		}
		return flag;
	}

	/**
	 * Same order as matchPhone, but with no school check, and it also rejects passwords that
	 * contain CJK characters.
	 */
	public boolean matchEmail(boolean checkCode) {
		String accountString = edtMobile.getText().toString().trim();
		String nameString = edtName.getText().toString().trim();
		String codeString = edtCheck.getText().toString();
		String pwdString = edtPwd.getText().toString();
		boolean flag = false;
		// 检查邮箱
		if (TextUtils.isEmpty(accountString)) {
			ToastUtil.show(this, R.string.input_email, Toast.LENGTH_SHORT);
		} else if (!matchRegular(accountString, ConstantUtil.EMAIL_REG)) {
			ToastUtil.show(this, R.string.email_type_tip, Toast.LENGTH_SHORT);
		} else {
			// 检查用户名
			if (TextUtils.isEmpty(nameString)) {
				ToastUtil.show(this, R.string.input_user_name, Toast.LENGTH_SHORT);
			} else if (!matchRegular(nameString, "^([\u4e00-\u9fa5]{2,5})|([a-zA-Z]{3,10})$")) {
				ToastUtil.show(this, R.string.name_type_tip, Toast.LENGTH_SHORT);
			} else {
				// 检查密码
				if (TextUtils.isEmpty(pwdString)) {
					ToastUtil.show(this, R.string.input_user_pwd, Toast.LENGTH_SHORT);
				} else if (!matchRegular(pwdString, ConstantUtil.PASSWORD_REG)) {
					ToastUtil.show(this, R.string.pwd_type_tip, Toast.LENGTH_SHORT);
				} else if (matchRegularCN(pwdString, "[\u4e00-\u9fa5]")) {
					ToastUtil.show(this, R.string.pwd_cn_tip, Toast.LENGTH_SHORT);
				} else {
					// 检查验证码
					if (checkCode) {
						if (TextUtils.isEmpty(codeString)) {
							ToastUtil.show(this, R.string.check_null_tip, Toast.LENGTH_SHORT);
						} else {
							if (checkBox.isChecked()) {
								flag = true;
							} else {
								ToastUtil.show(this, R.string.read_agreement, Toast.LENGTH_SHORT);
							}
						}
					} else {
						if (checkBox.isChecked()) {
							flag = true;
						} else {
							ToastUtil.show(this, R.string.read_agreement, Toast.LENGTH_SHORT);
						}
					}
				}
			}
		}
		return flag;
	}

	/**
	 * 
	 * @param value
	 *            要判断的str
	 * @param match
	 *            正则表达式
	 * @return
	 */
	public boolean matchRegular(String value, String match) {
		boolean flag = false;
		try {
			Pattern p = Pattern.compile(match);
			Matcher m = p.matcher(value);
			flag = m.matches();
		} catch (Exception e) {
		}
		return flag;
	}

	/**
	 * 判断是否含有汉字
	 * 
	 * @param value
	 * @param match
	 * @return
	 */
	public boolean matchRegularCN(String value, String match) {
		boolean flag = false;
		try {
			Pattern p = Pattern.compile(match);
			Matcher m = p.matcher(value);
			flag = m.find();
		} catch (Exception e) {
		}
		return flag;
	}

	/**
	 * NewApi is suppressed for View.setBackground, which needs API level 16; the phone branch uses
	 * setBackgroundResource instead.
	 */
	@SuppressLint("NewApi")
	public void showEmailRegister() {

		/**
		 * 初始化注册界面：清空数据
		 */
		edtMobile.setText("");
		edtName.setText("");
		edtPwd.setText("");
		edtCheck.setText("");

		if (isEmail) {
			
			tvSwitchEmail.setBackgroundResource(R.drawable.register_right_tap);
			tvSwitchEmail.setTextColor(getResources().getColor(R.color.text_color));

			tvSwitchPhone.setBackgroundResource(R.drawable.register_left_no_tap);
			tvSwitchPhone.setTextColor(getResources().getColor(R.color.white));

			edtMobile.setHint(getString(R.string.input_email));
			edtMobile.setBackground(getResources().getDrawable(R.drawable.register_input_email));
			edtMobile.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_WEB_EMAIL_ADDRESS);

			edtCheck.setHint(getString(R.string.input_email_check_code));
			butCheck.setText(getString(R.string.send_email));
			// Re-enabled here because both tab clicks stop any running countdown before they call
			// this.
			butCheck.setEnabled(true);
		} else {
			tvSwitchPhone.setBackgroundResource(R.drawable.register_left_tap);
			tvSwitchPhone.setTextColor(getResources().getColor(R.color.text_color));

			tvSwitchEmail.setBackgroundResource(R.drawable.register_right_no_tap);
			tvSwitchEmail.setTextColor(getResources().getColor(R.color.white));

			edtMobile.setHint(getString(R.string.input_mobile_number));
			edtMobile.setBackgroundResource(R.drawable.register_input_phone);
			edtMobile.setInputType(InputType.TYPE_CLASS_NUMBER);

			edtCheck.setHint(getString(R.string.input_check_code));
			butCheck.setText(getString(R.string.send_code));
			butCheck.setEnabled(true);
		}
	}

	/**
	 * 选择图片：头像
	 */
	public void choosePicture() {
		// The dialog gets tempFile so that a camera capture lands in the file the
		// TAKE_PHOTO_WITH_DATA branch later crops; both sources come back through
		// onActivityResult.
		DialogUtil.createDialog(this, mInflater, tempFile, true);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		switch (requestCode) {
		case ConstantUtil.RESULT_LOAD_IMAGE:// 直接从相册获取
			switch (resultCode) {
			case RESULT_OK:
				if (data != null) {
					// Gallery picks return the image Uri in data; a size of 100 requests a 100 by
					// 100 crop.
					startPhotoZoom(data.getData(), 100);
				}
				break;
			}
			break;
		case ConstantUtil.TAKE_PHOTO_WITH_DATA:// 调用相机拍照
			switch (resultCode) {
			case RESULT_OK:
				// The camera result carries no Uri here, so the crop reads the file that was
				// handed to the chooser dialog.
				startPhotoZoom(Uri.fromFile(tempFile), 100);
				break;
			}
			break;
		case PHOTO_REQUEST_CUT:// 调用剪切
			if (data != null) {
				// The crop returns the bitmap inline under "data" because startPhotoZoom asked for
				// return-data.
				Bundle bundle = data.getExtras();
				if (bundle != null) {
					Bitmap photo = bundle.getParcelable("data");
					// The bitmap is rounded, written to a file, and that file's path is uploaded;
					// pictureName is set only when the upload succeeds.
					Bitmap roundBitmap = CompressImageUtil.toRoundBitmap(photo);
					File file = CompressImageUtil.putHeadPicture(roundBitmap,
							RegisterActivity.this);
					String picturePath = file.getPath();
					upload(picturePath);
				}
			}
			break;
		}
	}

	/**
	 * 裁剪图片方法实现
	 * 
	 * @param uri
	 */
	private void startPhotoZoom(Uri uri, int size) {
		Intent intent = new Intent("com.android.camera.action.CROP");
		intent.setDataAndType(uri, "image/*");
		// 设置裁剪
		intent.putExtra("crop", "true");
		// aspectX aspectY 是宽高的比例
		intent.putExtra("aspectX", 1);
		intent.putExtra("aspectY", 1);
		// outputX outputY 是裁剪图片宽高
		intent.putExtra("scale", true);
		intent.putExtra("outputX", size);
		intent.putExtra("outputY", size);
		// Makes the crop return the bitmap in the result extras rather than write it to a Uri.
		intent.putExtra("return-data", true);
		startActivityForResult(intent, PHOTO_REQUEST_CUT);
	}

	@Override
	public void onDestroy() {
		LogUtil.i("dbz", "ondestory");
		super.onDestroy();
		// Pending requests tagged with this activity are cancelled, so their listeners do not run
		// after the screen is gone. Until then a registration or code request sent before the app
		// went to the background still closes its dialog or re-enables its button.
		NetService.getInstance().cancleRequest(this);
		// A live timer means a code was sent, so besides stopping the ticks the server is asked to
		// clear that code's session for the number still in the field.
		if (timer != null) {
			timer.cancel();
			timer = null;
			cancelSMSCode();
		}
	}

	@Override
	protected void onPause() {
		LogUtil.i("dbz", "pause");
		super.onPause();
	}

	@Override
	protected void onStart() {
		super.onStart();
	}

	/**
	 * Sets 120 seconds, disables the button and ticks every 1000 ms from no delay, so the handler
	 * sees 120, 119 and so on down to 0 over about two minutes.
	 */
	public void sendCodeStyle() {
		time = 120;
		butCheck.setEnabled(false);
		timer = new Timer();
		timer.schedule(new TimerTask() {
			@Override
			public void run() {
				// The value is posted before the decrement, so the first tick shows 120 and the
				// 121st tick posts 0, which ends the countdown.
				handler.sendEmptyMessage(time--);
			}
		}, 0, 1000);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.iv_back:
			finish();
			break;
		// The timer is stopped and the session cleared before showEmailRegister runs, because that
		// call empties edtMobile and the clear request reads the number from it.
		case R.id.register_switch_a:
			isEmail = false;
			if (timer != null) {
				timer.cancel();
				timer = null;
				cancelSMSCode();
			}
			showEmailRegister();
			break;
		case R.id.register_switch_b:
			isEmail = true;
			if (timer != null) {
				timer.cancel();
				timer = null;
				cancelSMSCode();
			}
			showEmailRegister();
			break;
		case R.id.picture:
			choosePicture();
			break;
		// Validates with checkCode false, so the user needs every field except the code; only a
		// passing form sends a request.
		case R.id.send_code:
			if (isEmail) {
				if (matchEmail(false)) 
				{
					// The duration is passed as 5000 rather than a Toast constant; what it means
					// depends on ToastUtil.
					ToastUtil.show(this, R.string.send_code_tip, 5000);
					sendEmailCode();
				}
			} else {
				if (matchPhone(false)) {
					sendSMSCode();
				}
			}
			break;
		case R.id.register:
			register();
			break;
		default:
			break;
		}
	}

	@SuppressLint("HandlerLeak")
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			// Zero ends the countdown: it restores the mode's button label, clears the server
			// session, and stops and drops the timer.
			if (msg.what == 0) {
				butCheck.setEnabled(true);
				if (isEmail) {
					butCheck.setText(getString(R.string.send_email));
				} else {
					butCheck.setText(getString(R.string.send_code));
				}
				cancelSMSCode();
				/**
				 * 倒计时结束，停止计时器
				 */
				timer.cancel();
				timer = null;
			} else {
				// Shows the seconds left followed by a suffix string, for example 87 and the
				// send_code_times text.
				butCheck.setText(msg.what + getString(R.string.send_code_times));
			}
		};
	};

	/**
	 * 短信服务器给手机发送验证码
	 */
	public void sendSMSCode() {
		LogUtil.i("dbz", "sendSMSCode");
		Map<String, String> params = new HashMap<String, String>();
		params.put("method", "sendTelephone");
		params.put("number", edtMobile.getText().toString().trim());
		butCheck.setEnabled(false);
		LogUtil.i("dbz", "**method : sendTelephone");
		LogUtil.i("dbz", "**number : " + edtMobile.getText().toString().trim());
		NetService.getInstance().request(RegisterActivity.this, "ServiceHandler/TelephoneNoteCheck.ashx", params,
				new Response.Listener<JSONObject>() {
					@Override
					public void onResponse(JSONObject response) {
						butCheck.setEnabled(true);
						try {
							LogUtil.i("dbz", "返回值" + response.toString());
							String status = response.getString("result");
							LogUtil.i("dbz", "短信返回状态" + status);
							if ("0".equals(status)) {
								sendCodeStyle();
							} else if ("1".equals(status)) {
								ToastUtil.show(RegisterActivity.this, R.string.check_error_1);
							} else if ("2".equals(status)) {
								ToastUtil.show(RegisterActivity.this, R.string.check_error_1);
							} else if ("3".equals(status)) {
								ToastUtil.show(RegisterActivity.this, R.string.check_error_3);
							} else if ("4".equals(status)) {
								ToastUtil.show(RegisterActivity.this, R.string.check_error_4);
							} else if ("5".equals(status)) {
								ToastUtil.show(RegisterActivity.this, R.string.send_code_fail);
							}
						} catch (JSONException e) {
							e.printStackTrace();
						}
					}
				}, new Response.ErrorListener() {
					@Override
					public void onErrorResponse(VolleyError error) {
						butCheck.setEnabled(true);
						LogUtil.i("dbz", "NormalPostRequest getMessage =" + error.getMessage());
					}
				});
	}

	/**
	 * 邮箱服务器给邮箱发送验证码
	 */
	public void sendEmailCode() {
		LogUtil.i("dbz", "sendEmailCode");
		Map<String, String> params = new HashMap<String, String>();
		params.put("method", "sendemail");
		params.put("mailcode", edtMobile.getText().toString().trim());
		butCheck.setEnabled(false);
		LogUtil.i("dbz", "**method : sendemail");
		LogUtil.i("dbz", "**mailcode : " + edtMobile.getText().toString().trim());
		NetService.getInstance().request(RegisterActivity.this, "ServiceHandler/TelephoneNoteCheck.ashx", params,
				new Response.Listener<JSONObject>() {
					@Override
					public void onResponse(JSONObject response) {
						butCheck.setEnabled(true);
						try {
							LogUtil.i("dbz", "返回值" + response.toString());
							String status = response.getString("result");
							LogUtil.i("dbz", "邮箱返回状态" + status);
							if ("0".equals(status)) {
								sendCodeStyle();
							} else if ("1".equals(status)) {
								ToastUtil.show(RegisterActivity.this, R.string.check_error_1);
							} else if ("2".equals(status)) {
								ToastUtil.show(RegisterActivity.this, R.string.check_error_1);
							} else if ("5".equals(status)) {
								ToastUtil.show(RegisterActivity.this, R.string.check_email_error);
							} else if ("3".equals(status)) {
								ToastUtil.show(RegisterActivity.this, R.string.check_email_error_3);
							} else if ("4".equals(status)) {
								ToastUtil.show(RegisterActivity.this, R.string.check_email_error_4);
							}
						} catch (JSONException e) {
							e.printStackTrace();
						}
					}
				}, new Response.ErrorListener() {
					@Override
					public void onErrorResponse(VolleyError error) {
						butCheck.setEnabled(true);
						LogUtil.i("dbz", "NormalPostRequest getMessage =" + error.getMessage());
					}
				});
	}

	/**
	 * 清空session_id
	 */
	public void cancelSMSCode() {
		Map<String, String> params = new HashMap<String, String>();
		params.put("method", "clearsession");
		params.put("phone", edtMobile.getText().toString().trim());
		LogUtil.i("dbz", "**method : clearsession");
		LogUtil.i("dbz", "**phone : " + edtMobile.getText().toString().trim());
		NetService.getInstance().request(RegisterActivity.this, "ServiceHandler/TelephoneNoteCheck.ashx", params,
				new Response.Listener<JSONObject>() {
					@Override
					public void onResponse(JSONObject response) {
						LogUtil.i("dbz", "clear session success!");
						LogUtil.i("dbz", "返回值" + response.toString());
						try {
							String status = response.getString("result");
							LogUtil.i("dbz", "返回状态" + status);
						} catch (JSONException e) {
							e.printStackTrace();
						}
					}
				}, new Response.ErrorListener() {
					@Override
					public void onErrorResponse(VolleyError error) {
						LogUtil.i("dbz", "NormalPostRequest getMessage =" + error.getMessage());
						LogUtil.i("dbz", "clear session fail!");
					}
				});
	}

	/**
	 * Attached to the tail of the agreement text in initView; a tap opens AgreementActivity on top
	 * of this screen.
	 */
	class TextClickableSpan extends ClickableSpan{

		@Override
		public void onClick(View widget) {
			Intent intent = new Intent();
			intent.setClass(RegisterActivity.this, AgreementActivity.class);
			startActivity(intent);
		}
	}
	
	/**
	 * Called after the crop. A failure shows a toast and leaves pictureName unchanged. Exceptions thrown
	 * while starting the upload are caught and only printed.
	 */
	private void upload(final String path) {
		try {
			FileUploadService.getInstance().uploadFile(RegisterActivity.this, path, new AsyncHttpResponseHandler() {
				@Override
				public void onFailure(int statusCode, Header[] headers, byte[] responseBody,
						Throwable error) {
					ToastUtil.show(RegisterActivity.this, R.string.upload_image_fail, Toast.LENGTH_SHORT);
				}

				@Override
				public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
					// Decodes the body with the platform default charset before it is parsed as
					// JSON.
					String responseString = new String(responseBody);
					try {
						JSONObject obj = new JSONObject(responseString);
						// If the body is not JSON with "fileName", pictureName keeps its previous value.
						// The local preview below still loads.
						pictureName = obj.getString("fileName");
					} catch (JSONException e) {
						e.printStackTrace();
					}
					ImageUtil.loadLocalImage(path, ivPicture);
				}
			});
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
