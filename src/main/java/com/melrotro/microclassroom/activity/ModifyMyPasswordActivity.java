/*
 * Lets the signed-in user change their password. The form is checked field by field, then both
 * passwords are hashed with Mademd5 and sent to the user service. On success the new hash is
 * stored on the current User, handed to the application and written to shared preferences. The
 * User is read once in initData and used both to build the request and after success. A pending
 * request is cancelled in onStop, so leaving the screen early drops the result.
 */
package com.melrotro.microclassroom.activity;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.TextUtils;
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
import com.melrotro.microclassroom.service.NetService;
import com.melrotro.microclassroom.util.ConstantUtil;
import com.melrotro.microclassroom.util.LogUtil;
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
 * 类描述：修改登录密码
 */
public class ModifyMyPasswordActivity extends BaseActivity implements View.OnClickListener{
	
	private User user ;
	private EditText edtBefore,edtNew,edtConfirm ;
	private TextView tvLink ;
	private Button butSave ;
	private String newPwd,oldPwd ;
	private ImageView ivBack;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.activity_modify_my_password);
		
		initView();
		initData();
		
	}
	
	@Override
	public void initView() {
		edtBefore = (EditText) findViewById(R.id.modify_my_password_before);
		edtNew = (EditText) findViewById(R.id.modify_my_password_new);
		edtConfirm = (EditText) findViewById(R.id.modify_my_password_confirm);
		tvLink = (TextView) findViewById(R.id.modify_my_password_link);
		butSave = (Button) findViewById(R.id.modify_my_password_save);
		ivBack = (ImageView) findViewById(R.id.iv_back);
		
		ivBack.setOnClickListener(this);
		tvLink.setOnClickListener(this);
		butSave.setOnClickListener(this);
	}

	@Override
	public void initData() {
		user = ((MyApplication)getApplication()).getCurrentUser();
	}

	@Override
	public void onClick(View v) {
		// Created on every click but used only by the link that opens ResetPasswordActivity.
		Intent intent = new Intent();
		
		switch (v.getId()) {
		case R.id.iv_back:
			finish();
			break;
		case R.id.modify_my_password_save:
			save();
			break;
		case R.id.modify_my_password_link:
			intent.setClass(ModifyMyPasswordActivity.this, ResetPasswordActivity.class);
			startActivity(intent);
			break;
		}
	}

	private void save() {
		// Checks run in order and stop at the first failure, each with its own toast: old password
		// empty, old password not matching PASSWORD_REG, new password empty, new password not
		// matching it, new password holding a CJK ideograph, then new and confirm differing.
		if(TextUtils.isEmpty(edtBefore.getText().toString())){
			ToastUtil.show(this, R.string.before_password_null, Toast.LENGTH_LONG);
		}else if (!matchRegular(edtBefore.getText().toString(), ConstantUtil.PASSWORD_REG)) {
			ToastUtil.show(this, R.string.pwd_type_tip, Toast.LENGTH_LONG);
        }else if(TextUtils.isEmpty(edtNew.getText().toString())){
			ToastUtil.show(this, R.string.new_password_null, Toast.LENGTH_LONG);
		}else if (!matchRegular(edtNew.getText().toString(), ConstantUtil.PASSWORD_REG)) {
			ToastUtil.show(this, R.string.pwd_type_tip, Toast.LENGTH_LONG);
        }else if (matchRegularCN(edtNew.getText().toString(), "[\u4e00-\u9fa5]")) {
        	ToastUtil.show(this, R.string.pwd_cn_tip, Toast.LENGTH_SHORT);
		}else if(!edtNew.getText().toString().equals(edtConfirm.getText().toString())){
			ToastUtil.show(this, R.string.two_password, Toast.LENGTH_LONG);
		}else {
			Mademd5 mad = new Mademd5();
			// Only hashes are sent; newPwd is kept in a field so the response handler can store
			// the same hash on the user.
			newPwd = mad.toMd5(edtNew.getText().toString());
			oldPwd = mad.toMd5(edtBefore.getText().toString()) ;
			Map<String,String> params = new HashMap<String,String>();
			params.put("method", "modifyMyPwd");
			params.put("id", user.getUserId());
			params.put("oldPwd", oldPwd);
			params.put("newPwd", newPwd);
			getNetService(params);
		}
	}
	
	public void getNetService(Map<String,String> params){
		NetService.getInstance().request(this, "ServiceHandler/UserHandler.ashx", params, new Response.Listener<JSONObject>() {
			@Override
			public void onResponse(JSONObject response) {						
				try {
					LogUtil.i("dbz",response.toString());
					// Any result other than "success" is reported as a wrong old password; a
					// response without a result field throws and shows the generic failure toast.
					if("success".equals(response.getString("result"))){
						ToastUtil.show(ModifyMyPasswordActivity.this, R.string.modify_success, Toast.LENGTH_SHORT);
						// The user is updated in memory, in the application and on disk before the
						// screen closes.
						user.setUserPwd(newPwd);
						application.setUser(user);
						saveUser(user);
						ModifyMyPasswordActivity.this.finish();
					}else{
						ToastUtil.show(ModifyMyPasswordActivity.this, R.string.oldpwd_error, Toast.LENGTH_SHORT);
					}
				} catch (JSONException e) {
					ToastUtil.show(ModifyMyPasswordActivity.this, R.string.modify_fail, Toast.LENGTH_SHORT);
					e.printStackTrace();
				}
			}
		}, new Response.ErrorListener() {
			@Override
			public void onErrorResponse(VolleyError error) {
				// Network or server errors leave the user unchanged and keep the screen open for
				// another try.
				ToastUtil.show(ModifyMyPasswordActivity.this, R.string.modify_fail, Toast.LENGTH_SHORT);
				Log.e("dbz", "NormalPostRequest1 getMessage ="+ error.getMessage());
			}
		});
	}
	
	@Override
	public void onStop() {
		super.onStop();
		NetService.getInstance().cancleRequest(this);
	}
	
	/**
     * 描述：验证字符串是否满足指定正则表达式.
     *
     * @param target 待检测的输入字符串
     * @param pattern 正则表达式
     * @return 验证成功返回true，验证失败返回false
     */
    public boolean matchRegular(String target, String pattern)
    {
        // Any exception, such as an invalid pattern or a null target, leaves the result false, so
        // the field counts as not matching.
        boolean result = false;
        try
        {
            Pattern regex = Pattern.compile(pattern);         // 正则表达式
            Matcher matcher = regex.matcher(target);
            result = matcher.matches();                                // 是否精确匹配
        }
        catch (Exception e)
        {
        }
        return result;
    }
    
    public boolean matchRegularCN(String target, String pattern)
    {
        // Exceptions also yield false here, which in save means the character check passes.
        boolean result = false;
        try
        {
            Pattern regex = Pattern.compile(pattern);         // 正则表达式
            Matcher matcher = regex.matcher(target);
            result = matcher.find();                                // 是否包含匹配
        }
        catch (Exception e)
        {
        }
        return result;
    }
    
    public void saveUser(User user){
		// The User is written with Java serialization, Base64-encoded and stored under userInfo in
		// the private base64_user preferences; if User is not Serializable, writeObject throws an
		// IOException and nothing is saved.
		SharedPreferences mySharedP = getSharedPreferences("base64_user",MODE_PRIVATE); 
		try {
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			ObjectOutputStream oos = new ObjectOutputStream(baos);
			oos.writeObject(user);
			SharedPreferences.Editor editor = mySharedP.edit();
			String userBase64 = new String(Base64.encode(baos.toByteArray(), Base64.DEFAULT));
			editor.putString("userInfo", userBase64);
			editor.commit();	
			oos.close();
		} catch (IOException e) {
			e.printStackTrace();
		}		  
	}
}
