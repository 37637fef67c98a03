/*
 * Shows the signed-in user's profile and lets them edit it. Text fields open
 * ModifyUserinfoActivity for a result. Sex and identity are picked in a two-button dialog. The
 * avatar goes through a pick or camera step, a square crop, an upload and then a server update.
 * Every direct change goes through getNetService, whose success callback reads the shared type,
 * sexIndex, identityIndex and pictureName fields to decide what to apply locally, then stores the
 * user in the application and in SharedPreferences via saveUser. initView must run before
 * initData, because initData fills the views that initView looks up.
 */
package com.melrotro.microclassroom.activity;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Base64;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.WindowManager.LayoutParams;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.lidroid.xutils.HttpUtils;
import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.ResponseInfo;
import com.lidroid.xutils.http.callback.RequestCallBack;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.melrotro.microclassroom.bean.User;
import com.melrotro.microclassroom.service.FileUploadService;
import com.melrotro.microclassroom.service.NetService;
import com.melrotro.microclassroom.util.CompressImageUtil;
import com.melrotro.microclassroom.util.ConstantUtil;
import com.melrotro.microclassroom.util.DialogUtil;
import com.melrotro.microclassroom.util.ImageUtil;
import com.melrotro.microclassroom.util.LogUtil;
import com.melrotro.microclassroom.util.ToastUtil;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.ObjectOutputStream;
import java.util.HashMap;
import java.util.Map;

import org.apache.http.Header;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 用户信息
 * 
 */
public class UserinfoActivity extends BaseActivity implements OnClickListener {
	private ImageView ivBack;
	private ImageView ivPicture;
	private TextView tvName, tvsex, tvEmail, tvPhone, tvNickname, tvDepartmentName, tvDepartment, user_info_id,user_info_school;
	private RelativeLayout layoutName, layoutSex, layoutEmail, layoutPhone, layout_depart,user_info_layout_id,user_info_layout_school;
	private LayoutInflater mInflater;
	private String[] sex, identity;

	/**
	 * Camera target and crop source for the avatar. It is created once in onCreate, handed to
	 * DialogUtil.createDialog, and reused by the camera-result branch of onActivityResult.
	 */
	private File tempFile;
	private static final int PHOTO_REQUEST_CUT = 3;// 结果
	/**
	 * Request codes given to startActivityForResult and matched in onActivityResult, one per
	 * editable text field, so the returned value lands in the right TextView.
	 */
	private static final int INFO_REQUEST_NICKNAME = 4;// 修改用户信息
	private static final int INFO_REQUEST_NAME = 5;// 修改用户信息
	private static final int INFO_REQUEST_EMAIL = 6;
	private static final int INFO_REQUEST_PHONE = 7;
	/**
	 * A result code, not a request code: the text-field branches accept a returned "value" extra
	 * only when the editor finishes with this code.
	 */
	private static final int INFO_RESULT_VALUE = 8;
	private static final int INFO_REQUEST_SCHOOL = 9;

	/**
	 * Field name of the request in flight ("sex", "picture" or "identity"). The getNetService
	 * callback reads it when the reply arrives, so it reflects the most recent request sent.
	 */
	private String type;
	/**
	 * True when the user's school is null or empty. Only then does the identity row react to
	 * clicks.
	 */
	private boolean schoolMissing;
	/**
	 * Positions in the sex and identity arrays chosen in the dialogs. On success, the reply
	 * handler copies the value at that position into the user and the view.
	 */
	private int sexIndex = 0;
	private int identityIndex = 0;
	private User user;

