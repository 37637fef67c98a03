/*
 * Lets the user write a question of at least 6 characters, attach up to three pictures, and post
 * it for the resource id passed in the starting intent. Picking a picture goes through a dialog,
 * and the picture or pictures come back in onActivityResult. Each one is compressed and uploaded
 * on its own. Each server file name is kept in paths, alongside a local entry in filePaths.
 * commit() joins those names into one parameter and sends the question. The static
 * NewSpeakingActivity.imageCount counts attached pictures: it rises before each upload, falls on
 * an upload failure or a delete, and is reset to 0 in onDestroy.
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

public class QuestionActivity extends BaseActivity implements View.OnClickListener,
		DeleteImage, TextWatcher {
	private TextView mTvCancleQuestion;
	private TextView mTvCommitQuestion;
	private EditText mEtQuestionContent;
	// 上传成功后服务器返回的图片文件名，提交时拼接
	private List<String> paths = new ArrayList<String>();
	private LayoutInflater mInflater;

	private File file;
	private int resourceId;
	private TextView mTvTitle;
	private LoadingDialog loadingDialog;
	private TextView mTextNum;
	private ImageView mIvAdd;
	/**
	 * One map per uploaded picture, holding its local path and an isLocal flag, appended in step
	 * with paths so that the same index refers to the same picture in both lists.
	 */
	private List<HashMap<String, Object>> filePaths = new ArrayList<HashMap<String, Object>>();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_question);
		initView();
		initData();
	}

	@Override
	public void initView() {
		mTvCancleQuestion = (TextView) findViewById(R.id.tv_cancle);
		mTvCommitQuestion = (TextView) findViewById(R.id.tv_commit);
		mTvTitle = (TextView) findViewById(R.id.tv_title);
		mEtQuestionContent = (EditText) findViewById(R.id.et_content);
		mTextNum = (TextView) findViewById(R.id.question_input_num);
		mIvAdd = (ImageView) findViewById(R.id.iv_add_image);
		mTvCancleQuestion.setOnClickListener(this);
		mTvCommitQuestion.setOnClickListener(this);
		mIvAdd.setOnClickListener(this);
		mEtQuestionContent.addTextChangedListener(this);
	}

	@Override
	public void initData() {
		mInflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);

		mTvTitle.setText(R.string.course_question);
		mTextNum.setText(getString(R.string.no200));
		// Falls back to 0 when the starting intent carries no "resourceId" extra.
		resourceId = getIntent().getIntExtra("resourceId", 0);
	}

	private void commit() {
		String questionContent = mEtQuestionContent.getText().toString();
		// The same 6-character minimum drives the commit button's colour in onTextChanged; an
		// empty text also fails here.
		if (TextUtils.isEmpty(questionContent) || questionContent.length() < 6) {
			ToastUtil.show(this, R.string.not_null_comment_content);
		} else {
			// 防止用户的频繁点击屏幕，导致上传重复的数据
			mTvCommitQuestion.setEnabled(false);

			Map<String, String> params = new HashMap<String, String>();
			params.put("method", "addAnswerNote");
			params.put("resId", String.valueOf(resourceId));
			params.put("content", questionContent);
			// Joined server file names, or an empty string when no picture was uploaded.
			params.put("uploadpic", connectString());

			NetService.getInstance().request(this,
					"ServiceHandler/AnswerNoteHandler.ashx", params,
					new Response.Listener<JSONObject>() {
						@Override
						public void onResponse(JSONObject response) {
							parseData(response);
							// 失能的按钮又回复可用状态
							mTvCommitQuestion.setEnabled(true);
						}
					}, new Response.ErrorListener() {
						@Override
						public void onErrorResponse(VolleyError error) {
							ToastUtil.show(QuestionActivity.this, R.string.commit_failure);
							LogUtil.i("whw", "NormalPostRequest getMessage ="
									+ error.getMessage());
							// The form stays open with its text and images, so the user can
							// commit again.
							mTvCommitQuestion.setEnabled(true);
						}
					});
		}
	}

	@Override
	public void onStop() {
		super.onStop();
		// Requests sent with this activity as their first argument are handed to cancleRequest
		// when the activity leaves the screen.
		NetService.getInstance().cancleRequest(this);
	}

	/**
	 * Joins the uploaded file names with ';' and puts no separator after the last one, e.g.
	 * ["a.jpg", "b.jpg"] gives "a.jpg;b.jpg" and an empty list gives "".
	 */
	private String connectString() {
		int size = paths.size();
		// 将请求的参数进行拼接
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

	/**
	 * 解析JSONObject
	 * 
	 * @param response
	 */
	private void parseData(JSONObject response) {
		LogUtil.i("whw", "addQuestion response=" + response.toString());
		try {
			String result = response.getString("result");
			
			// Only a success closes the form. A response without "result" throws and is only
			// logged, so no toast shows and the form stays open, as after a failure.
			if ("success".equals(result)) {
				ToastUtil.show(this, R.string.commit_success);
				finish();
			} else {
				ToastUtil.show(this, R.string.commit_failure);
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.tv_cancle:
			finish();
			break;
		case R.id.tv_commit:
			commit();
			break;
		case R.id.iv_add_image:
			// The file is created before the dialog opens so that the camera result (request code
			// 2) can later read the picture from it.
			file = CompressImageUtil.createPicture(this);
			// The limit is checked against the shared counter, which also counts uploads that have
			// not yet answered.
			if (NewSpeakingActivity.imageCount < 3) {
				DialogUtil.createDialog(this, mInflater, file, false);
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

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Request code 1 brings a batch of picture paths in the "moreImagePath" extra; request
		// code 2 means the picture was written to the file created in onClick.
		switch (requestCode) {
		case 1:
			switch (resultCode) {
			case RESULT_OK:
				if (null != data) {
					// One loading dialog covers the whole batch, and every upload callback
					// dismisses it.
					loadingDialog = new LoadingDialog(this,
							getString(R.string.uploading_image));
					loadingDialog.show();

					String[] filePaths = data
							.getStringArrayExtra("moreImagePath");
					for (int i = 0; i < filePaths.length; i++) {
						// The counter rises before the upload starts, so a quick second tap on the
						// add button already sees the new count.
						NewSpeakingActivity.imageCount++;

						File f = CompressImageUtil.scal(
								Uri.parse(filePaths[i]), this);
						upload(f.getAbsolutePath());
					}
				}
				break;
			default:
			}
			break;
		case 2:
			switch (resultCode) {
			case RESULT_OK:
				// 拿到路径后做一些操作：显示图片和向服务器提交
				loadingDialog = new LoadingDialog(this,
						getString(R.string.uploading_image));
				loadingDialog.show();

				NewSpeakingActivity.imageCount++;

				File f = CompressImageUtil.scal(
						Uri.parse(file.getAbsolutePath()), this);
				upload(f.getAbsolutePath());
				break;
			default:
			}
			break;
		default:
		}
	}

	/**
	 * Uploads one compressed picture. Only a reply carrying "fileName" is recorded: the name goes
	 * into paths and the local path into filePaths. On failure the counter bump made by the caller
	 * is undone. The dialog is dismissed on both outcomes.
	 */
	private void upload(final String path) {
		try {
			FileUploadService.getInstance().uploadFile(this, path,
					new AsyncHttpResponseHandler() { // 回调

						@Override
						public void onFailure(int statusCode, Header[] headers,
								byte[] responseBody, Throwable error) {
							NewSpeakingActivity.imageCount--;

							ToastUtil.show(QuestionActivity.this,
									R.string.upload_image_fail, Toast.LENGTH_SHORT);
							loadingDialog.dismiss();
						}

						@Override
						public void onSuccess(int statusCode, Header[] headers,
								byte[] responseBody) {
							// A fourth picture that reaches this point is not recorded; only the
							// limit toast is shown.
							if (paths.size() < 3) {
								try {
									JSONObject obj = new JSONObject(new String(responseBody));
									// getString throws before anything is added, so a reply
									// without "fileName" leaves both lists unchanged and still
									// aligned.
									paths.add(obj.getString("fileName"));

									HashMap<String, Object> hash = new HashMap<String, Object>();
									hash.put("filePath", path);
									hash.put("isLocal", true);
									filePaths.add(hash);
								} catch (JSONException e) {
									e.printStackTrace();
								}

								// Redraws the whole attached-picture list, not only the new
								// picture.
								ImageUtil.loadImage(QuestionActivity.this,
										filePaths);
							} else {
								StringBuffer sbf = new StringBuffer();
								sbf.append(getString(R.string.no_than_three))
										.append(3).append(getString(R.string.zhang));
								ToastUtil.show(QuestionActivity.this,
										sbf.toString());
							}
							loadingDialog.dismiss();
						}
					});
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	public void delete(int position) {
		paths.remove(position);
		filePaths.remove(position);
		NewSpeakingActivity.imageCount--;
	}

	@Override
	public void beforeTextChanged(CharSequence s, int start, int count,
			int after) {

	}

	@Override
	public void onTextChanged(CharSequence s, int start, int before, int count) {
		int length = mEtQuestionContent.getText().length();
		// The counter shows how many characters remain: if the resource parses to N and 7
		// characters are typed, it shows N − 7.
		int totalLength = Integer.parseInt(getString(R.string.no200));
		if (length >= 6) {
			mTvCommitQuestion.setTextColor(Color.parseColor("#ffffff"));
		} else {
			// Semi-transparent white (alpha aa) while the text is shorter than the 6 characters
			// commit() requires.
			mTvCommitQuestion.setTextColor(Color.parseColor("#aaffffff"));
		}
		mTextNum.setText(new StringBuilder().append(totalLength - length)
				.toString());
	}

	@Override
	public void afterTextChanged(Editable s) {

	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Clears the shared counter so the next form starts from zero attached pictures.
		NewSpeakingActivity.imageCount = 0;
	}

}
