/*
 * Hosts the app's four bottom tabs and the screens reached from them, and handles profile
 * completion and exit. onCreate gets the download manager, records the screen size on the
 * application and clears leftover temp download files on a background thread. It then asks for a
 * school if the current user has none. Tab fragments are added once and afterwards only hidden or
 * shown. The all-category and one-course screens replace the container and go on the back stack,
 * which hideFragment unwinds before any tab switch. A double Back press within one second exits,
 * first offering to stop running downloads.
 */
package com.melrotro.microclassroom.activity;

import android.app.Dialog;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Base64;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.Toast;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.lidroid.xutils.exception.DbException;
import com.lidroid.xutils.http.HttpHandler;
import com.melrotro.microclassroom.bean.Category;
import com.melrotro.microclassroom.bean.DownloadInfo;
import com.melrotro.microclassroom.bean.User;
import com.melrotro.microclassroom.service.DownloadService;
import com.melrotro.microclassroom.service.NetService;
import com.melrotro.microclassroom.util.DownloadManager;
import com.melrotro.microclassroom.util.ToastUtil;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.ObjectOutputStream;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * @deprecation 实现四种不同功能的主界面
 * 底部4个Fragment分别采用add、hide、show显示隐藏，避免重复的生成Fragment浪费资源。
 */
public class MainActivity extends BaseActivity implements OnItemSelectedListener {

