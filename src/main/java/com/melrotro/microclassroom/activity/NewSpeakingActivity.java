/*
 * Lets the user write a short text post, attach up to three pictures and submit it. Picked or
 * photographed images are compressed and uploaded one at a time through FileUploadService. Each
 * returned server file name goes into paths and each local path into filePaths, while the static
 * imageCount tracks how many uploads have been started. Commit first sends the text with method
 * addSpace. Only when the reply carries a non-empty Id and at least one picture was uploaded does
 * a second request link the joined file names to that Id; success finishes the activity with
 * result code SPACE_RESULT_NEW.
 */
package com.melrotro.microclassroom.activity;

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
import com.melrotro.microclassroom.bean.User;
import com.melrotro.microclassroom.customview.LoadingDialog;
import com.melrotro.microclassroom.service.FileUploadService;
import com.melrotro.microclassroom.service.NetService;
import com.melrotro.microclassroom.util.CompressImageUtil;
import com.melrotro.microclassroom.util.ConstantUtil;
import com.melrotro.microclassroom.util.DialogUtil;
import com.melrotro.microclassroom.util.ImageUtil;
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
 * 新建说说
 * 
 */
public class NewSpeakingActivity extends BaseActivity implements View.OnClickListener, TextWatcher,DeleteImage {
	private TextView tvBack;
	private TextView tvInputNum;
	private TextView butCommit;
	private EditText edtContent;
	private LoadingDialog loadingDialog;
	private User user;
	/**
	 * Picture file created once in onCreate and handed to the image dialog; the single-photo
	 * result in onActivityResult is read back from this same path.
	 */
	private File tempFile;
	private LayoutInflater mInflater;
	private ImageView mIvAdd;
	/**
	 * Passed to setResult once the post, and any pictures, are saved, so the calling screen
	 * receives it as resultCode.
	 */
	private static final int SPACE_RESULT_NEW = 2;// 发布说说返回
	/**
	 * Server file names of uploaded pictures, in upload order, joined by connectString for
	 * addSpacePicture. Index i matches index i of filePaths: both get an entry in the same success
	 * callback, and delete removes the same index from both.
	 */
	private List<String> paths = new ArrayList<String>();
	/**
	 * One map per uploaded picture, holding its local path and an isLocal flag; the whole list is
	 * passed to ImageUtil.loadImage after each successful upload.
	 */
	private List<HashMap<String, Object>> filePaths = new ArrayList<HashMap<String, Object>>();
	/**
	 * Static, so it is shared by every instance and persists until onDestroy resets it. It goes up
	 * once per picked or photographed image before that image's upload starts, and down on upload
	 * failure or on delete; the add-image button opens the picker only while it is below 3.
	 */
	public static int imageCount=0;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_new_speaking);
		mInflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		tempFile = CompressImageUtil.createPicture(this);
		initView();
		initData();
	}
	@Override
	public void initData() {
	}

	@Override
	public void initView() {
		user = application.getCurrentUser();
		tvBack = (TextView) findViewById(R.id.new_speaking_back);
		tvInputNum = (TextView) findViewById(R.id.new_speaking_textnum);
		butCommit = (TextView) findViewById(R.id.new_speaking_commit);
		edtContent = (EditText) findViewById(R.id.new_speaking_content);
		mIvAdd = (ImageView)findViewById(R.id.iv_add_image);
		tvBack.setOnClickListener(this);
		butCommit.setOnClickListener(this);
		edtContent.addTextChangedListener(this);
		mIvAdd.setOnClickListener(this);
	}

	/**
	 * Joins paths with ';' and no trailing separator, e.g. [a.jpg, b.jpg] gives "a.jpg;b.jpg". An
	 * empty list gives an empty string, which addSpace uses to skip the picture request.
	 */
	private String connectString(){
		int size = paths.size();
		StringBuilder sb = new StringBuilder();
		for(int i=0;i<size;i++){
			if(i!=size-1){
				sb.append(paths.get(i)+";");
			}else{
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
		// Reads the whole text instead of using count, so the counter is right after typing,
		// pasting or deleting. The limit is a string resource parsed as an int, and the counter
		// shows limit minus length: a limit of 100 with 25 characters typed shows 75.
		int len = edtContent.getText().length();
		int max = Integer.parseInt(getString(R.string.no200));
		// Full white with text, otherwise white at alpha 0xaa so the label looks dimmed; the
		// button stays clickable, and onClick checks for empty text again.
		if (len > 0) {
			butCommit.setTextColor(Color.parseColor("#ffffff"));
		} else {
			butCommit.setTextColor(Color.parseColor("#aaffffff"));
		}
		tvInputNum.setText(max - len + "");
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.new_speaking_back:
			finish();
			break;
		case R.id.new_speaking_commit:
			// Empty text only shows a tip. Otherwise the loading dialog is stored in the field so
			// the addSpace callbacks can dismiss it.
			if (TextUtils.isEmpty(edtContent.getText())) {
				ToastUtil.show(this, R.string.input_inform_comment_null_tip, Toast.LENGTH_SHORT);
			} else {
				loadingDialog = new LoadingDialog(this, getString(R.string.committing));
				loadingDialog.show();
				addSpace();
				
			}
			break;
		case R.id.iv_add_image:
			// The check uses imageCount, which counts uploads already started, not only finished
			// ones.
			if(imageCount<3){
				DialogUtil.createDialog(this, mInflater, tempFile, false);
			}else{
				StringBuffer sbf = new StringBuffer();
                sbf.append(getString(R.string.no_than_three))
                   .append(3)
                   .append(getString(R.string.zhang));
				ToastUtil.show(this, sbf.toString());
			}
			
			
			break;
		default:
			break;
		}
	}

	public void addSpace() {
			Map<String, String> params = new HashMap<String, String>();
			params.put("method", "addSpace");
			params.put("content", edtContent.getText().toString());
			params.put("userId", user.getUserId());
			// Re-enabled only in a callback, so a second tap cannot send the post again while the
			// request is pending.
			butCommit.setEnabled(false);
			NetService.getInstance().request(this, "ServiceHandler/MiniSpaceHandler.ashx", params, new Response.Listener<JSONObject>() {
						@Override
						public void onResponse(JSONObject response) {
							loadingDialog.dismiss();
							butCommit.setEnabled(true);
							try {
								// A missing Id key throws JSONException and ends in the same
								// failure toast as an empty Id.
								if(TextUtils.isEmpty(response.getString("Id"))){
									ToastUtil.show(NewSpeakingActivity.this, R.string.commit_fail, Toast.LENGTH_SHORT);
								}else{
									// With pictures the activity stays open until addSpacePicture
									// answers; without pictures it finishes here with
									// SPACE_RESULT_NEW.
									if(!TextUtils.isEmpty(connectString())){
										addSpacePicture(response.getString("Id"));
									}else{
										Intent intent = new Intent();
										NewSpeakingActivity.this.setResult(SPACE_RESULT_NEW,intent);
										NewSpeakingActivity.this.finish();
									}
								}
							} catch (JSONException e) {
								ToastUtil.show(NewSpeakingActivity.this, R.string.commit_fail, Toast.LENGTH_SHORT);
								e.printStackTrace();
							}
						}
					}, new Response.ErrorListener() {
						@Override
						public void onErrorResponse(VolleyError error) {
							ToastUtil.show(NewSpeakingActivity.this, R.string.commit_fail, Toast.LENGTH_SHORT);
							loadingDialog.dismiss();
							butCommit.setEnabled(true);
							Log.e("dbz", "NormalPostRequest getMessage ="
									+ error.getMessage());
						}
					});
	}
	
	
	/**
	 * Second step of a commit: sends the ';'-joined file names together with the post Id returned
	 * by addSpace. Only a result of exactly "success" closes the activity; any other value, a
	 * missing key or a network error leaves it open with a failure toast.
	 */
	public void addSpacePicture(String id){
		Map<String, String> params = new HashMap<String, String>();
		params.put("method", "addSpacePicture");
		params.put("pictures", connectString());
		params.put("id", id);
		NetService.getInstance().request(this, "ServiceHandler/MiniSpaceHandler.ashx", params, new Response.Listener<JSONObject>() {
					@Override
					public void onResponse(JSONObject response) {
						try {
							if("success".equals(response.getString("result"))){
								Intent intent = new Intent();
								NewSpeakingActivity.this.setResult(SPACE_RESULT_NEW,intent);
								NewSpeakingActivity.this.finish();
							}else{
								ToastUtil.show(NewSpeakingActivity.this, R.string.commit_fail, Toast.LENGTH_SHORT);
							}
						} catch (JSONException e) {
							ToastUtil.show(NewSpeakingActivity.this, R.string.commit_fail, Toast.LENGTH_SHORT);
							e.printStackTrace();
						}
					}
				}, new Response.ErrorListener() {
					@Override
					public void onErrorResponse(VolleyError error) {
						ToastUtil.show(NewSpeakingActivity.this, R.string.commit_fail, Toast.LENGTH_SHORT);
						Log.e("dbz", "NormalPostRequest getMessage ="
								+ error.getMessage());
					}
				});
	}
	
	
	
	@Override
	public void onStop() {
		super.onStop();
		// Hands this activity to NetService.cancleRequest; it is the same object passed as the
		// first argument of every request made here.
		NetService.getInstance().cancleRequest(this);
	}
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		switch (requestCode) {
		// Each path in the moreImagePath extra is compressed with CompressImageUtil.scal and
		// uploaded on its own, after counting it in imageCount. One loading dialog covers them
		// all, and every upload callback dismisses it. The local filePaths array shadows the
		// field, which is filled only in upload.
		case ConstantUtil.RESULT_LOAD_IMAGE:// 多张图片的
			switch (resultCode) {
			case RESULT_OK:
				if (data != null) {
					loadingDialog = new LoadingDialog(this, getString(R.string.uploading_image));
					loadingDialog.show();
					String[] filePaths = data.getStringArrayExtra("moreImagePath");
					for (int i = 0; i < filePaths.length; i++) {
						imageCount++;
						final File f = CompressImageUtil.scal(Uri.parse(filePaths[i]),this);
						upload(f.getAbsolutePath());
					}
				}
				break;
			}
			break;
		case ConstantUtil.TAKE_PHOTO_WITH_DATA:// 单张图片的
			switch (resultCode) {
			case RESULT_OK:
				loadingDialog = new LoadingDialog(this, getString(R.string.uploading_image));
				loadingDialog.show();
				imageCount++;
				// The photo is read from tempFile rather than from data, so this branch does not
				// use the returned intent.
				final File f = CompressImageUtil.scal(Uri.parse(tempFile.getAbsolutePath()), this);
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
	 * Uploads one compressed file. On success, the fileName from the JSON body is stored only
	 * while fewer than three names are held; a fourth shows the limit toast instead. A failure
	 * undoes the imageCount increment made in onActivityResult.
	 */
	private void upload(final String path) {
		try {
			FileUploadService.getInstance().uploadFile(this, path, new AsyncHttpResponseHandler() {
				@Override
				public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
					imageCount--;
					ToastUtil.show(NewSpeakingActivity.this, R.string.upload_image_fail, Toast.LENGTH_SHORT);
					loadingDialog.dismiss();
				}
				@Override
				public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
					if(paths.size()<3){
						try {
							// If the body is not JSON or lacks fileName, the exception comes
							// before either add, so neither list changes and the two stay aligned;
							// the preview is still refreshed.
							String str = new String(responseBody);
							JSONObject obj = new JSONObject(str);
							paths.add(obj.getString("fileName"));
						HashMap<String,Object> hash = new HashMap<String,Object>();
						hash.put("filePath", path);
						hash.put("isLocal", true);
						filePaths.add(hash);
					} catch (JSONException e) {
						e.printStackTrace();
					}
						ImageUtil.loadImage(NewSpeakingActivity.this, filePaths);
					}else{
						StringBuffer sbf = new StringBuffer();
		                sbf.append(getString(R.string.no_than_three))
		                   .append(3)
		                   .append(getString(R.string.zhang));
						ToastUtil.show(NewSpeakingActivity.this, sbf.toString());
					}
	              
	                
					
					loadingDialog.dismiss();
				}
			});
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	@Override
	public void delete(int pos) {
		paths.remove(pos);
		filePaths.remove(pos);
		imageCount--;
	}
	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Resets the static counter so the next opening of this screen starts again from zero
		// pictures.
		imageCount = 0;
	}
}
