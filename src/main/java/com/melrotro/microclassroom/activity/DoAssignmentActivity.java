/*
 * Lets a user write an answer to an assignment, attach up to three images and submit both to the
 * server. A result with request code 1 gives an array of image paths, and a result with request
 * code 2 uses the file at tempFile. Each image is compressed and uploaded on its own. The server
 * file name from each upload goes into paths, and the local path goes into filePaths for the
 * preview. On submit, the text and the ';'-joined server names are posted as addAnswer. A
 * non-empty IsSuccess returns result code 2 to the caller and closes the screen. The static
 * NewSpeakingActivity.imageCount limits how many images can be added.
 */
package com.melrotro.microclassroom.activity;

import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.melrotro.microclassroom.bean.User;
import com.melrotro.microclassroom.customview.LoadingDialog;
import com.melrotro.microclassroom.service.FileUploadService;
import com.melrotro.microclassroom.service.NetService;
import com.melrotro.microclassroom.util.CompressImageUtil;
import com.melrotro.microclassroom.util.DialogUtil;
import com.melrotro.microclassroom.util.ImageUtil;
import com.melrotro.microclassroom.util.LogUtil;
import com.melrotro.microclassroom.util.ToastUtil;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.http.Header;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Description: 做作业页面
 */
public class DoAssignmentActivity extends BaseActivity implements View.OnClickListener, TextWatcher, DeleteImage {

    private ImageView ivBack;
    private TextView tvInputNum;
    private TextView butCommit;
    private EditText edtContent;
    private ImageView mIvAdd;
    /**
     * Created once in onCreate and handed to the picker dialog. Every result with request code 2
     * reads this same file back.
     */
    private File tempFile;
    /**
     * Server file names in the order their uploads succeeded. Upload success caps the list at
     * three, and connectString joins it for submission.
     */
    private List<String> paths = new ArrayList<String>();
    /**
     * Kept parallel to paths: index i in both lists is the same image. Each map holds the local
     * path and isLocal=true for ImageUtil's preview. delete removes the same index from both
     * lists.
     */
    private List<HashMap<String, Object>> filePaths = new ArrayList<HashMap<String, Object>>();
    //结果码
    private static final int ASSIGN_RESULT_DOASSIGN = 2;