	/**
	 * Starts at 0, so the first Back press always lands more than a second after it and only shows
	 * the exit toast.
	 */
	private long lastTime;// 记录上次点击下退出按键的时间
	private long currentTime;// 记录此次点击退出按键的时间
	private FragmentManager manager;
	/**
	 * Rebuilt on each selection; hideFragment adds its hide operations to this same transaction
	 * before it is committed.
	 */
	private FragmentTransaction transaction;
	private IndexFragment indexFragment;
	private InformationFragment informationFragment;
	private ThemeFragment themeFragment;
	private MyInfoFragment myInfoFragment;
	private DownloadManager downloadManager;
	private Dialog dialogCache;
	private Dialog dialogSchool;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main);

		// onKeyDown and stopDownloadInfo use this to inspect and stop downloads.
		downloadManager = DownloadService.getDownloadManager(this);
		setDisplayParams();// 获取手机的宽高等信息
		// 启动一个线程删除下载的临时文件
		new Thread(new Runnable() {
			@Override
			public void run() {
				// Runs off the main thread so the deletions do not block onCreate. Only entries
				// directly inside temp/ are deleted; a non-empty subfolder stays because delete
				// fails on it.
				String path = getExternalFilesDir(null).getAbsolutePath();
				File tmpfile = new File(path + "/temp/");
				if (tmpfile.exists()) {
					File[] files = tmpfile.listFiles();
					for (File file : files) {
						file.delete();
					}
				}
			}
		}).start();

		checkSchool();
	}

	private void checkSchool() {
		// The prompt appears only when the stored school is exactly the empty string. Cancelling
		// leaves it empty, so the dialog returns the next time this activity is created.
		if ("".equals(application.getCurrentUser().getSchool())) {
			View view = getLayoutInflater().inflate(R.layout.clear, null);
			Button btn_confirm = (Button)view.findViewById(R.id.btn_confirm);
			Button btn_cancel = (Button)view.findViewById(R.id.btn_cancel);
			final RadioButton rbTeacher = (RadioButton)view.findViewById(R.id.rb1);
			final EditText et = (EditText)view.findViewById(R.id.et_school_name);
			dialogSchool = new Dialog(this, R.style.Custom_Dialog);
			dialogSchool.requestWindowFeature(Window.FEATURE_NO_TITLE);
			dialogSchool.setContentView(view);
			Window mDialogWindow = dialogSchool.getWindow();
			mDialogWindow.setGravity(Gravity.CENTER);
			DisplayMetrics dm = new DisplayMetrics();
			getWindowManager().getDefaultDisplay().getMetrics(dm);
			dialogSchool.show();

			btn_confirm.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					// An empty name keeps the dialog open and shows a toast; a name of only spaces
					// passes this check.
					if ("".equals(et.getText().toString())) {
						Toast.makeText(MainActivity.this,"请输入学校名称",Toast.LENGTH_SHORT).show();
					} else {
						dialogSchool.dismiss();
						// Two separate modifyUserInfo requests are sent, school first and then
						// identity. Identity is "老师" when rb1 is checked, otherwise "学生".
						Map<String, String> params = new HashMap<String, String>();
						params.put("method", "modifyUserInfo");
						params.put("field", "school");
						params.put("value", et.getText().toString());
						params.put("id", application.getCurrentUser().getUserId());
						getNetService(params, "school", et.getText().toString());
						Map<String, String> identityParams = new HashMap<String, String>();
						identityParams.put("method", "modifyUserInfo");
						identityParams.put("id", application.getCurrentUser().getUserId());
						identityParams.put("field", "identity");
						identityParams.put("value", rbTeacher.isChecked() ? "老师"
								: "学生");
						//此处在没完成该请求之前应放一个progressDialog
						getNetService(identityParams, "identity", rbTeacher.isChecked() ? "老师"
								: "学生");
					}
				}
			});

			btn_cancel.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					dialogSchool.dismiss();
				}
			});
		}
	}

	/**
	 * Each reply changes only the field named by type and then re-saves the whole current user. So
	 * when both school and identity succeed, whichever reply arrives last stores both values. A
	 * "result" other than "success" or "fail" does nothing.
	 */
	public void getNetService(Map<String, String> params, final String type, final String value){
		NetService.getInstance().request(this, "ServiceHandler/UserHandler.ashx", params,
				new Response.Listener<JSONObject>() {

					@Override
					public void onResponse(JSONObject response) {
						try {
							if ("success".equals(response.getString("result"))) {
								if ("identity".equals(type)) {
									application.getCurrentUser().setIdentity(value);
								} else if ("school".equals(type)) {
									application.getCurrentUser().setSchool(value);
								}
								saveUser(application.getCurrentUser());
							} else if ("fail".equals(response.getString("result"))) {
								ToastUtil.show(MainActivity.this, R.string.modify_fail, Toast.LENGTH_SHORT);
							}
						} catch (JSONException e) {
							ToastUtil.show(MainActivity.this, R.string.modify_fail, Toast.LENGTH_SHORT);
							e.printStackTrace();
						}
					}
				}, new Response.ErrorListener() {

					@Override
					public void onErrorResponse(VolleyError error) {
						ToastUtil.show(MainActivity.this, R.string.modify_fail, Toast.LENGTH_SHORT);
						Log.e("dbz", "NormalPostRequest1 getMessage ="
								+ error.getMessage());
					}
				});
	}

	/**
	 * Uses the same storage as LoginActivity.saveUser (preferences "base64_user", key "userInfo",
	 * Base64 of the serialized user), and each call replaces the previous value.
	 */
	public void saveUser(User user) {
		SharedPreferences mySharedP = getSharedPreferences("base64_user", Context.MODE_PRIVATE);
		ObjectOutputStream oos = null;
		try {
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			oos = new ObjectOutputStream(baos);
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

	@Override
	public void initView() {

	}

	@Override
	public void initData() {

	}
	/**
	 * 获取手机的宽高并写入到MyApplication里的对应字段， 
	 */
	public void setDisplayParams() {
		// Only width and height are stored on the application; the density values are only logged.
		DisplayMetrics metric = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(metric);
		int width = metric.widthPixels; // 屏幕宽度（像素）
		int height = metric.heightPixels; // 屏幕高度（像素）
		application.setScreenWidth(width);
		application.setScreenHeight(height);
		float density = metric.density; // 屏幕密度（0.75 / 1.0 / 1.5）
		int densityDpi = metric.densityDpi; // 屏幕密度DPI（120 / 160 / 240）
		Log.i("whw", "width=" + width + "  height=" + height + "  density=" + density + "  densityDpi=" + densityDpi);
	}
	/**
	 * 底部菜单的选中时择性的显示各自对应的Fragment
	 */
	@Override
	public void onItemSelected(int tabId) {
		// A new transaction is begun for every id, and manager is stored for onItemSelected(int,
		// Object) to reuse. So a tab must have been selected before that overload runs.
		manager = getFragmentManager();
		transaction = manager.beginTransaction();
		switch (tabId) {
		case R.id.index:
			// hideFragment must come before the add or show so the chosen tab is the only visible
			// one after commit. For example, going from index to my hides indexFragment, then adds
			// myInfoFragment on the first visit or shows it on later ones.
			hideFragment();
			if (indexFragment == null) {
				indexFragment = new IndexFragment();
				transaction.add(R.id.content_fragment, indexFragment);
			} else {
				transaction.show(indexFragment);
			}
			transaction.commit();// 提交
			break;
		case R.id.info:
			hideFragment();
			if (informationFragment == null) {
				informationFragment = new InformationFragment();
				transaction.add(R.id.content_fragment, informationFragment);
			} else {
				transaction.show(informationFragment);
			}
			transaction.commit();
			break;
		case R.id.other:
			hideFragment();
			if (themeFragment == null) {
				themeFragment = new ThemeFragment();
				transaction.add(R.id.content_fragment, themeFragment);
			} else {
				transaction.show(themeFragment);
			}
			transaction.commit();
			break;
		case R.id.my:
			hideFragment();
			if (myInfoFragment == null) {
				myInfoFragment = new MyInfoFragment();
				transaction.add(R.id.content_fragment, myInfoFragment);
			} else {
				transaction.show(myInfoFragment);
			}
			transaction.commit();
			break;
		case R.id.load_all:// 加载全部专题
			// Replace takes the tab fragments out of the container. addToBackStack lets iv_back or
			// hideFragment's pop bring them back with their hidden and shown states.
			transaction.replace(R.id.content_fragment, new AllCategoryFragment());
			transaction.addToBackStack(null);
			transaction.commit();
			break;
		case R.id.iv_back:
			// Pops one entry, returning from the all-category or one-course screen to whatever was
			// there before it.
			manager.popBackStack();
			break;
		case R.id.lv_one_course:// 显示微课界面
			startActivity(new Intent(this, MicroCourseTwoActivity.class));
			break;
		}
	}

	/**
	 * 将FragmentTransaction中所有Fragment的全部隐藏。
	 * 先退回被全部专题、专题课程页替换掉的标签页，它们才能再显示。
	 */
	private void hideFragment(){
		// Pops every back-stack entry synchronously, so fragments replaced by AllCategoryFragment
		// or OneCourseFragment are back in the container before the hide operations below are
		// recorded.
		manager.popBackStackImmediate(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
		if(indexFragment != null){
			transaction.hide(indexFragment);
		}
		if(informationFragment != null){
			transaction.hide(informationFragment);
		}
		if(themeFragment != null){
			transaction.hide(themeFragment);
		}
		if(myInfoFragment != null){
			transaction.hide(myInfoFragment);
		}
	}

	/**
	 * 显示一个专题中的所有课程。
	 */
	@Override
	public void onItemSelected(int tabId, Object obj) {
		switch (tabId) {
		case R.id.lv_all_category:
			// Relies on manager from the last onItemSelected(int) call. obj must be a Category,
			// since it is cast and stored as a Parcelable under "category".
			transaction = manager.beginTransaction();
			OneCourseFragment fragment = new OneCourseFragment();
			Bundle bundle = new Bundle();
			bundle.putParcelable("category", (Category) obj);
			fragment.setArguments(bundle);
			transaction.replace(R.id.content_fragment, fragment);
			// Stacks on top of the all-category entry, so one popBackStack returns to the category
			// list and hideFragment's inclusive pop clears both.
			transaction.addToBackStack(null);
			transaction.commit();
			break;
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (KeyEvent.KEYCODE_BACK == keyCode) {
			currentTime = System.currentTimeMillis();
			// For example, a press at 5000 ms with lastTime 0 gives 5000, which shows the toast
			// and sets lastTime to 5000. A press at 5600 then gives 600, so the exit path runs.
			if ((currentTime - lastTime) <= 1000) {//距离上次点击在一秒钟内
				boolean isPop = false;
				// Only a download in LOADING state brings up the confirmation; downloads in any
				// other state let the app exit directly.
				for (int i = 0; i < downloadManager.getDownloadInfoListCount(); i++) {
					if (downloadManager.getDownloadInfo(i).getState() == HttpHandler.State.LOADING) {
						isPop = true;
						break;
					}
				}
				if (isPop) {
					popClearCacheDialog();
				} else {
					System.exit(0);
				}
			} else {
				ToastUtil.show(this, R.string.exit_toast);
				lastTime = currentTime;
			}
			// Back is always consumed here, so the default handling never runs for it.
			return true;
		} else {
			return super.onKeyDown(keyCode, event);
		}
	}

	//终止所有未完成的下载
	private void stopDownloadInfo() {
		for (DownloadInfo tempDInfo : downloadManager.getDownloadInfoList()) {
			// Every download not in SUCCESS is stopped, including ones not currently loading. A
			// DbException for one download is printed and the loop moves on.
			if (tempDInfo.getState() != HttpHandler.State.SUCCESS) {
				try {
					downloadManager.stopDownload(tempDInfo);
				} catch (DbException e) {
					e.printStackTrace();
				}
			}
		}
	}
	/**
	 * 弹出退出时仍有下载任务的提示dialog
	 */
	private void popClearCacheDialog() {
		View view = getLayoutInflater().inflate(R.layout.exit_download_tip, null);
		dialogCache = new Dialog(this, R.style.Custom_Dialog);
		dialogCache.requestWindowFeature(Window.FEATURE_NO_TITLE);
		dialogCache.setContentView(view);
		Window mDialogWindow = dialogCache.getWindow();
		mDialogWindow.setGravity(Gravity.CENTER);

		Button butOk = (Button) view.findViewById(R.id.download_tip_button_ok);
		Button butCancle = (Button) view.findViewById(R.id.download_tip_button_cancel);
		butCancle.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dialogCache.dismiss();
			}
		});
		butOk.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// OK stops unfinished downloads before ending the process. Cancel only closes the
				// dialog, and lastTime keeps the earlier press, so pressing Back again within a
				// second of that press reopens this dialog.
				dialogCache.dismiss();
				stopDownloadInfo();
				System.exit(0);
			}
		});
		dialogCache.show();
	}
}
