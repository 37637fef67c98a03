/*
 * Lets the signed-in user change one profile field, chosen by the "type" intent extra. Name,
 * nickname and school go straight to the user handler, while phone and email first need a
 * verification code sent to the typed address. initData shapes the screen for the type, and
 * onClick routes to save or to the code senders. A successful server reply updates the shared User
 * from MyApplication, stores it with saveUser, and returns result code 8 with the new value before
 * finishing. The code button, timer and time counter are shared state: a successful send starts a
 * 120-second countdown, and when it ends the server code session is cleared.
 */
package com.melrotro.microclassroom.activity;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.InputType;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.Response;
import com.android.volley.Response.Listener;
import com.android.volley.VolleyError;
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
import java.util.Timer;
import java.util.TimerTask;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONException;
import org.json.JSONObject;

public class ModifyUserinfoActivity extends BaseActivity implements View.OnClickListener {
    
    private ImageView ivBack;
    private EditText edtInput;
    private TextView butSave;
    private TextView mTitle;
    private Button mSendCode;
    private EditText mCode;
    private RelativeLayout mLayout;
    private User user;
    /**
     * Set once in initData from the intent and read by every branch below. Values other than the
     * five handled ones fall through to the generic modifyUserInfo request in save.
     */
    private String type;
    /**
     * Result code passed to setResult on each successful save or bind. A plain back press finishes
     * without it, so the caller gets RESULT_CANCELED instead.
     */
    private static final int INFO_RESULT_VALUE = 8;