    private LayoutInflater mInflater;
    private String assignmentId;
    private User user;
    /**
     * Replaced whenever a commit or upload starts. Each callback dismisses whichever dialog is
     * current when it runs.
     */
    private LoadingDialog loadingDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_do_assignment);
        mInflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
        tempFile = CompressImageUtil.createPicture(this);
        // Sent as taskId in commit.
        this.assignmentId = getIntent().getStringExtra("assignmentId");
        // Must be non-null by the time commit runs, because its user id is read there.
        this.user = application.getCurrentUser();
        initView();
        initData();
    }


    @Override
    public void initView() {
        ivBack = (ImageView) findViewById(R.id.iv_back);
        tvInputNum = (TextView) findViewById(R.id.do_assignment_textnum);
        butCommit = (TextView) findViewById(R.id.do_assignment_commit);
        edtContent = (EditText) findViewById(R.id.do_assignment_content);
        mIvAdd = (ImageView) findViewById(R.id.iv_add_image);
        ivBack.setOnClickListener(this);
        butCommit.setOnClickListener(this);
        edtContent.addTextChangedListener(this);
        mIvAdd.setOnClickListener(this);
    }

    @Override
    public void initData() {
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.iv_back:
                finish();
                break;
            case R.id.do_assignment_commit:
                // TextUtils.isEmpty only checks the length, so text made of spaces is still
                // submitted.
                if (TextUtils.isEmpty(edtContent.getText())) {
                    ToastUtil.show(this, R.string.do_assigning_not_null, Toast.LENGTH_SHORT);
                } else {
                    // Shown before the request starts. Both the response callback and the error
                    // callback dismiss it.
                    loadingDialog = new LoadingDialog(this, getString(R.string.committing));
                    loadingDialog.show();
                    commit();
                }
                break;
            case R.id.iv_add_image:
                // The image count is a static counter on another activity. It goes up before an
                // upload finishes, down on failure, on an image not kept or on delete, and back to
                // zero in onDestroy.
                if (NewSpeakingActivity.imageCount < 3) {
                    DialogUtil.createDialog(this, mInflater, tempFile, false);
                } else {
                    StringBuffer sbf = new StringBuffer();
                    // The message is built from two string resources with the literal limit 3
                    // between them.
                    sbf.append(getString(R.string.no_than_three)).append(3).append(getString(R.string.zhang));
                    ToastUtil.show(this, sbf.toString());
                }
                break;
        }
    }

    public void commit() {
        Map<String, String> param = new HashMap<String, String>();
        param.put("method", "addAnswer");
        param.put("taskId", assignmentId);
        param.put("userId", user.getUserId());
        param.put("content", edtContent.getText().toString());
        // Gives an empty string when no image has been uploaded.
        param.put("pictures", connectString());

        NetService.getInstance().request(this, "ServiceHandler/TaskHandler.ashx", param, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                loadingDialog.dismiss();
                try {
                    LogUtil.i("dbz", response.toString());
                    // Success is decided only by IsSuccess being non-empty. Its value is passed on
                    // as the new answer's id. If it is empty, the dialog is already gone, the
                    // screen stays open and no message is shown.
                    if (!TextUtils.isEmpty(response.getString("IsSuccess"))) {
                        Intent intent = new Intent();
                        intent.setClass(DoAssignmentActivity.this, AssignmentDetailActivity.class);
                        intent.putExtra("DoAssigmentContent", edtContent.getText().toString());
                        // The response's result field is passed on as the answer date.
                        intent.putExtra("DoAssigmentDate", response.getString("result"));
                        intent.putExtra("id", response.getString("IsSuccess"));
                        setResult(ASSIGN_RESULT_DOASSIGN, intent);
                        finish();
                    }
                } catch (JSONException e) {
                    ToastUtil.show(DoAssignmentActivity.this, R.string.commit_fail, Toast.LENGTH_SHORT);
                    e.printStackTrace();
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                ToastUtil.show(DoAssignmentActivity.this, R.string.commit_fail, Toast.LENGTH_SHORT);
                loadingDialog.dismiss();
                Log.e("zj", "NormalPostRequest getMessage =" + error.getMessage());
            }
        });
    }

    /**
     * Joins the names with ';' and no trailing separator. For example, [a.jpg, b.jpg, c.jpg]
     * becomes "a.jpg;b.jpg;c.jpg", [a.jpg] becomes "a.jpg", and an empty list becomes "".
     */
    private String connectString() {
        int size = paths.size();
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < size; i++) {
            if (i != (size - 1)) {
                sb.append(paths.get(i) + ";");
            } else {
                sb.append(paths.get(i));
            }
        }
        return sb.toString();
    }


    @Override
    public void afterTextChanged(Editable s) {

    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {

    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
        // Reads the whole field length rather than the changed count, so insertions, deletions and
        // pastes all give the correct total.
        int editSize = edtContent.getText().length();
        // The string resource must hold only digits, or parseInt throws on every keystroke.
        int totalSize = Integer.parseInt(getString(R.string.no400));
        // The commit label is opaque white when there is text and semi-transparent white when the
        // field is empty.
        if (editSize > 0) {
            butCommit.setTextColor(Color.parseColor("#ffffff"));
        } else {
            butCommit.setTextColor(Color.parseColor("#aaffffff"));
        }
        // Shows the characters left. For example, a limit of 50 with 12 characters typed shows 38.
        tvInputNum.setText(String.valueOf(totalSize - editSize));
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode) {
            case 1:
                switch (resultCode) {
                    // All images from one result share a single loading dialog. The first upload
                    // callback to run dismisses it.
                    case RESULT_OK:
                        if (data != null) {
                            loadingDialog = new LoadingDialog(this, getString(R.string.uploading_image));
                            loadingDialog.show();
                            // This local array is separate from the filePaths field used for the
                            // preview.
                            String[] filePaths = data.getStringArrayExtra("moreImagePath");
                            for (int i = 0; i < filePaths.length; i++) {
                                // Counted before the upload starts. onFailure, or a success beyond
                                // three images, takes the count back.
                                NewSpeakingActivity.imageCount++;
                                File f = CompressImageUtil.scal(Uri.parse(filePaths[i]), this);
                                upload(f.getAbsolutePath());
                            }
                        }
                        break;
                    default:
                        break;
                }
                break;
            case 2:
                switch (resultCode) {
                    case RESULT_OK:
                        loadingDialog = new LoadingDialog(this, getString(R.string.uploading_image));
                        loadingDialog.show();
                        NewSpeakingActivity.imageCount++;
                        // tempFile's absolute path is turned into a Uri so it can go through the
                        // same compression call as the other images.
                        File f = CompressImageUtil.scal(Uri.parse(tempFile.getAbsolutePath()), this);
                        upload(f.getAbsolutePath());
                        break;
                    default:
                        break;
                }
                break;
            default:
                break;
        }
    }

    /**
     * Uploads one compressed file. On success at most three server names are kept. Further
     * successes give back their count and show the limit message.
     */
    private void upload(final String path) {
        // An exception thrown while starting the upload is only printed. The counter increment and
        // the loading dialog stay as they are.
        try {
            FileUploadService.getInstance().uploadFile(this, path, new AsyncHttpResponseHandler() {
                @Override
                public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                    // The limit is checked when the response arrives, so when several uploads
                    // overlap, the order they finish in decides which three are kept.
                    if (paths.size() < 3) {
                        try {
                            // The body is expected to be a JSON object with a fileName key. If
                            // parsing fails, neither list changes.
                            String strResult = new String(responseBody);
                            JSONObject obj = new JSONObject(strResult);
                            paths.add(obj.getString("fileName"));
                            HashMap<String, Object> hash = new HashMap<String, Object>();
                            hash.put("filePath", path);
                            hash.put("isLocal", true);
                            filePaths.add(hash);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        // Redraws the preview from filePaths, even after a parse failure.
                        ImageUtil.loadImage(DoAssignmentActivity.this, filePaths);
                    } else {
                        // This image is not kept, so its increment is undone as in onFailure.
                        NewSpeakingActivity.imageCount--;
                        StringBuffer sbf = new StringBuffer();
                        sbf.append(DoAssignmentActivity.this.getString(R.string.no_than_three)).append(3).append(DoAssignmentActivity.this.getString(R.string.zhang));
                        ToastUtil.show(DoAssignmentActivity.this, sbf.toString());
                    }
                    loadingDialog.dismiss();
                }

                @Override
                public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                    NewSpeakingActivity.imageCount--;
                    ToastUtil.show(DoAssignmentActivity.this, R.string.upload_image_fail, Toast.LENGTH_SHORT);
                    loadingDialog.dismiss();
                }

            });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    @Override
    public void delete(int index) {
        // index must be valid in both lists. Removing the same index keeps them parallel.
        paths.remove(index);
        filePaths.remove(index);
        NewSpeakingActivity.imageCount--;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Cancels pending requests registered under this activity, so their callbacks do not touch
        // views after the screen is gone.
        NetService.getInstance().cancleRequest(this);
        // Resets the shared counter so the next screen using it starts from zero images.
        NewSpeakingActivity.imageCount = 0;
    }
}
