/*
 * Lets the signed-in user type feedback and posts it to the server. onCreate calls initView, which
 * wires the text watcher and click listeners, and then initData, which loads the current user.
 * Each edit passes through onTextChanged, which updates the remaining-character counter and
 * enables or disables the submit button. A submit click reaches commit, which sends the text and
 * user id through NetService with this activity as the request's owner. onStop hands the same
 * activity to cancleRequest.
 */
package com.melrotro.microclassroom.activity;

import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.melrotro.microclassroom.bean.User;
import com.melrotro.microclassroom.service.NetService;
import com.melrotro.microclassroom.util.LogUtil;
import com.melrotro.microclassroom.util.ToastUtil;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class AdviseActivity extends BaseActivity implements TextWatcher, View.OnClickListener {

    private ImageView ivBack;
    private EditText edtContent;
    private Button butCommit;
    private TextView tvNum;

    /**
     * Set once in initData; commit reads its user id, so initData must run before any submit.
     */
    private User user;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_advise);

        initView();
        initData();
    }

    @Override
    public void initView() {
        edtContent = (EditText) findViewById(R.id.setting_advise_content);
        butCommit = (Button) findViewById(R.id.setting_advise_commit);
        tvNum = (TextView) findViewById(R.id.setting_advise_chara_num);
        ivBack = (ImageView) findViewById(R.id.iv_back);

        // Registering this activity as the watcher makes onTextChanged run after every edit,
        // including deletions.
        edtContent.addTextChangedListener(this);
        butCommit.setOnClickListener(this);
        tvNum.setOnClickListener(this);
        ivBack.setOnClickListener(this);
    }

    @Override
    public void initData() {
        user = application.getCurrentUser();
    }

    @Override
    public void afterTextChanged(Editable s) {

    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {

    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
        // Reads the length from the field rather than from s; both hold the same text at this
        // point.
        int typedLength = edtContent.getText().length();
        // The limit comes from a string resource, so Integer.parseInt throws if that resource is
        // not a plain integer.
        int total = Integer.parseInt(getString(R.string.no200));

        // Only a zero length disables the button, so text made only of spaces still enables it.
        if (typedLength > 0) {
            butCommit.setEnabled(true);
        } else {
            butCommit.setEnabled(false);
        }
        // 显示剩余可输入的字数
        tvNum.setText(new StringBuilder().append(total - typedLength).toString());

    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.setting_advise_commit:
                commit();
                break;
            case R.id.iv_back:
                finish();
                break;
            default:
                break;
        }
    }

    private void commit() {
        final String content = edtContent.getText().toString();
        // Guards the request even though the button is disabled for empty text, because commit can
        // be reached while the field is empty.
        if (TextUtils.isEmpty(content)) {
            ToastUtil.show(this, R.string.input_inform_comment_null_tip, Toast.LENGTH_SHORT);

            return;
        }

        Map<String, String> map = new HashMap<String, String>();
        map.put("method", "addAdvice");
        map.put("content", content);
        // Throws a NullPointerException if no current user was loaded in initData.
        map.put("userId", user.getUserId());

        NetService.getInstance().request(this, "ServiceHandler/AdviceHandler.ashx", map, new Response.Listener<JSONObject>() {

            @Override
            public void onResponse(JSONObject response) {
                try {
                    LogUtil.i("dbz", response.toString());
                    // Only the value "success" shows the success toast and closes the screen. Any
                    // other value leaves the screen open without a message, and a missing "result"
                    // key goes to the catch below.
                    if ("success".equals(response.getString("result"))) {
                        ToastUtil.show(AdviseActivity.this, R.string.advide_success, Toast.LENGTH_SHORT);
                        finish();
                    }

                } catch (JSONException e) {
                    ToastUtil.show(AdviseActivity.this, R.string.commit_fail, Toast.LENGTH_SHORT);
                    e.printStackTrace();
                }

            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {

                // Runs for network or server errors reported by Volley, leaving the typed text in
                // place so the user can retry.
                ToastUtil.show(AdviseActivity.this, R.string.commit_fail, Toast.LENGTH_SHORT);
                Log.e("dbz", "NormalPostRequest1 getMessage =" + error.getMessage());
            }
        });

    }

    @Override
    public void onStop() {
        super.onStop();
        // Cancels using the same activity object that commit passed as the request's owner.
        NetService.getInstance().cancleRequest(this);
    }
}