    private Timer timer;
    /**
     * Seconds left in the code countdown. The timer thread reads and decrements it, and it reaches
     * handler as msg.what, where 0 ends the countdown.
     */
    private int time = 0;
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_modify_userinfo);
        initView();
        initData();
    }
    
    @Override
    public void initView() {
        ivBack = (ImageView)findViewById(R.id.iv_back);
        edtInput = (EditText)findViewById(R.id.modify_user_info_input);
        butSave = (TextView)findViewById(R.id.modify_user_info_ok);
        mTitle = (TextView)findViewById(R.id.modify_user_info_title);
        mSendCode = (Button)findViewById(R.id.modify_info_send_code);
        mCode = (EditText)findViewById(R.id.modify_info_check_code);
        mLayout = (RelativeLayout)findViewById(R.id.modify_info_layout);
        
        // Prefills the field with the value passed by the caller. For the school type, initData
        // overwrites it with the separate school extra.
        edtInput.setText(getIntent().getStringExtra("name"));
        ivBack.setOnClickListener(this);
        butSave.setOnClickListener(this);
        mSendCode.setOnClickListener(this);
    }

    @Override
    public void initData() {
        type = getIntent().getStringExtra("type");
        LogUtil.i("dbz",type);
        user = ((MyApplication)getApplication()).getCurrentUser();
        if("name".equals(type)) {
            mTitle.setText(getString(R.string.modify_name));
            // The code row is hidden for plain text fields, so the send-code button cannot be
            // reached for these types.
            mLayout.setVisibility(View.GONE);
            edtInput.setBackgroundResource(R.drawable.forget_pwd_input_checkcode);
        }else if("nickname".equals(type)) {
            mTitle.setText(getString(R.string.modify_nickname));
            mLayout.setVisibility(View.GONE);
            edtInput.setBackgroundResource(R.drawable.forget_pwd_input_checkcode);
        }else if("school".equals(type)) {
            mTitle.setText(getString(R.string.modify_school));
            mLayout.setVisibility(View.GONE);
            edtInput.setBackgroundResource(R.drawable.forget_pwd_input_checkcode);
            edtInput.setText(getIntent().getStringExtra("school"));
        }else if("phone".equals(type)) {
            mTitle.setText(getString(R.string.bind_phone));
            edtInput.setBackgroundResource(R.drawable.register_input_phone);
            edtInput.setHint(getString(R.string.input_mobile_number));
            // The numeric input type only shapes the keyboard; save and matchPhone still check the
            // text against PHONE_REG.
            edtInput.setInputType(InputType.TYPE_CLASS_NUMBER);
            mCode.setHint(getString(R.string.input_check_code));
            mSendCode.setText(getString(R.string.send_code));
            mSendCode.setEnabled(true);
            mLayout.setVisibility(View.VISIBLE);
            
        }else if("email".equals(type)) {
            mTitle.setText(getString(R.string.bind_email));
            edtInput.setBackgroundResource(R.drawable.register_input_email);
            edtInput.setHint(getString(R.string.input_email));
            edtInput.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_WEB_EMAIL_ADDRESS);
            mCode.setHint(getString(R.string.input_email_check_code));
            mSendCode.setText(getString(R.string.send_email));
            mSendCode.setEnabled(true);
            mLayout.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
        case R.id.iv_back:
            finish();
            break;
            
        case R.id.modify_user_info_ok:
            save();
            break;
            
        // The send button acts only for phone and email; for any other type the click is ignored.
        case R.id.modify_info_send_code:
            if("phone".equals(type)) {
                if(matchPhone()) {
                    sendSMSCode();
                }
            }else if("email".equals(type)){
                if(matchEmail()) {
                    sendEmailCode();
                }
            }
            break;
        }
    }

    private void save() {
        
        // Validation uses the trimmed value, but the code field is checked untrimmed, so a code
        // made of spaces passes the emptiness check.
        String input = edtInput.getText().toString().trim();
        
        if(TextUtils.isEmpty(input)) {
            ToastUtil.show(this, R.string.input_inform_comment_null_tip, Toast.LENGTH_LONG);
        }else {
            if("phone".equals(type)) {
                if(!matchRegular(input, ConstantUtil.PHONE_REG)) {
                    ToastUtil.show(this, R.string.phone_type_tip, Toast.LENGTH_LONG);
                }else {
                    Map<String, String> params = new HashMap<String, String>();
                    if(TextUtils.isEmpty(mCode.getText().toString())) {
                        ToastUtil.show(this, R.string.check_null_tip, Toast.LENGTH_SHORT);
                    }else {
                        params.put("method", "BindTelorEmail");
                        params.put("type", "telephone");
                        params.put("psdcode", mCode.getText().toString());
                        params.put("phone", edtInput.getText().toString().trim());
                        params.put("userId", user.getUserId());
                        // Disabled while the bind request is pending. Both bindAccount callbacks
                        // re-enable it, so no code send can start while the bind is in flight.
                        mSendCode.setEnabled(false);
                        
                        LogUtil.i("dbz", "**method : " + "BindTelorEmail");
                        LogUtil.i("dbz", "**phone : " + edtInput.getText().toString().trim());
                        LogUtil.i("dbz", "**type : " + "telephone");
                        LogUtil.i("dbz", "**psdcode : ***");
                        LogUtil.i("dbz", "**userId : " + user.getUserId());
                        
                        bindAccount(params);
                    }
                }
            }else if("email".equals(type)) {
                if(!matchRegular(input, ConstantUtil.EMAIL_REG)) {
                    ToastUtil.show(this, R.string.email_type_tip, Toast.LENGTH_LONG);
                }else {
                    Map<String, String> params = new HashMap<String, String>();
                    if(TextUtils.isEmpty(mCode.getText().toString())) {
                        ToastUtil.show(this, R.string.check_null_tip, Toast.LENGTH_SHORT);
                    }else {
                        params.put("method", "BindTelorEmail");
                        params.put("type", "email");
                        params.put("psdcode", mCode.getText().toString());
                        // Both bind branches send the typed address under the phone key and differ
                        // only in the type value.
                        params.put("phone", edtInput.getText().toString().trim());
                        params.put("userId", user.getUserId());
                        mSendCode.setEnabled(false);
                        
                        LogUtil.i("dbz", "**method : " + "BindTelorEmail");
                        LogUtil.i("dbz", "**phone : " + edtInput.getText().toString().trim());
                        LogUtil.i("dbz", "**type : " + "telephone");
                        LogUtil.i("dbz", "**psdcode : ***");
                        LogUtil.i("dbz", "**userId : " + user.getUserId());
                        
                        bindAccount(params);
                    }
                }
            }else if("name".equals(type)){
                // Accepts either 2 to 5 characters from the CJK ideograph range or 3 to 10 Latin
                // letters; matches() needs the whole input to fit. For example, "Alice" passes,
                // while "Al" (too short) and "Alice1" (digit) fail.
                if(!matchRegular(input, "^([\u4e00-\u9fa5]{2,5})|([a-zA-Z]{3,10})$")) {
                    ToastUtil.show(this, R.string.name_type_tip, Toast.LENGTH_LONG);
                }else {
                    Map<String, String> params = new HashMap<String, String>();
                    params.put("method", "modifyUserInfo");
                    params.put("field", type);
                    params.put("value", input);
                    params.put("id", user.getUserId());
                    getNetService(params);
                }
            }else {
                // Covers nickname, school and any other type, with no format check beyond being
                // non-empty.
                Map<String, String> params = new HashMap<String, String>();
                params.put("method", "modifyUserInfo");
                params.put("field", type);
                params.put("value", input);
                params.put("id", user.getUserId());
                getNetService(params);
            }
        }
    }
    
    @SuppressLint("HandlerLeak")
    private Handler handler = new Handler() {
        
        @Override
        public void handleMessage(Message msg) {
            // Example: the countdown shows 120, 119 … 1 followed by the suffix text, and the
            // message carrying 0 restores the label, clears the server session and stops the
            // timer.
            if(msg.what == 0) {
                mSendCode.setEnabled(true);
                if("email".equals(type)) {
                    mSendCode.setText(getString(R.string.send_email));
                }else {
                    mSendCode.setText(getString(R.string.send_code));
                }
                cancelSMSCode();
                // Nulling the field tells onDestroy that the countdown has already ended, so it
                // does not send a second clear-session request.
                timer.cancel();
                timer = null;
            }else {
                mSendCode.setText(msg.what + getString(R.string.send_code_times));
            }
        }
    };
    
    public void sendCodeStyle(){
        time = 120;
        //发送验证码后改变显示状态
        mSendCode.setEnabled(false);
        // A countdown still running (the button came back through a failed bind) is stopped, so
        // only one timer counts down the shared time.
        if(timer != null) {
            timer.cancel();
        }
        timer = new Timer();
        // Fires immediately and then every 1000 ms. Because time-- posts the current value before
        // decrementing, the messages run 120, 119, … 0, which is 121 messages over about 120
        // seconds.
        timer.schedule(new TimerTask() {
            
            @Override
            public void run() {
                handler.sendEmptyMessage(time--);
            }
        }, 0, 1000);
    }
    
    //邮箱地址规范
    public boolean matchEmail() {
        
        // Shows a toast for the first check that fails and returns false. Only a true result lets
        // onClick request a code.
        boolean flag = false;
        String account = edtInput.getText().toString().trim();
        if(TextUtils.isEmpty(account)) {
            ToastUtil.show(this, R.string.input_email, Toast.LENGTH_SHORT);
        }else if(!matchRegular(account, ConstantUtil.EMAIL_REG)){
            ToastUtil.show(this, R.string.email_type_tip, Toast.LENGTH_SHORT);
        }else {
            flag = true;
        }
        return flag;
    }
    
    
    public boolean matchPhone() {
        
        // Same checks as matchEmail, but against PHONE_REG and with the phone-specific toasts.
        boolean flag = false;
        String account = edtInput.getText().toString().trim();
        if(TextUtils.isEmpty(account)) {
            ToastUtil.show(this, R.string.input_mobile_number, Toast.LENGTH_SHORT);
        }else if(!matchRegular(account, ConstantUtil.PHONE_REG)){
            ToastUtil.show(this, R.string.phone_type_tip, Toast.LENGTH_SHORT);
        }else {
            flag = true;
        }
        return flag;
    }
    
    /**
     * 用户信息提交修改
     * 
     * */
    public void getNetService(Map<String, String> params) {
        // Posts the change to UserHandler.ashx. Only a "success" result updates local state and
        // closes the screen. Other known results show a matching toast and leave the screen open,
        // so the user can edit and retry.
        NetService.getInstance().request(this, "ServiceHandler/UserHandler.ashx",
                params, new Listener<JSONObject>() {

                    @Override
                    public void onResponse(JSONObject response) {
                        try {
                            if ("success".equals(response.getString("result"))) {
                                ToastUtil.show(ModifyUserinfoActivity.this,R.string.modify_success,Toast.LENGTH_SHORT);
                                // Only these three types have a local setter here. Any other type
                                // still saves and returns its value, but leaves the User object
                                // unchanged.
                                if ("nickname".equals(type)) {
                                    user.setNickName(edtInput.getText().toString().trim());
                                } else if ("name".equals(type)) {
                                    user.setUserName(edtInput.getText().toString().trim());
                                } else if ("school".equals(type)) {
                                    user.setSchool(edtInput.getText().toString().trim());
                                }
                                // Replaces the user cached in MyApplication, then writes the same
                                // object to the base64_user preferences through saveUser.
                                application.setUser(user);
                                saveUser(user);
                                Intent intent = new Intent();
                                intent.putExtra("value", edtInput.getText()
                                        .toString().trim());
                                setResult(INFO_RESULT_VALUE, intent);
                                finish();
                            }else if("fail".equals(response.getString("result"))) {
                                ToastUtil.show(ModifyUserinfoActivity.this, R.string.modify_fail, Toast.LENGTH_SHORT);
                            }else if("nickNameIsExist".equals(response.getString("result"))) {
                                ToastUtil.show(ModifyUserinfoActivity.this, R.string.nickname_is_exist, Toast.LENGTH_SHORT);
                            }else if("emailIsExist".equals(response.getString("result"))) {
                                ToastUtil.show(ModifyUserinfoActivity.this, R.string.email_is_exist, Toast.LENGTH_SHORT);
                            }else if("phoneIsExist".equals(response.getString("result"))) {
                                // A result string not listed here shows nothing and leaves the
                                // screen open.
                                ToastUtil.show(ModifyUserinfoActivity.this, R.string.phone_is_exist, Toast.LENGTH_SHORT);
                            }
                        } catch (JSONException e) {
                            // A response without a result key throws JSONException and is reported
                            // the same way as a fail result.
                            ToastUtil.show(ModifyUserinfoActivity.this, R.string.modify_fail, Toast.LENGTH_SHORT);
                            e.printStackTrace();
                        }
                    }
                }, new Response.ErrorListener() {

                    @Override
                    public void onErrorResponse(VolleyError error) {
                        ToastUtil.show(ModifyUserinfoActivity.this, R.string.modify_fail, Toast.LENGTH_SHORT);
                        Log.e("dbz", "NormalPostRequest1 getMessage ="
                                + error.getMessage());
                    }
                });
    }
    
    /**
     * 验证输入
     * 
     * */
    public boolean matchRegular(String value,String regular) {
        // Compiles the pattern on every call. Any exception, such as a bad pattern or a null
        // value, is turned into false rather than thrown.
        try {
            Pattern pattern = Pattern.compile(regular);
            Matcher matcher = pattern.matcher(value);
            return matcher.matches();
        } catch (Exception ex) {
            return false;
        }
    }
    
    /**
     * SharedPreferences 保存user对象的方法
     * 
     * */
    public void saveUser(User user) {
        /*用Base64，字符封装成字节数组，再转成String，保存在SharedPerferences中*/
        SharedPreferences mySharedP = getSharedPreferences("base64_user", MODE_PRIVATE);
        // User must be Serializable. Otherwise writeObject throws NotSerializableException, which
        // is an IOException, so it is caught here and nothing is stored.
        try {
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            ObjectOutputStream oos = new ObjectOutputStream(baos);
            oos.writeObject(user);
            
            Editor editor = mySharedP.edit();
            String userBase64 = new String(Base64.encode(baos.toByteArray(), Base64.DEFAULT));
            editor.putString("userInfo", userBase64);
            // commit writes synchronously on the calling thread, here the main thread inside a
            // response callback.
            editor.commit();
            oos.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }
    
    /**
     * 清除验证码会话
     * 
     * */
    public void cancelSMSCode() {
        // Asks TelephoneNoteCheck.ashx to drop the code session for whatever number is currently
        // in the field, so editing the field during the countdown changes which number gets
        // cleared. The reply is only logged.
        Map<String, String> params = new HashMap<String, String>();
        params.put("method", "clearsession");
        params.put("phone", edtInput.getText().toString().trim());
        
        LogUtil.i("dbz", "**method : " + "clearsession");
        LogUtil.i("dbz", "**phone : " + edtInput.getText().toString().trim());
        
        NetService.getInstance().request(this, "ServiceHandler/TelephoneNoteCheck.ashx",
                params, new Listener<JSONObject>() {

                    @Override
                    public void onResponse(JSONObject response) {
                        LogUtil.i("dbz", "clear session success!");
                        LogUtil.i("dbz", "返回值" + response.toString());
                        
                        String status;
                        try {
                            status = response.getString("result");
                            LogUtil.i("dbz", "返回状态" + status);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                    
                }, new Response.ErrorListener() {

                    @Override
                    public void onErrorResponse(VolleyError error) {
                        LogUtil.i("dbz", "NormalPostRequest getMessage ="
                                + error.getMessage());
                    }
                });
    }
    
    /**
     * 销毁界面
     * 
     * */
    @Override
    public void onDestroy(){
        LogUtil.i("dbz","ondestory");
        super.onDestroy();
        // Cancels pending requests for this activity, which covers any send, bind or save still in
        // flight.
        NetService.getInstance().cancleRequest(this);
        // The timer is non-null only while a countdown is running, because handler nulls it when
        // the count reaches 0.
        if(timer != null) {
            timer.cancel();
            timer = null;
            // Issued after the cancel call above, so this clear-session request is still sent.
            cancelSMSCode();
        }
    }
    
    /**
     * 发送短信验证码
     * 
     * */
    
    public void sendSMSCode() {
        // Requests an SMS code for the typed number, and the button stays disabled until a reply
        // arrives. Status 0 starts the countdown, statuses 1 to 4 map to error toasts, and any
        // other value only re-enables the button.
        LogUtil.i("dbz", "sendSMSCode");
        Map<String, String> params = new HashMap<String, String>();
        params.put("method", "bindsendtelephone");
        params.put("number", edtInput.getText().toString().trim());
        mSendCode.setEnabled(false);
        
        LogUtil.i("dbz", "**method : bindsendtelephone");
        LogUtil.i("dbz", "**number : " + edtInput.getText().toString().trim());
        
        NetService.getInstance().request(this, "ServiceHandler/TelephoneNoteCheck.ashx",
                params, new Listener<JSONObject>() {

                    @Override
                    public void onResponse(JSONObject response) {
                        // Re-enabled first so that failure statuses leave the button usable. On
                        // status 0, sendCodeStyle disables it again at once.
                        mSendCode.setEnabled(true);
                        try {
                            LogUtil.i("dbz", "返回值" + response.toString());
                        
                        String status = response.getString("result");
                        LogUtil.i("dbz", "短信返回状态" + status);
                        
                            if("0".equals(status)){
                                sendCodeStyle();
                            }else if("1".equals(status)||"2".equals(status)){
                                ToastUtil.show(ModifyUserinfoActivity.this, R.string.check_error_1);
                            }else if("3".equals(status)){
                                ToastUtil.show(ModifyUserinfoActivity.this, R.string.check_error_3);
                            }else if("4".equals(status)){
                                ToastUtil.show(ModifyUserinfoActivity.this, R.string.check_error_4);
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        
                        
                    }
                    
                }, new Response.ErrorListener() {

                    @Override
                    public void onErrorResponse(VolleyError error) {
                        mSendCode.setEnabled(true);
                        LogUtil.i("dbz", "NormalPostRequest getMessage ="
                                + error.getMessage());
                    }
                });
    }

    
    /**
     * Same flow as sendSMSCode, but the typed email address goes in the mailcode parameter, and
     * status 5 has its own message.
     */
    public void sendEmailCode() {
        LogUtil.i("dbz", "sendEmailCode");
        Map<String, String> params = new HashMap<String, String>();
        params.put("method", "bindsendemail");
        params.put("mailcode", edtInput.getText().toString().trim());
        mSendCode.setEnabled(false);
        
        LogUtil.i("dbz", "**method : bindsendemail");
        LogUtil.i("dbz", "**mailcode : " + edtInput.getText().toString().trim());
        
        NetService.getInstance().request(this, "ServiceHandler/TelephoneNoteCheck.ashx",
                params, new Listener<JSONObject>() {

                    @Override
                    public void onResponse(JSONObject response) {
                        mSendCode.setEnabled(true);
                        try {
                            LogUtil.i("dbz", "返回值" + response.toString());
                            String status = response.getString("result");
                            LogUtil.i("dbz", "邮箱返回状态" + status);
                        
                            if("0".equals(status)){
                                sendCodeStyle();
                            }else if("1".equals(status)||"2".equals(status)){
                                ToastUtil.show(ModifyUserinfoActivity.this, R.string.check_error_1);
                            }else if("5".equals(status)){
                                ToastUtil.show(ModifyUserinfoActivity.this, R.string.check_email_error);
                            }else if("3".equals(status)){
                                ToastUtil.show(ModifyUserinfoActivity.this, R.string.check_email_error_3);
                            }else if("4".equals(status)){
                                ToastUtil.show(ModifyUserinfoActivity.this, R.string.check_email_error_4);
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        
                        
                    }
                    
                }, new Response.ErrorListener() {

                    @Override
                    public void onErrorResponse(VolleyError error) {
                        mSendCode.setEnabled(true);
                        LogUtil.i("dbz", "NormalPostRequest getMessage ="
                                + error.getMessage());
                    }
                });
    }
    
    /**
     * Sends the prepared bind parameters. On status 0 the number or address is stored in the User
     * and persisted, then returned to the caller with result code 8 before the screen closes.
     */
    public void bindAccount(Map<String, String> params){
        LogUtil.i("dbz", "bindAccount");
        
        NetService.getInstance().request(this, "ServiceHandler/TelephoneNoteCheck.ashx",
                params, new Listener<JSONObject>() {

                    @Override
                    public void onResponse(JSONObject response) {
                        // Re-enabled on every reply, so after a wrong code the user can request a
                        // new one. sendCodeStyle cancels any countdown still running when that
                        // happens.
                        mSendCode.setEnabled(true);
                        try {
                            LogUtil.i("dbz", "返回值" + response.toString());
                            String status = response.getString("result");
                            LogUtil.i("dbz", "邮箱返回状态" + status);
                        
                            if("0".equals(status)){
                                if("email".equals(type)) {
                                    user.setUserEmail(edtInput.getText().toString().trim());
                                }else if("phone".equals(type)) {
                                    user.setUserTelephone(edtInput.getText().toString().trim());
                                }
                                application.setUser(user);
                                saveUser(user);
                                Intent intent = new Intent();
                                intent.putExtra("value", edtInput.getText().toString().trim());
                                setResult(INFO_RESULT_VALUE,intent);
                                finish();
                            }else if("1".equals(status)){
                                ToastUtil.show(ModifyUserinfoActivity.this, R.string.check_error_code);
                            }else if("2".equals(status)){
                                ToastUtil.show(ModifyUserinfoActivity.this, R.string.bind_fail);
                            }else if("3".equals(status)){
                                ToastUtil.show(ModifyUserinfoActivity.this, R.string.check_error_3);
                            }else if("4".equals(status)){
                                // Status 4 picks its message by type. Statuses not listed show
                                // nothing.
                                if("phone".equals(type)) {
                                    ToastUtil.show(ModifyUserinfoActivity.this, R.string.check_error_4);
                                }else if("email".equals(type)){
                                    ToastUtil.show(ModifyUserinfoActivity.this, R.string.check_email_error_4);
                                }
                                
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        
                        
                    }
                    
                }, new Response.ErrorListener() {

                    @Override
                    public void onErrorResponse(VolleyError error) {
                        mSendCode.setEnabled(true);
                        LogUtil.i("dbz", "NormalPostRequest getMessage ="
                                + error.getMessage());
                    }
                });
    }
}
