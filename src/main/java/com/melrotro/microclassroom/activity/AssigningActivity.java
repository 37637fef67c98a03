/*
 * Lets a user pick a class and a course, type a title and content, attach up to three images, and
 * post the result as a task to the server. On creation it loads class names and the current user's
 * courses into parallel name and id arrays that feed two dropdown popups, and picking an entry
 * stores its id. Gallery or camera images are compressed and uploaded one at a time; each returned
 * file name joins paths, and at commit these are joined into the "pictures" parameter. The image
 * count lives in the static NewSpeakingActivity.imageCount: it goes up before each upload, down on
 * upload failure or delete, and back to zero on destroy. A successful commit sends the new task's
 * id, title, time and course name back through setResult and closes the screen.
 */
package com.melrotro.microclassroom.activity;

import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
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
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.melrotro.microclassroom.adapter.AbstractSpinerAdapter;
import com.melrotro.microclassroom.adapter.CustemSpinerAdapter;
import com.melrotro.microclassroom.bean.User;
import com.melrotro.microclassroom.customview.LoadingDialog;
import com.melrotro.microclassroom.customview.SpinerPopWindow;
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
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AssigningActivity extends BaseActivity implements View.OnClickListener,
		DeleteImage, TextWatcher {

	private TextView mTvClassName, butAssign;
	private RelativeLayout mBtnDropDown;
	private SpinerPopWindow mSpinerPopWindow;
	private AbstractSpinerAdapter mAdapter;
	private TextView mTvCourseName;
	private RelativeLayout mBtnDropDown_course;
	private SpinerPopWindow mSpinerPopWindow_course;
	private AbstractSpinerAdapter mAdapter_course;
	private ImageView ivBack;

	/**
	 * Name and id arrays are filled together from the same JSON entries, so index i of classData
	 * matches index i of classId. They start empty so the length checks in onClick and the item
	 * listeners show a toast instead of indexing into nothing.
	 */
	private String[] classData = new String[0], courseData = new String[0], classId = new String[0],
			courseId = new String[0];
	/**
	 * Selected ids stay null until a list loads or an entry is picked, and onClick refuses to
	 * commit while either is empty.
	 */
	private String courseid, classid;
	/**
	 * Maximum rows the dropdown shows before it stops growing; with 8 classes the popup is still
	 * only 5 rows tall.
	 */
	private int showCount = 5; // 需要显示的条数

	private LayoutInflater mInflater;
	private ImageView mIvAdd;

	private EditText edtTitle, edtContent;

	private static final int ASSIGMENT_RESULT_ASSIGING = 2;
	/**
	 * paths holds server file names and filePaths holds local paths for the thumbnails; both are
	 * appended in the same step, so delete(position) can remove the same index from each.
	 */
	private List<String> paths = new ArrayList<String>();
	private List<HashMap<String, Object>> filePaths = new ArrayList<HashMap<String, Object>>();
	/**
	 * Output file for the camera, created once in onCreate, handed to DialogUtil and read back
	 * when request code 2 returns.
	 */
	private File tempFile;
	private User user;
	private LoadingDialog loadingDialog;
	/**
	 * Name of the selected course, returned to the caller as "where".
	 */
	private String cName;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_assigning);
		mInflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// Order matters: initView reads the user that loadCourseName needs, and setupViews creates
		// the text views and adapters that the load responses write to, so both must run before
		// initData.
		tempFile = CompressImageUtil.createPicture(this);
		initView();
		setupViews();
		initData();

	}

	@Override
	public void initView() {
		user = application.getCurrentUser();
		edtTitle = (EditText) findViewById(R.id.assigning_title);
		edtContent = (EditText) findViewById(R.id.assigning_content);
		ivBack = (ImageView) findViewById(R.id.iv_back);
		butAssign = (TextView) findViewById(R.id.assiging_commit);
		mIvAdd = (ImageView) findViewById(R.id.iv_add_image);
		ivBack.setOnClickListener(this);
		butAssign.setOnClickListener(this);
		mIvAdd.setOnClickListener(this);
		edtTitle.addTextChangedListener(this);
	}

	@Override
	public void initData() {
		loadClassName();
		loadCourseName();
	}

	/**
	 * Each dropdown pairs a popup with its own adapter; the adapter is only attached to the popup
	 * once its list has loaded.
	 */
	private void setupViews() {
		mTvClassName = (TextView) findViewById(R.id.assign_class_name);
		mBtnDropDown = (RelativeLayout) findViewById(R.id.assign_spinner_classname);
		mBtnDropDown.setOnClickListener(this);
		mSpinerPopWindow = new SpinerPopWindow(this);
		mAdapter = new CustemSpinerAdapter(this);
		mSpinerPopWindow
				.setItemListener(new AbstractSpinerAdapter.IOnItemSelectListener() {
					@Override
					public void onItemClick(int pos) {
						// Only store a selection when the list actually loaded, since pos indexes
						// the id array directly.
						if (classData.length > 0) {
							classid = classId[pos];
							setData(pos, classData, mTvClassName);
						}
					}
				});

		mTvCourseName = (TextView) findViewById(R.id.assign_course_name);
		mBtnDropDown_course=(RelativeLayout)findViewById(R.id.assign_spinner_coursename);
		mBtnDropDown_course.setOnClickListener(this);
		mSpinerPopWindow_course = new SpinerPopWindow(this);
		mAdapter_course = new CustemSpinerAdapter(this);
		mSpinerPopWindow_course
				.setItemListener(new AbstractSpinerAdapter.IOnItemSelectListener() {
					@Override
					public void onItemClick(int pos) {
						if (courseData.length > 0) {
							courseid = courseId[pos];
							cName = courseData[pos];
							setData(pos, courseData, mTvCourseName);
						}
					}
				});

	}

	/**
	 * Asks ClassHandler for all class names. A non-empty DataList replaces both arrays and
	 * preselects the first entry; an empty list leaves the previous arrays and selection
	 * untouched. A missing key raises JSONException, which shows the load-failure toast.
	 */
	public void loadClassName() {
		Map<String, String> params = new HashMap<String, String>();
		params.put("method", "getClassName");
		NetService.getInstance().request(this,
				"ServiceHandler/ClassHandler.ashx", params,
				new Response.Listener<JSONObject>() {
					@Override
					public void onResponse(JSONObject response) {
						try {
							LogUtil.i("dbz", response.toString());
							JSONArray jsonArr = response.getJSONArray("DataList");
							LogUtil.i("dbz", jsonArr.length() + "");
							if (jsonArr.length() > 0) {
								classData = new String[jsonArr.length()];
								classId = new String[jsonArr.length()];

								for (int i = 0; i < jsonArr.length(); i++) {
									classData[i] = jsonArr.getJSONObject(i).getString("ClassName");
									classId[i] = jsonArr.getJSONObject(i).getString("Id");
								}
								classid = classId[0];
								mTvClassName.setText(jsonArr.getJSONObject(0).getString("ClassName"));
								mAdapter.refreshData(classData, 0);
								mSpinerPopWindow.setAdapter(mAdapter);
							}
						} catch (JSONException e) {
							ToastUtil.show(AssigningActivity.this,
									R.string.load_fail, Toast.LENGTH_SHORT);
							e.printStackTrace();
						}
					}
				}, new Response.ErrorListener() {

					@Override
					public void onErrorResponse(VolleyError error) {
						ToastUtil.show(AssigningActivity.this,
								R.string.load_fail, Toast.LENGTH_SHORT);
						Log.e("dbz", "NormalPostRequest getMessage =" + error.getMessage());
					}
				});
	}

	/**
	 * Same flow as loadClassName, but courses are filtered by the current user's id, and the first
	 * course's name is also kept in cName.
	 */
	public void loadCourseName() {
		Map<String, String> params = new HashMap<String, String>();
		params.put("method", "getCourseName");
		params.put("userId", user.getUserId());
		NetService.getInstance().request(this,
				"ServiceHandler/CourseHandler.ashx", params,
				new Response.Listener<JSONObject>() {
					@Override
					public void onResponse(JSONObject response) {
						try {
							LogUtil.i("dbz", response.toString());
							JSONArray jsonArr = response.getJSONArray("DataList");
							if (jsonArr.length() > 0) {
								courseData = new String[jsonArr.length()];
								courseId = new String[jsonArr.length()];

								for (int i = 0; i < jsonArr.length(); i++) {
									courseData[i] = jsonArr.getJSONObject(i).getString("CourseName");
									courseId[i] = jsonArr.getJSONObject(i).getString("Id");
								}
								courseid = courseId[0];
								cName = courseData[0];
								mTvCourseName.setText(jsonArr.getJSONObject(0).getString("CourseName"));
								mAdapter_course.refreshData(courseData, 0);
								mSpinerPopWindow_course.setAdapter(mAdapter_course);
							}
						} catch (JSONException e) {
							ToastUtil.show(AssigningActivity.this,
									R.string.load_fail, Toast.LENGTH_SHORT);
							e.printStackTrace();
						}
					}
				}, new Response.ErrorListener() {

					@Override
					public void onErrorResponse(VolleyError error) {
						ToastUtil.show(AssigningActivity.this,
								R.string.load_fail, Toast.LENGTH_SHORT);
						Log.e("dbz", "NormalPostRequest getMessage =" + error.getMessage());
					}
				});
	}

	/**
	 * Reads the title and content again at send time and sends the selected ids plus the
	 * semicolon-joined image names. The caller must have shown loadingDialog first, because both
	 * listeners dismiss it.
	 */
	public void commitAssignment() {
		String title = edtTitle.getText().toString();
		String content = edtContent.getText().toString();
		Map<String, String> params = new HashMap<String, String>();
		params.put("method", "addTask");
		params.put("title", title);
		params.put("content", content);
		params.put("courseId", courseid);
		params.put("classId", classid);
		params.put("pictures", this.connectString());
		NetService.getInstance().request(this,
				"ServiceHandler/TaskHandler.ashx", params,
				new Response.Listener<JSONObject>() {
					@Override
					public void onResponse(JSONObject response) {
						loadingDialog.dismiss();
						try {
							LogUtil.i("dbz", response.toString());
							// An "isExist" result only shows a toast, and the screen stays open so
							// the user can change the input.
							if ("isExist".equals(response.getString("result"))) {
								ToastUtil.show(AssigningActivity.this,
										R.string.assigning_is_exist,
										Toast.LENGTH_SHORT);
							} else {
								ToastUtil.show(AssigningActivity.this,
										R.string.assigning_success,
										Toast.LENGTH_SHORT);

								Intent intent = new Intent();
								// The new id is read from "IsSuccess" and the time from "result",
								// so a response such as {"IsSuccess":"12","result":"…"} returns 12
								// as the id.
								intent.putExtra("id", response.getString("IsSuccess"));
								intent.putExtra("title", edtTitle.getText().toString());
								intent.putExtra("time", response.getString("result"));
								LogUtil.i("dbz", "where=" + AssigningActivity.this.cName);
								intent.putExtra("where", AssigningActivity.this.cName);
								setResult(ASSIGMENT_RESULT_ASSIGING, intent);
								finish();
							}
						} catch (JSONException e) {
							ToastUtil.show(AssigningActivity.this,
									R.string.assigning_fail, Toast.LENGTH_SHORT);
							e.printStackTrace();
						}
					}
				}, new Response.ErrorListener() {

					@Override
					public void onErrorResponse(VolleyError error) {
						ToastUtil.show(AssigningActivity.this,
								R.string.assigning_fail, Toast.LENGTH_SHORT);
						loadingDialog.dismiss();
						Log.e("dbz", "NormalPostRequest getMessage =" + error.getMessage());
					}
				});
	}

	/**
	 * Joins the uploaded names with ";" and no trailing separator: ["a.jpg","b.jpg"] gives
	 * "a.jpg;b.jpg", and no images gives an empty string.
	 */
	private String connectString() {
		int size = paths.size();
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < size; i++) {
			if (i != size - 1)
				sb.append(paths.get(i) + ";");
			else {
				sb.append(paths.get(i));
			}
		}

		return sb.toString();
	}

	private void setData(int pos, String[] str, TextView t) {
		if (pos >= 0 && pos <= str.length) {
			t.setText(str[pos]);
		}
	}

	/**
	 * Uses the button's height as the row height: with a 40px button, 3 entries give 120px and 8
	 * entries are capped at 5 rows, 200px. The popup is as wide as the button and opens below it.
	 */
	private void showSpinWindow(SpinerPopWindow s, RelativeLayout btn,
			int dataLength) {
		if (dataLength < showCount) {
			s.setHeight(btn.getHeight() * dataLength);
		} else {
			s.setHeight(btn.getHeight() * showCount);
		}
		s.setWidth(btn.getWidth());
		s.showAsDropDown(btn);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.assiging_commit:
			// The class, the course and a non-empty title are required; the content may be empty.
			if (TextUtils.isEmpty(classid) || TextUtils.isEmpty(courseid)
					|| TextUtils.isEmpty(edtTitle.getText())) {
				ToastUtil.show(this, R.string.assigning_all_not_null,
						Toast.LENGTH_SHORT);
			} else {
				// A new dialog is created for each commit and kept in the field so the response
				// listeners can dismiss it.
				loadingDialog = new LoadingDialog(AssigningActivity.this,
						getString(R.string.committing));
				loadingDialog.show();
				commitAssignment();
			}
			break;
		case R.id.iv_back:
			finish();
			break;
		case R.id.assign_spinner_classname:
			if (classData.length > 0) {
				showSpinWindow(mSpinerPopWindow, mBtnDropDown, classData.length);
			} else {
				ToastUtil.show(AssigningActivity.this, R.string.no_class,
						Toast.LENGTH_SHORT);
			}
			break;
		case R.id.assign_spinner_coursename:
			if (courseData.length > 0) {
				showSpinWindow(mSpinerPopWindow_course, mBtnDropDown_course,
						courseData.length);
			} else {
				ToastUtil.show(AssigningActivity.this, R.string.no_course,
						Toast.LENGTH_SHORT);
			}
			break;
		case R.id.iv_add_image:
			LogUtil.i("dbz", "NewSpeakingActivity.imageCount="
					+ NewSpeakingActivity.imageCount);
			// The three-image limit is checked against the shared static counter, which already
			// includes uploads still in flight.
			if (NewSpeakingActivity.imageCount < 3) {
				DialogUtil.createDialog(this, mInflater, tempFile, false);
			} else {
				StringBuffer sbf = new StringBuffer();
				sbf.append(getString(R.string.no_than_three) + 3
						+ getString(R.string.zhang));
				ToastUtil.show(this, sbf.toString());
			}
			break;
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		switch (requestCode) {
		// The picker returns an array under "moreImagePath". Every image is counted, compressed
		// and uploaded separately, and all of them share the one loading dialog, which the first
		// upload to finish dismisses.
		case 1: // picked from the gallery
			switch (resultCode) {
			case RESULT_OK:
				if (data != null) {
					loadingDialog = new LoadingDialog(this,
							getString(R.string.uploading_image));
					loadingDialog.show();
					String[] filePaths = data.getStringArrayExtra("moreImagePath");
					for (int j = 0; j < filePaths.length; j++) {
						// Counted before the upload finishes so repeated taps cannot go past
						// three; onFailure takes the count back.
						NewSpeakingActivity.imageCount = NewSpeakingActivity.imageCount + 1;
						File f = CompressImageUtil.scal(
								Uri.parse(filePaths[j]), this);
						upload(f.getAbsolutePath());
					}
				}
				break;
			}
			break;
		// The camera wrote into tempFile, so no intent data is read; that file is compressed and
		// uploaded.
		case 2: // taken with the camera
			switch (resultCode) {
			case RESULT_OK:

				loadingDialog = new LoadingDialog(this,
						getString(R.string.uploading_image));
				loadingDialog.show();
				NewSpeakingActivity.imageCount = NewSpeakingActivity.imageCount + 1;
				File f = CompressImageUtil.scal(
						Uri.parse(tempFile.getAbsolutePath()), this);
				upload(f.getAbsolutePath());

				break;
			}
			break;
		}
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
	}

	/**
	 * Uploads one compressed file. On failure it lowers the counter and shows a toast. On success
	 * it reads the body as text: text containing "error" shows the size warning, and text
	 * containing "fileName" is parsed and added to both lists before the thumbnails are redrawn.
	 * Exceptions thrown while starting the upload are only logged.
	 */
	private void upload(final String path) {
		try {
			FileUploadService.getInstance().uploadFile(this, path,
					new AsyncHttpResponseHandler() {

						@Override
						public void onFailure(int statusCode, Header[] headers,
								byte[] responseBody, Throwable error) {
							NewSpeakingActivity.imageCount = NewSpeakingActivity.imageCount - 1;

							ToastUtil.show(AssigningActivity.this,
									R.string.upload_image_fail,
									Toast.LENGTH_SHORT);
							loadingDialog.dismiss();
						}

						@Override
						public void onSuccess(int statusCode, Header[] headers,
								byte[] responseBody) {
							loadingDialog.dismiss();
							// A second cap, separate from the counter: once three names are
							// stored, further successful uploads are not kept and only show the
							// limit message.
							if (paths.size() < 3) {
								try {
									String str = new String(responseBody);
									if (str.contains("error")) {
										ToastUtil.show(
												AssigningActivity.this,
												getString(R.string.big_picture_warning));
									} else if (str.contains("fileName")) {
										JSONObject obj = new JSONObject(str);
										paths.add(obj.getString("fileName"));
										HashMap<String, Object> hash = new HashMap<String, Object>();
										hash.put("filePath", path);
										hash.put("isLocal", true);
										filePaths.add(hash);
										ImageUtil.loadImage(
												AssigningActivity.this,
												filePaths);
									}
								} catch (JSONException e) {
									e.printStackTrace();
								}
							} else {
								StringBuffer sbf = new StringBuffer();
								sbf.append(getString(R.string.no_than_three)
										+ 3 + getString(R.string.zhang));
								ToastUtil.show(AssigningActivity.this,
										sbf.toString());
							}
						}
					});
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Called with a thumbnail index; the same index is removed from both aligned lists and the
	 * shared counter goes down so another image can be added.
	 */
	@Override
	public void delete(int position) {
		paths.remove(position);
		filePaths.remove(position);
		NewSpeakingActivity.imageCount = NewSpeakingActivity.imageCount - 1;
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
		// A non-empty title shows the commit text in opaque white, and an empty one in white with
		// "aa" alpha, so it looks dimmed.
		int length = edtTitle.getText().length();
		if (length > 0) {
			butAssign.setTextColor(Color.parseColor("#ffffff"));
		} else {
			butAssign.setTextColor(Color.parseColor("#aaffffff"));
		}
	}

	@Override
	public void onStop() {
		super.onStop();
		// Requests started with this activity are cancelled when it stops, so their listeners do
		// not update this screen afterwards.
		NetService.getInstance().cancleRequest(this);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Resets the shared counter so the next screen that uses it starts with no images.
		NewSpeakingActivity.imageCount = 0;
	}
}
