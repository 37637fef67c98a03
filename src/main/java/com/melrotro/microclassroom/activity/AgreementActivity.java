/*
 * Fetches the user agreement as HTML from the server and shows it in a WebView. onCreate calls
 * initView and then initData, which sends the request at once. The WebView is configured and
 * loaded only when the response's IsSuccess field is "1". Any other outcome, whether a different
 * flag, a missing key or a network error, shows the same load-failure toast. onStop passes this
 * activity to cancleRequest, the same object used as the request's owner.
 */
package com.melrotro.microclassroom.activity;

import android.app.Activity;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.Toast;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.melrotro.microclassroom.service.NetService;
import com.melrotro.microclassroom.util.LogUtil;
import com.melrotro.microclassroom.util.ToastUtil;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 用户协议界面
 */

public class AgreementActivity extends Activity implements View.OnClickListener{
    private ImageView ivback;
    private WebView wvContent;
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_agreement);
        
        initView();
        initData();
    }

    public void initView() {
        ivback = (ImageView) findViewById(R.id.iv_back);
        wvContent = (WebView) findViewById(R.id.agreement_content);
        
        // The back icon is the only view given this listener, which is why onClick finishes
        // without checking the view id.
        ivback.setOnClickListener(this);
    }

    public void initData() {

        Map<String, String> map = new HashMap<String, String>();
        map.put("method", "getAgreement");
        
        NetService.getInstance().request(this, "ServiceHandler/AgreementHandler.ashx", map, new Response.Listener<JSONObject>() {

            @Override
            public void onResponse(JSONObject response) {
                try {
                    LogUtil.i("dbz", response.toString());
                    // Android's JSONObject.getString converts a numeric 1 to "1", so either form
                    // of the flag passes this check.
                    if ("1".equals(response.getString("IsSuccess"))) {

                        // The settings are applied only on success, just before the content is
                        // loaded, so a failed load leaves the WebView unconfigured and blank.
                        wvContent.getSettings().setJavaScriptEnabled(true);
                        wvContent.getSettings().setAllowFileAccess(true);
                        wvContent.getSettings().setBuiltInZoomControls(false);
                        wvContent.getSettings().setSupportZoom(false);
                        wvContent.getSettings().setLayoutAlgorithm(WebSettings.LayoutAlgorithm.SINGLE_COLUMN);
                        wvContent.getSettings().setDefaultTextEncodingName("utf-8");
                        wvContent.getSettings().setCacheMode(WebSettings.LOAD_DEFAULT);
                        // The HTML arrives as a string in the "result" field; with a null base
                        // URL, relative links in it have no page address to resolve against.
                        wvContent.loadDataWithBaseURL(null, response.getString("result"), "text/html", "utf-8", null);
                    } else {
                        ToastUtil.show(AgreementActivity.this, R.string.load_fail2, Toast.LENGTH_SHORT);
                    }

                } catch (JSONException e) {
                    // Reached when IsSuccess or result is missing from the response.
                    ToastUtil.show(AgreementActivity.this, R.string.load_fail2, Toast.LENGTH_SHORT);
                    e.printStackTrace();
                }

            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {

                ToastUtil.show(AgreementActivity.this, R.string.load_fail2, Toast.LENGTH_SHORT);
                Log.e("dbz", "NormalPostRequest getMessage =" + error.getMessage());
            }
        });
    }

    @Override
    public void onClick(View v) {
        // Any click closes the screen, because only the back icon is registered.
        finish();
    }
    
    @Override
    public void onStop() {
        super.onStop();
        // Cancels using the same activity object that initData passed as the request's owner.
        NetService.getInstance().cancleRequest(this);
    }
}