	/**
	 * Server-side file name of the uploaded avatar, taken from the upload reply and sent by
	 * modifyPicture. It stays empty until an upload reply parses.
	 */
	private String pictureName = "";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_userinfo);
		// Created before initView and initData so the picture dialog always has a file to hand to
		// the camera.
		tempFile = CompressImageUtil.createPicture(this);

		initView();
		initData();
	}

	@Override
	public void initView() {

		// The same User object is later mutated on successful updates, then passed to
		// application.setUser and saveUser.
		user = application.getCurrentUser();

		// With a null school, !"".equals(null) is true but the null test fails, so the else branch
		// runs. With "" the first test fails. Both cases set schoolMissing to true.
		if (!"".equals((user.getSchool())) && user.getSchool() != (null)) {
			schoolMissing = false;
		} else {
			schoolMissing = true;
		}

		user_info_id = (TextView) findViewById(R.id.user_info_id);
		user_info_school=(TextView) findViewById(R.id.user_info_school);
		user_info_layout_id=(RelativeLayout) findViewById(R.id.user_info_layout_id);
		user_info_layout_school=(RelativeLayout) findViewById(R.id.user_info_layout_school);
		tvNickname = (TextView) findViewById(R.id.user_info_nickname);
		tvName = (TextView) findViewById(R.id.user_info_name);
		tvsex = (TextView) findViewById(R.id.user_info_sex);
		tvEmail = (TextView) findViewById(R.id.user_info_email);
		tvPhone = (TextView) findViewById(R.id.user_info_phone);
		tvDepartmentName = (TextView) findViewById(R.id.user_info_department_name);
		tvDepartment = (TextView) findViewById(R.id.user_info_department);
		layoutName = (RelativeLayout) findViewById(R.id.user_info_layout1);
		layoutSex = (RelativeLayout) findViewById(R.id.user_info_layout2);
		layoutEmail = (RelativeLayout) findViewById(R.id.user_info_layout3);
		layoutPhone = (RelativeLayout) findViewById(R.id.user_info_layout4);
		layout_depart = (RelativeLayout) findViewById(R.id.user_info_depart_name_layout);
		ivBack = (ImageView) findViewById(R.id.iv_back);
		ivPicture = (ImageView) findViewById(R.id.user_info_picture);
		mInflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);

		ivBack.setOnClickListener(this);
		tvNickname.setOnClickListener(this);
		ivPicture.setOnClickListener(this);
		layoutName.setOnClickListener(this);
		layoutSex.setOnClickListener(this);
		layoutEmail.setOnClickListener(this);
		layoutPhone.setOnClickListener(this);
		// Identity can be changed only while the school is missing, so the listener is attached
		// only in that case.
		if (schoolMissing) {
			user_info_layout_id.setOnClickListener(this);
		}
		user_info_layout_school.setOnClickListener(this);
	}

	@Override
	public void initData() {
		// Sex values come from the same string resources the dialog shows, so the stored value
		// matches the chosen label. Identity values are sent to the server unchanged by chooseId.
		sex = new String[] { getString(R.string.man), getString(R.string.female) };
		identity = new String[] { "老师", "学生" };
		tvName.setText(user.getUserName());
		tvNickname.setText(user.getNickName());
		// Only an identity of "老师" displays as "教师". Every other value, including "游客", displays
		// as "学生".
		user_info_id.setText("老师".equals(application.getCurrentUser().getIdentity())?"教师":"学生");
		user_info_school.setText(application.getCurrentUser().getSchool());
		if ("".equals(user.getUserEmail()))
			tvEmail.setText("");
		else
			tvEmail.setText(user.getUserEmail());
		// An empty sex shows the "please choose" prompt instead of a blank.
		if ("".equals(user.getUserSex()))
			tvsex.setText(getString(R.string.please_choose));
		else
			tvsex.setText(user.getUserSex());
		if ("".equals(user.getUserTelephone()))
			tvPhone.setText("");
		else
			tvPhone.setText(user.getUserTelephone());
		isShowClass();
		// The avatar is read from the local pictures directory by file name. Only when that file
		// is absent is downloadPicture asked to fetch it.
		if (!TextUtils.isEmpty(user.getPicture())) {
			File file = new File(ImageUtil.picturesPath(this).getAbsoluteFile() + File.separator + user.getPicture());
			if (file.exists()) {
				try {
					Bitmap bitmap = BitmapFactory.decodeStream(new FileInputStream(file));
					ivPicture.setImageBitmap(bitmap);
				} catch (FileNotFoundException e) {
					e.printStackTrace();
				}

			} else {

				downloadPicture(user.getPicture());

			}
		}
	}

	/**
	 * 显示班级
	 */
	public void isShowClass() {
		// Identity decides both the row label and which field fills it. The row is hidden when
		// that field is empty or the user is "游客". Any other identity leaves the row as laid out.
		if ("学生".equals(user.getIdentity())) {
			tvDepartmentName.setText(getString(R.string.user_info_class));
			if (TextUtils.isEmpty(user.getClassName())) {
				layout_depart.setVisibility(View.GONE);
			} else {
				tvDepartment.setText(user.getClassName());
			}

		} else if ("老师".equals(user.getIdentity())) {
			tvDepartmentName.setText(getString(R.string.user_info_department));
			if (TextUtils.isEmpty(user.getDepartment())) {
				layout_depart.setVisibility(View.GONE);
			} else {
				tvDepartment.setText(user.getDepartment());
			}
		} else if ("游客".equals(user.getIdentity())) {
			layout_depart.setVisibility(View.GONE);
		}
	}

	@Override
	public void onClick(View v) {
		// One Intent is shared by all branches. Only the editor branches give it a class and
		// extras.
		Intent intent = new Intent();
		switch (v.getId()) {
		case R.id.iv_back:
			finish();
			break;
		case R.id.user_info_picture:
			choosePicture();
			break;
		case R.id.user_info_nickname:
			intent.setClass(this, ModifyUserinfoActivity.class);
			intent.putExtra("type", "nickname");
			// The current text is passed as "name" so the editor can start from the shown value.
			intent.putExtra("name", tvNickname.getText().toString());
			startActivityForResult(intent, INFO_REQUEST_NICKNAME);
			break;
		case R.id.user_info_layout1:
			intent.setClass(this, ModifyUserinfoActivity.class);
			intent.putExtra("type", "name");
			intent.putExtra("name", tvName.getText().toString());
			startActivityForResult(intent, INFO_REQUEST_NAME);
			break;
		case R.id.user_info_layout2:
			chooseSex();
			break;
		case R.id.user_info_layout_id:
			chooseId();
			break;
		case R.id.user_info_layout3:
			// Email can be set only while it is empty. Once bound, a click just shows a toast; the
			// phone row below follows the same rule.
			if ("".equals(user.getUserEmail())) {
				intent.setClass(this, ModifyUserinfoActivity.class);
				intent.putExtra("type", "email");
				startActivityForResult(intent, INFO_REQUEST_EMAIL);
			} else {
				ToastUtil.show(this, R.string.setting_binding_email, Toast.LENGTH_SHORT);
			}
			break;
		case R.id.user_info_layout4:
			if ("".equals(user.getUserTelephone())) {
				intent.setClass(this, ModifyUserinfoActivity.class);
				intent.putExtra("type", "phone");
				startActivityForResult(intent, INFO_REQUEST_PHONE);
			} else {
				ToastUtil.show(this, R.string.setting_binding_phone, Toast.LENGTH_SHORT);
			}
			break;
		case R.id.user_info_layout_school:
			intent.setClass(this, ModifyUserinfoActivity.class);
			intent.putExtra("type", "school");
			// The school editor receives the displayed school under the "school" extra, not
			// "name".
			intent.putExtra("school", user_info_school.getText().toString());
			startActivityForResult(intent, INFO_REQUEST_SCHOOL);
			break;
		default:
			break;
		}
	}

	/**
	 * 选择图片
	 */
	public void choosePicture() {
		// The dialog gets tempFile so a camera capture writes where the TAKE_PHOTO_WITH_DATA
		// branch expects to find it.
		DialogUtil.createDialog(UserinfoActivity.this, mInflater, tempFile, true);
	}

	/**
	 * 跟新图片
	 */
	public void modifyPicture() {
		// Called only after an upload succeeds. It sends the server file name in pictureName, and
		// type "picture" makes the reply handler store that name on the user.
		type = "picture";
		Map<String, String> map = new HashMap<String, String>();
		map.put("method", "modifyUserInfo");
		map.put("id", user.getUserId());
		map.put("field", type);
		map.put("value", pictureName);
		getNetService(map);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {

		switch (requestCode) {
		// A gallery pick is cropped only on RESULT_OK with a non-null Intent. Cancelling falls
		// through silently.
		case ConstantUtil.RESULT_LOAD_IMAGE:// 访问相册完成回调
			switch (resultCode) {
			case Activity.RESULT_OK:
				if (data != null) {
					startPhotoZoom(data.getData(), 100);
				}
				break;
			default:
				break;
			}
			break;
		case ConstantUtil.TAKE_PHOTO_WITH_DATA:// 拍照完成回调
			// This branch does not check resultCode, so it always asks for a crop of tempFile,
			// even when the camera was cancelled.
			startPhotoZoom(Uri.fromFile(tempFile), 100);
			break;
		case PHOTO_REQUEST_CUT:
			if (data != null) {
				Bundle bundle = data.getExtras();
				if (bundle != null) {
					// The crop activity puts the bitmap under "data" because startPhotoZoom sets
					// return-data to true.
					Bitmap photo = bundle.getParcelable("data"); // 这里加入bitmap处理逻辑
					Bitmap roundBitmap = CompressImageUtil.toRoundBitmap(photo);// 调用CompressImageUtil里面的方法让图片变为圆形
					// The cropped bitmap is made round, written to a file, and that file's path is
					// uploaded.
					File image = CompressImageUtil.putHeadPicture(roundBitmap, this); // 调用CompressImageUtil里面的方法将Bitmap转换为File。
					String path = image.getPath();
					upload(path);
				}
			}

			break;
		case INFO_REQUEST_NICKNAME:
			switch (resultCode) {
			// Only INFO_RESULT_VALUE carries a new value. Any other result code, such as a back
			// press, leaves the text unchanged.
			case INFO_RESULT_VALUE:
				tvNickname.setText(data.getStringExtra("value"));
				break;
			default:
				break;
			}
			break;
		case INFO_REQUEST_NAME:
			switch (resultCode) {
			case INFO_RESULT_VALUE:
				tvName.setText(data.getStringExtra("value"));
				break;
			default:
				break;
			}
			break;
		case INFO_REQUEST_EMAIL:
			switch (resultCode) {
			case INFO_RESULT_VALUE:
				tvEmail.setText(data.getStringExtra("value"));
				break;
			default:
				break;
			}
			break;
		case INFO_REQUEST_PHONE:
			switch (resultCode) {
			case INFO_RESULT_VALUE:
				tvPhone.setText(data.getStringExtra("value"));
				break;
			default:
				break;
			}
			break;
		case INFO_REQUEST_SCHOOL:
			switch (resultCode) {
			case INFO_RESULT_VALUE:
				user_info_school.setText(data.getStringExtra("value"));
				break;
			default:
				break;
			}
			break;

		default:
			break;
		}
		// The super call runs after every branch, so handled request codes are still passed on.
		super.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * 图片剪切
	 * 
	 * @param uri
	 * @param size
	 */
	private void startPhotoZoom(Uri uri, int size) {
		// Asks the system crop activity for a 1:1 square scaled to size × size pixels. With size
		// 100, the result is a 100×100 bitmap returned inline.
		Intent intent = new Intent("com.android.camera.action.CROP");
		intent.setDataAndType(uri, "image/*");
		// crop为true是设置在开启的intent中设置显示的view可以剪裁
		intent.putExtra("crop", "true");
		// aspectX aspectY 是宽高的比例
		intent.putExtra("aspectX", 1);
		intent.putExtra("aspectY", 1);
		intent.putExtra("scale", true);
		// outputX outputY 是裁剪图片宽高
		intent.putExtra("outputX", size);
		intent.putExtra("outputY", size);
		intent.putExtra("return-data", true);
		startActivityForResult(intent, PHOTO_REQUEST_CUT);
	}

	/**
	 * 上传图片到我们的服务器
	 * 
	 * @param path
	 */
	private void upload(final String path) {
		try {
			// The response arrives asynchronously. Any exception thrown while starting the upload
			// is only printed, and no toast is shown.
			FileUploadService.getInstance().uploadFile(this, path, new AsyncHttpResponseHandler() {
				@Override
				public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
					ToastUtil.show(UserinfoActivity.this, R.string.upload_image_fail, Toast.LENGTH_SHORT);

				}

				@Override
				public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
					String result = new String(responseBody);
					try {
						JSONObject obj = new JSONObject(result);
						// If the reply is not JSON with "fileName", pictureName keeps its earlier
						// value, and modifyPicture still runs with it.
						pictureName = obj.getString("fileName");
					} catch (JSONException e) {
						e.printStackTrace();
					}
					// The local file is shown right away, before the server confirms the profile
					// change.
					ImageUtil.loadLocalImage(path, ivPicture);
					modifyPicture();
				}

			});

		} catch (Exception e) {
			e.printStackTrace();
		}

	}
	
	
	/**
	 * 选择身份
	 */
	public void chooseId(){
		// Reuses the photo-choice layout, relabelling its two buttons as teacher and student.
		final Dialog dialog = new Dialog(this, R.style.Custom_Dialog);
		View contentview = mInflater.inflate(R.layout.dialog_add_image, null);
		TextView tvTeacher = (TextView) contentview.findViewById(R.id.tv_take_photo);
		tvTeacher.setText("教師");
		TextView tvStudent = (TextView) contentview.findViewById(R.id.tv_select_photo);
		tvStudent.setText("学生");
		TextView tvCancel = (TextView) contentview.findViewById(R.id.tv_cancle_add);

		tvTeacher.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				dialog.dismiss();
				type = "identity";
				// Index 0 selects "老师" and index 1 selects "学生", the values sent as the identity
				// field.
				identityIndex = 0;
				Map<String, String> map = new HashMap<String, String>();
				map.put("method", "modifyUserInfo");
				map.put("id", user.getUserId());
				map.put("field", type);
				map.put("value", identity[identityIndex]);
				getNetService(map);
			}
		});
		tvStudent.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				dialog.dismiss();
				type = "identity";
				identityIndex = 1;
				Map<String, String> map = new HashMap<String, String>();
				map.put("method", "modifyUserInfo");
				map.put("id", user.getUserId());
				map.put("field", type);
				map.put("value", identity[identityIndex]);
				getNetService(map);
			}
		});
		tvCancel.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				dialog.dismiss();
			}
		});
		dialog.setContentView(contentview);
		// 调整dialog背景大小
		DisplayMetrics metric = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(metric);
		int height = metric.heightPixels; // 屏幕高度（像素）
		int width = metric.widthPixels;
		LayoutParams layoutParams = dialog.getWindow().getAttributes();
		// Width becomes screen width minus 100 pixels; for example, a 1080-pixel-wide screen gives
		// a 980-pixel dialog. The attributes object is edited in place before show.
		layoutParams.y = (height - layoutParams.height) / 2;
		layoutParams.width = width - 100;
		dialog.show();
	}

	/**
	 * 选择性别
	 */
	public void chooseSex() {
		final Dialog dialog = new Dialog(this, R.style.Custom_Dialog);
		View contentview = mInflater.inflate(R.layout.dialog_add_image, null);
		TextView tvMan = (TextView) contentview.findViewById(R.id.tv_take_photo);
		tvMan.setText(getString(R.string.man));
		TextView tvFemale = (TextView) contentview.findViewById(R.id.tv_select_photo);
		tvFemale.setText(getString(R.string.female));
		TextView tvCancel = (TextView) contentview.findViewById(R.id.tv_cancle_add);

		tvMan.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				dialog.dismiss();
				type = "sex";
				// Index 0 picks the man string and index 1 the female string from the sex array.
				sexIndex = 0;
				Map<String, String> map = new HashMap<String, String>();
				map.put("method", "modifyUserInfo");
				map.put("id", user.getUserId());
				map.put("field", type);
				map.put("value", sex[sexIndex]);
				getNetService(map);
			}
		});
		tvFemale.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				dialog.dismiss();
				type = "sex";
				sexIndex = 1;
				Map<String, String> map = new HashMap<String, String>();
				map.put("method", "modifyUserInfo");
				map.put("id", user.getUserId());
				map.put("field", type);
				map.put("value", sex[sexIndex]);
				getNetService(map);
			}
		});
		tvCancel.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				dialog.dismiss();
			}
		});
		dialog.setContentView(contentview);
		// 调整dialog背景大小
		DisplayMetrics metric = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(metric);
		int height = metric.heightPixels; // 屏幕高度（像素）
		int width = metric.widthPixels;
		LayoutParams layoutParams = dialog.getWindow().getAttributes();
		layoutParams.y = (height - layoutParams.height) / 2;
		layoutParams.width = width - 100;
		dialog.show();
	}

	/**
	 * 通过Volley实现网络服务
	 */
	public void getNetService(Map<String, String> map) {
		// Posts the map to the user handler. The listener decides what to update from the type
		// field at reply time, not from the map it sent.
		NetService.getInstance().request(this, "ServiceHandler/UserHandler.ashx", map, new Response.Listener<JSONObject>() {

			@Override
			public void onResponse(JSONObject response) {
				try {
					if ("success".equals(response.getString("result"))) {
						ToastUtil.show(UserinfoActivity.this, R.string.modify_success, Toast.LENGTH_SHORT);
						// Only sex, picture and identity are applied here. The text fields are
						// updated in onActivityResult instead.
						if ("sex".equals(type)) {
							user.setUserSex(sex[sexIndex]);
							tvsex.setText(sex[sexIndex]);
						}

						else if ("picture".equals(type)) {
							user.setPicture(pictureName);
							LogUtil.i("dbz/pic", pictureName);
						}else if("identity".equals(type)){
							user.setIdentity(identity[identityIndex]);
							user_info_id.setText(identity[identityIndex]);
						}
						// After any successful update, the whole user object is stored in the
						// application and persisted, even for fields not changed in this reply.
						application.setUser(user);
						saveUser(user);
					} else
						ToastUtil.show(UserinfoActivity.this, R.string.modify_fail, Toast.LENGTH_SHORT);
				} catch (JSONException e) {
					// A reply without a "result" key is treated as a failure.
					ToastUtil.show(UserinfoActivity.this, R.string.modify_fail, Toast.LENGTH_SHORT);
					e.printStackTrace();
				}
			}
		}, new Response.ErrorListener() {

			@Override
			public void onErrorResponse(VolleyError error) {
				ToastUtil.show(UserinfoActivity.this, R.string.modify_fail, Toast.LENGTH_SHORT);
				Log.e("dbz", "NormalPostRequest getMessage =" + error.getMessage());
			}
		});
	};

	@Override
	public void onStop() {
		super.onStop();
		// The same activity reference passed to request() is handed over, so requests tied to this
		// screen can be dropped when it stops.
		NetService.getInstance().cancleRequest(this);
	}

	public void saveUser(User user) {
		// Java-serializes the user, Base64-encodes the bytes, and stores the string under
		// "userInfo" in the private "base64_user" preferences. A User that cannot be serialized
		// throws an IOException, which is caught and printed, so nothing is written.
		SharedPreferences mySharedP = getSharedPreferences("base64_user", MODE_PRIVATE);
		try {
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			ObjectOutputStream oos = new ObjectOutputStream(baos);
			oos.writeObject(user);
			SharedPreferences.Editor editor = mySharedP.edit();
			// 将对象放到OutputStream中
			// 将对象转换成byte数组，并将其进行base64编码
			String userBase64 = new String(Base64.encode(baos.toByteArray(), Base64.DEFAULT));
			// 将编码后的字符串写入SharedPreferences
			editor.putString("userInfo", userBase64);
			// commit writes synchronously on the calling thread; its boolean result is not
			// checked.
			editor.commit();
			oos.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	private void downloadPicture(String fileName) {
		// Uses the same path initData checked, so a completed download is found locally on the
		// next open.
		File target = new File(ImageUtil.picturesPath(this).getAbsoluteFile() + File.separator + fileName);
		LogUtil.i("dbz/downloadPicture", target.getAbsolutePath());
		if (!target.exists()) {
			// The download resumes a partial file when the server supports ranges, and keeps the
			// target name instead of renaming from the response.
			HttpUtils http = new HttpUtils();
			// 执行下载,target是下载后的存放路径
			http.download(ConstantUtil.IMAGE_BASE_URL + fileName, target.getAbsolutePath(), true, // 如果目标文件存在，接着未完成的部分继续下载。服务器不支持RANGE时将从新下载。
					false, // 如果从请求返回信息中获取到文件名，下载完成后自动重命名。
					new RequestCallBack<File>() {

						@Override
						public void onLoading(long total, long current, boolean isUploading) {
							LogUtil.i("dbz", current + "/" + total);
						}

						@Override
						public void onSuccess(ResponseInfo<File> responseInfo) {
							LogUtil.i("dbz", "downloaded:" + responseInfo.result.getPath());
							Bitmap bitmap = BitmapFactory.decodeFile(responseInfo.result.getPath());
							// A file that does not decode is deleted, so the next open retries the
							// download instead of trusting a broken cache. The delete path is
							// rebuilt from user.getPicture(), which equals fileName when called
							// from initData.
							if (bitmap != null) {
								ivPicture.setImageBitmap(bitmap);
							} else {
								File file = new File(ImageUtil.picturesPath(UserinfoActivity.this).getAbsoluteFile() + File.separator + user.getPicture());
								if (file.exists())
									file.delete();
							}
						}

						@Override
						public void onStart() {
							LogUtil.i("dbz", "conn...");
						}

						@Override
						public void onFailure(HttpException error, String msg) {
							LogUtil.i("dbz", msg);
							// On a network failure the default avatar is shown, and nothing is
							// written to the cache.
							ivPicture.setImageResource(R.drawable.default_picture);
						}
					});
		}
	}

}
