/*
 * Lets the user edit an existing answer. It fetches the answer's text and picture names by the
 * "Id" extra and lets the user add images from the picker or the camera, up to three in all. Each
 * image is uploaded, and the text and the ";"-joined server file names are sent back with
 * "updateAnswer". The image count lives in the static NewSpeakingActivity.imageCount, shared with
 * that class: loading, picking, upload failure and delete move it, and onDestroy resets it to 0.
 * paths (server names) and filePaths (display entries) are filled together, so an index means the
 * same image in both.
 */
package com.melrotro.microclassroom.activity;

import android.app.Activity;
import android.content.Context;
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

public class DoAssignmentEditActivity extends BaseActivity implements
		View.OnClickListener, DeleteImage, TextWatcher {

	/**
	 * Result code passed to setResult after a successful save, so the caller can tell this edit
	 * result apart in its onActivityResult.
	 */
	private static final int ASSIGN_RESULT_EDIT = 2;

	private ImageView ivBack;

	private TextView butSave;

	private EditText edtContent;

	private LayoutInflater mInflater;

	/** 添加图片图标 */
	private ImageView mIvAdd;

	/** 计算用户输入的内容个数 */
	private TextView tvInputNum;

	/**
	 * Created once at startup. It is handed to the picker dialog as the camera target and read
	 * back in the request-code-2 branch of onActivityResult.
	 */
	private File tempFile;

	private LoadingDialog loadingDialog;

	/**
	 * Server-side file names in display order, joined by connectString for the save request.
	 */
	private List<String> paths = new ArrayList<String>();

	/**
	 * One map per shown image: "filePath" is a network name or a local path, and "isLocal" tells
	 * ImageUtil which kind it is.
	 */
	private List<HashMap<String, Object>> filePaths = new ArrayList<HashMap<String, Object>>();

	/**
	 * Same id is used for both the fetch and the update request.
	 */
	private String answerId;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_do_assignment_edit);
		mInflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		tempFile = CompressImageUtil.createPicture(this);
		initView();
		initData();
	}

	@Override
	public void initView() {
		ivBack = (ImageView) findViewById(R.id.iv_back);
		edtContent = (EditText) findViewById(R.id.do_assignment_edit_content);
		butSave = (TextView) findViewById(R.id.do_assignment_edit_save);
		mIvAdd = (ImageView) findViewById(R.id.iv_add_image);
		tvInputNum = (TextView) findViewById(R.id.do_assignment_edit_textnum);
		ivBack.setOnClickListener(this);
		butSave.setOnClickListener(this);
		mIvAdd.setOnClickListener(this);
		edtContent.addTextChangedListener(this);
	}

	@Override
	public void initData() {
		// Counter shows remaining characters, the parsed no400 limit minus the current length;
		// with a limit L and 12 characters typed it shows L-12.
		int length = edtContent.getText().length();
		int totalLength = Integer.parseInt(getString(R.string.no400));
		tvInputNum.setText(String.valueOf(totalLength - length));
		answerId = getIntent().getStringExtra("Id");
		Map<String, String> params = new HashMap<String, String>();
		params.put("method", "getTaskAnswerById");
		params.put("id", answerId);
		loadData(params);
	}

	/**
	 * Picture names from the server, split on ";".
	 */
	private String[] imageData;

	public void loadData(Map<String, String> params) {
		NetService.getInstance().request(this, "ServiceHandler/TaskHandler.ashx",
				params, new Response.Listener<JSONObject>() {

					@Override
					public void onResponse(JSONObject response) {
						try {
							// The TextWatcher is already registered, so this setText also
							// refreshes the counter and the save-button colour through
							// onTextChanged.
							edtContent.setText(response.getString("Content"));
							if (!TextUtils.isEmpty(response.getString("Pictures"))) {
								// For example "a.jpg;b.jpg" gives two entries; each raises the
								// shared count and is marked isLocal false so it is loaded from
								// the network.
								imageData = response.getString("Pictures").split(";");
								for (int i = 0; i < imageData.length; i++) {
									NewSpeakingActivity.imageCount++;
									HashMap<String, Object> hash = new HashMap<String, Object>();
									hash.put("filePath", imageData[i]);
									hash.put("isLocal", false);
									filePaths.add(hash);
									// Called on each pass with the whole list so far, not just the
									// new entry.
									ImageUtil.loadNetImage(DoAssignmentEditActivity.this,filePaths);
									paths.add(imageData[i]);
								}
							}
						} catch (JSONException e) {
							// Reached when "Content" or "Pictures" is absent from the response.
							ToastUtil.show(DoAssignmentEditActivity.this, R.string.load_fail, Toast.LENGTH_SHORT);
							e.printStackTrace();
						}
					}
				}, new Response.ErrorListener() {

					@Override
					public void onErrorResponse(VolleyError error) {
						ToastUtil.show(DoAssignmentEditActivity.this, R.string.load_fail, Toast.LENGTH_SHORT);
						Log.e("dbz", "NormalPostRequest getMessage ="+ error.getMessage());
					}
				});
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.do_assignment_edit_save:
			Map<String, String> params = new HashMap<String, String>();
			params.put("method", "updateAnswer");
			params.put("id", answerId);
			params.put("content", edtContent.getText().toString());
			// Only server names collected in paths are sent; local paths are never sent.
			params.put("pictures", connectString());
			// Kept in the field so the save callbacks can dismiss it.
			loadingDialog = new LoadingDialog(this, getString(R.string.committing));
			loadingDialog.show();
			save(params);			
			break;
		case R.id.iv_back:
			finish();
			break;
		case R.id.iv_add_image:
			// The shared count covers loaded, uploaded and still-uploading images, so the limit of
			// three includes all of them.
			if (NewSpeakingActivity.imageCount < 3) {
				DialogUtil.createDialog(this, mInflater, tempFile,false);
			} else {
				StringBuffer sbf = new StringBuffer();
				sbf.append(getString(R.string.no_than_three)).append(3)
						.append(getString(R.string.zhang));
				ToastUtil.show(this, sbf.toString());
			}
			break;
		default:
			break;
		}
	}

	/**
	 * Joins with ";" and no trailing separator: [a, b, c] gives "a;b;c", and an empty list gives
	 * "".
	 */
	private String connectString() {
		int size = paths.size();
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < size; i++) {
			if (i != size - 1) {
				sb.append(paths.get(i) + ";");
			} else {
				sb.append(paths.get(i));
			}
		}
		return sb.toString();
	}
	
	public void save(Map<String, String> params) {
		NetService.getInstance().request(this, "ServiceHandler/TaskHandler.ashx",
				params, new Response.Listener<JSONObject>() {

					@Override
					public void onResponse(JSONObject response) {
						// Dismissed before parsing, so the dialog closes whatever the response
						// holds.
						loadingDialog.dismiss();
						try {
							LogUtil.i("dbz",response.toString());
							// Only the string "1" counts as success; any other value leaves the
							// screen open with no message.
							if ("1".equals(response.getString("IsSuccess"))) {
								ToastUtil.show(DoAssignmentEditActivity.this,R.string.modify_success, Toast.LENGTH_SHORT);
								Intent intent = new Intent();
								intent.setClass(DoAssignmentEditActivity.this,AssignmentDetailActivity.class);
								intent.putExtra("DoAssigmentContent", edtContent.getText().toString());
								// The server's "result" value is forwarded as the
								// "DoAssigmentDate" extra.
								intent.putExtra("DoAssigmentDate", response.getString("result"));
								setResult(ASSIGN_RESULT_EDIT, intent);
								finish();
							}
						} catch (JSONException e) {
							ToastUtil.show(DoAssignmentEditActivity.this,R.string.modify_fail, Toast.LENGTH_SHORT);
							e.printStackTrace();
						}
					}
				}, new Response.ErrorListener() {

					@Override
					public void onErrorResponse(VolleyError error) {
						ToastUtil.show(DoAssignmentEditActivity.this,R.string.modify_fail, Toast.LENGTH_SHORT);
						loadingDialog.dismiss();
						Log.e("dbz", "NormalPostRequest getMessage ="+ error.getMessage());
					}
				});
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
		super.onActivityResult(requestCode, resultCode, intent);
		switch (requestCode) {
		// Request code 1 is the multi-image picker, which returns its paths in "moreImagePath".
		case 1:// 多图片选择
			switch (resultCode) {
			case Activity.RESULT_OK:
				if (intent != null) {
					// One dialog covers the whole batch, and each upload callback dismisses it, so
					// the first upload to finish closes it.
					loadingDialog = new LoadingDialog(this,getString(R.string.uploading_image));
					loadingDialog.show();
					String[] filePaths = intent.getStringArrayExtra("moreImagePath");

					for (int i = 0; i < filePaths.length; i++) {
						// Counted before the upload so the limit includes pending images;
						// onFailure takes the count back.
						NewSpeakingActivity.imageCount++;
						// The compressed copy from scal is what gets uploaded and shown.
						File f = CompressImageUtil.scal(Uri.parse(filePaths[i]),
								this);
						upload(f.getAbsolutePath());
					}
				}
				break;
			}
			break;
		// Request code 2 is the camera, which wrote its picture into tempFile.
		case 2:// 拍照相机
			switch (resultCode) {
			case Activity.RESULT_OK:
				loadingDialog = new LoadingDialog(this,getString(R.string.uploading_image));
				loadingDialog.show();
				NewSpeakingActivity.imageCount++;
				File f = CompressImageUtil.scal(
						Uri.parse(tempFile.getAbsolutePath()), this);
				upload(f.getAbsolutePath());
				break;
			}
		}
	}

	/**
	 * 上传图片
	 * 
	 * @param path 本地图片路径
	 */
	private void upload(final String path) {
		// Exceptions thrown while starting the upload are printed and not otherwise handled.
		try {
			FileUploadService.getInstance().uploadFile(this, path,
					new AsyncHttpResponseHandler() {

						@Override
						public void onFailure(int statusCode, Header[] headers,
								byte[] responseBody, Throwable error) {
							NewSpeakingActivity.imageCount--;
							ToastUtil.show(DoAssignmentEditActivity.this,
									R.string.upload_image_fail, Toast.LENGTH_SHORT);
							loadingDialog.dismiss();
						}

						@Override
						public void onSuccess(int statusCode, Header[] headers,
								byte[] responseBody) {
							// paths holds at most three names. A fourth successful upload is not
							// stored and shows the limit toast.
							if (paths.size() < 3) {
								try {
									// The body is expected to be JSON with "fileName". That name
									// goes to paths, and the local path goes to filePaths with
									// isLocal true so the thumbnail loads from disk.
									String str = new String(responseBody);
									JSONObject obj = new JSONObject(str);
									paths.add(obj.getString("fileName"));
									HashMap<String, Object> hash = new HashMap<String, Object>();
									hash.put("filePath", path);
									hash.put("isLocal", true);
									filePaths.add(hash);
								} catch (JSONException e) {
									e.printStackTrace();
								}
								// The image grid is redrawn even when the JSON could not be
								// parsed.
								ImageUtil.loadImage(DoAssignmentEditActivity.this,filePaths);
							} else {
								// This image is not kept, so its increment is undone as in
								// onFailure.
								NewSpeakingActivity.imageCount--;
								StringBuffer sbf = new StringBuffer();
								sbf.append(
										DoAssignmentEditActivity.this.getString(R.string.no_than_three))
										.append(3)
										.append(getString(R.string.zhang));
								ToastUtil.show(DoAssignmentEditActivity.this,
												sbf.toString());
							}
							// Runs in both branches, so the dialog closes after any successful
							// response.
							loadingDialog.dismiss();
						}
					});
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	public void delete(int index) {
		// The index addresses the same image in both lists because they are always appended
		// together.
		paths.remove(index);
		filePaths.remove(index);
		NewSpeakingActivity.imageCount--;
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
		int length = edtContent.getText().length();
		int totalLength = Integer.parseInt(getString(R.string.no400));
		// The save text is opaque white when there is any text and translucent white when the
		// field is empty; only the colour changes, and the button still reacts to clicks.
		if (length > 0) {
			butSave.setTextColor(Color.parseColor("#ffffff"));
		} else {
			butSave.setTextColor(Color.parseColor("#aaffffff"));
		}
		tvInputNum.setText(String.valueOf(totalLength - length));
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Drops requests still pending for this activity, so their callbacks don't run after it
		// is destroyed.
		NetService.getInstance().cancleRequest(this);
		// Resets the shared counter so the next screen that uses it starts from zero.
		NewSpeakingActivity.imageCount=0;
	}
	
}
