/*
 * Runs the startup screen: it moves locally stored resource records into course-linked records,
 * checks the server version, and then logs in again with the saved account or sends the user to
 * the login screen. With no network at launch, it polls until a connection appears and then runs
 * the same steps. When the server version is newer and the user accepts the update, a login path
 * with flag 1 queues a DownloadManager download and polls its status every three seconds, opening
 * the installer once it succeeds. The saved user is a Base64-encoded serialized User kept in
 * private preferences: parseData writes it and isLogin reads it.
 */
package com.melrotro.microclassroom.activity;

import android.app.Activity;
import android.app.Dialog;
import android.app.DownloadManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.util.Base64;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.MimeTypeMap;
import android.widget.Button;
import android.widget.Toast;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.lidroid.xutils.DbUtils;
import com.lidroid.xutils.db.sqlite.Selector;
import com.lidroid.xutils.exception.DbException;
import com.melrotro.microclassroom.bean.Resource;
import com.melrotro.microclassroom.bean.ResourceDownload;
import com.melrotro.microclassroom.bean.User;
import com.melrotro.microclassroom.service.NetService;
import com.melrotro.microclassroom.util.ConstantUtil;
import com.melrotro.microclassroom.util.LogUtil;
import com.melrotro.microclassroom.util.ToastUtil;
import com.melrotro.microclassroom.util.VersionInfoUtil;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 第一个访问页面
 */
public class LoadingPageActivity extends Activity{
	
	/**
	 * Default preferences holding the pending download id under DL_ID; assigned only in
	 * updateVersion, so queryDownloadStatus relies on updateVersion having run first.
	 */
	private SharedPreferences prefs;
	private static final String DL_ID = "downloadId";
	private DownloadManager downloadManager;
	/**
	 * Bare file name of the update package taken from the server's VersionRes; the same name is
	 * used for the download destination and for the path that is checked and installed.
	 */
	private String apkName = "";
	private Dialog dialogUpdate;
	private Handler pollHandler;
	private Runnable pollRunnable;
	/**
	 * Kept in a field so the retry loop can cancel its own pending posts once the network is back.
	 */
	private Runnable netRetryRunnable;
	private DbUtils db;
	/**
	 * Rows read from the Resource table by checkTable; getCourseInfo matches server resource ids
	 * against this list.
	 */
	private List<Resource> resList;
	/**
	 * Resource ids joined with a trailing ';' each, e.g. ids 5 and 9 give "5;9;", sent as one
	 * request parameter.
	 */
	private StringBuffer resIds = new StringBuffer();
	private Handler mainHandler = new Handler();
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_loading_page);
		db = DbUtils.create(this, ConstantUtil.DB_NAME);
		// Table migration and the version check start only when NetService.checkNet returns true;
		// otherwise the retry loop below starts them later.
		if (NetService.checkNet(this)) {
			checkTable();
			getVersion();
		} else {
			NetService.popCheckNetDialog(this);
			// 每隔3秒检查一次网络，联网后继续
			netRetryRunnable = new Runnable() {

				@Override
				public void run() {
					Log.i("ttag", "333");
					if (NetService.checkNet(LoadingPageActivity.this)) {
						checkTable();
						getVersion();
						// Clears any further post of this runnable so the startup steps run only
						// once after connecting.
						mainHandler.removeCallbacks(netRetryRunnable);
					} else {
						mainHandler.postDelayed(this, 3000);
					}
				}
			};
			
			// The first retry runs after 300 ms; each failed check then reschedules itself 3000 ms
			// later.
			mainHandler.postDelayed(netRetryRunnable, 300);
		}
	}
	
	public void getVersion(){
		Map<String, String> params = new HashMap<String, String>();
		params.put("method", "getVersion");
		NetService.getInstance().request(this, "ServiceHandler/VersionHandler.ashx", params, new Response.Listener<JSONObject>() {

			@Override
			public void onResponse(JSONObject response) {
				try {
					String webVersion = response.getString("VersionName");
					String curVersion = VersionInfoUtil.getVersionName(LoadingPageActivity.this);
					// Finds where the last dot-separated segment starts; a position of 0 means
					// there is no dot, and the checks below then skip straight to login.
					int webpos= webVersion.lastIndexOf(".")+1;
					int curpos= curVersion.lastIndexOf(".")+1;
				if(webpos != 0 && curpos != 0 && webpos < webVersion.length() && curpos < curVersion.length()){
					String strcur= curVersion.substring( curpos, curVersion.length());
					String strweb= webVersion.substring( webpos, webVersion.length());
					int selfnum1= Integer.parseInt(strcur);
					int webnum1= Integer.parseInt(strweb);
					// Drops the last segment so the next lastIndexOf finds the middle one.
					// Example: server "1.2.3" against installed "1.2.1" gives last segments 3 and
					// 1, middle 2 and 2, first 1 and 1, so the update is offered because 1 < 3.
					curVersion= curVersion.substring(0, curpos- 1);
					webVersion= webVersion.substring(0, webpos- 1);
					webpos= webVersion.lastIndexOf(".")+1;
					curpos= curVersion.lastIndexOf(".")+1;
					if(webpos != 0 && curpos != 0 && webpos < webVersion.length() && curpos < curVersion.length()){
						strcur= curVersion.substring( curpos, curVersion.length());
						strweb= webVersion.substring( webpos, webVersion.length());
						int selfnum= Integer.parseInt(strcur);
						int webnum= Integer.parseInt(strweb);
						// 第一段(主版本号)
						int selfnum0= Integer.parseInt(curVersion.split("\\.")[0]);
						int webnum0= Integer.parseInt(webVersion.split("\\.")[0]);
						String version = response.getString("VersionName");
						apkName = response.getString("VersionRes");
						// Only a name with no directory part and not "." or ".." is kept; for
						// example "a/b.apk" is cleared, and an empty apkName means no update is
						// offered.
						if (!isPlainFileName(apkName)) {
							apkName = "";
						}
						// Segments are compared first, middle, last as integers; an update also
						// needs a non-empty version and a usable file name.
						if (!TextUtils.isEmpty(version) && ((selfnum0 < webnum0) || (selfnum0 == webnum0 && ((selfnum < webnum) || (selfnum ==webnum && (selfnum1 < webnum1))))) &&!TextUtils.isEmpty(apkName)) {
							// Even when the numbers say newer, an identical version string goes
							// straight to login.
							if (!version.equals(VersionInfoUtil.getVersionName(LoadingPageActivity.this))) {
								popVersionUpdateDialog();
							} else {
								isLogin();
							}
						} else {
							isLogin();
						}
					}else{									
						isLogin();
					}
				}else{									
					isLogin();
				}
				
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		}, new Response.ErrorListener() {
	
					@Override
					public void onErrorResponse(VolleyError error) {
						// Any failure of the version request skips both the update and the
						// auto-login and opens the login screen.
						ToastUtil.show(LoadingPageActivity.this, R.string.server_error);
						Intent intent = new Intent();
						intent.setClass(LoadingPageActivity.this, LoginActivity.class);
						startActivity(intent);
						finish();
						Log.e("zj", "NormalPostRequest getMessage =" + error.getMessage());
					}
				});
	}
	
	private static boolean isPlainFileName(String name) {
		// File.getName returns only the part after the last separator, so equality holds only for
		// names without a directory component.
		return name != null && name.equals(new File(name).getName())
				&& !".".equals(name) && !"..".equals(name);
	}
	
	/**
	 * Reads the saved user once per accessor call; the email is sent when it matches EMAIL_REG,
	 * otherwise the phone when it matches PHONE_REG, and if neither matches only method and pwd
	 * are sent.
	 */
	public void isLogin(){
		if (getSavedUser() != null) {
			Map<String, String> params = new HashMap<String, String>();
			params.put("method", "login");
			params.put("pwd", getSavedUser().getUserPwd());
			if (matchRegular(getSavedUser().getUserEmail(),ConstantUtil.EMAIL_REG)) {
				params.put("email", getSavedUser().getUserEmail());
			} else if (matchRegular(getSavedUser().getUserTelephone(),ConstantUtil.PHONE_REG)) {
				params.put("phone", getSavedUser().getUserTelephone());
			}
			reLogin(params, 0);
		} else {
			Intent intent = new Intent();
			intent.setClass(LoadingPageActivity.this, LoginActivity.class);
			startActivity(intent);
			finish();
		}
	}
	
	/**
	 * Same login as isLogin(), but passes flag through to reLogin, where 1 means the user accepted
	 * the update and the download must start after the login result.
	 */
	public void isLogin(int flag){
		
		if (getSavedUser() != null) {
			Map<String, String> params = new HashMap<String, String>();
			params.put("method", "login");
			params.put("pwd", getSavedUser().getUserPwd());
			if (matchRegular(getSavedUser().getUserEmail(),ConstantUtil.EMAIL_REG)) {
				params.put("email", getSavedUser().getUserEmail());
			} else if (matchRegular(getSavedUser().getUserTelephone(),ConstantUtil.PHONE_REG)) {
				params.put("phone", getSavedUser().getUserTelephone());
			}
			reLogin(params, flag);
		} else {
			Intent intent = new Intent();
			intent.setClass(LoadingPageActivity.this, LoginActivity.class);
			startActivity(intent);
			finish();
			// With no saved user, the download still starts: polling is posted 3 s ahead, so its
			// first query runs after updateVersion has set prefs and downloadManager.
			pollHandler = new Handler();
			pollRunnable = new Runnable(){
				@Override
				public void run() {
					int status = queryDownloadStatus();
					if (status != 0)
					pollHandler.postDelayed(this, 3000);
				}
				
			};
			pollHandler.postDelayed(pollRunnable, 3000);
			updateVersion();
		}
	
				
	
	}
	private void popVersionUpdateDialog() {
		View view = getLayoutInflater().inflate(R.layout.version_update_dialog, null);
		dialogUpdate = new Dialog(LoadingPageActivity.this);
		// Not cancelable, so the user must press one of the two buttons, and each button continues
		// the startup flow.
		dialogUpdate.setCancelable(false);
		dialogUpdate.requestWindowFeature(Window.FEATURE_NO_TITLE);
		dialogUpdate.setContentView(view);
		Button butOk = (Button) view.findViewById(R.id.setting_update_version);
		Button butCancle = (Button) view.findViewById(R.id.setting_not_update);
		butCancle.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dialogUpdate.dismiss();
				// Declining logs in without flag 1, so no download is queued.
				isLogin();
			}
		});
		butOk.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				// Accepting logs in with flag 1, so the login callbacks queue the download and
				// start polling.
				isLogin(1);
				dialogUpdate.dismiss();
				
			}
			
		});
		DisplayMetrics dm = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(dm);
		WindowManager.LayoutParams lp = dialogUpdate.getWindow().getAttributes();
		// Makes the dialog 50 pixels narrower than the screen width.
		lp.width = dm.widthPixels - 50;
		dialogUpdate.getWindow().setAttributes(lp);
		dialogUpdate.show();
	}
	public void updateVersion(){
		downloadManager = (DownloadManager) this.getSystemService(DOWNLOAD_SERVICE);
		prefs = PreferenceManager.getDefaultSharedPreferences(this);
		String apkFilePath = new StringBuilder(Environment.getExternalStorageDirectory().getAbsolutePath()).append(
				File.separator).append("Download").append(File.separator).append(apkName).toString();
		File file = new File(apkFilePath);
		// A new download is queued when the file is missing, or when it exists but no download id
		// is stored; an existing file with a stored id reuses that id.
		if (!file.exists()) {
			downloadVersion();
		} else {
			if (!prefs.contains(DL_ID)) {
				downloadVersion();
			} 
		}
		// The receiver unregisters itself after the first completion broadcast, so it handles one
		// download per registration.
		registerReceiver(receiver, new IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE));
	}
	public void downloadVersion() {
		String url = ConstantUtil.APK_BASE_URL;
		LogUtil.i("dbz", url);
		Uri resource = Uri.parse(url);
		DownloadManager.Request request = new DownloadManager.Request(resource);
		// Allows mobile data and Wi-Fi, but not roaming.
		request.setAllowedNetworkTypes(DownloadManager.Request.NETWORK_MOBILE | DownloadManager.Request.NETWORK_WIFI);
		request.setAllowedOverRoaming(false);
		MimeTypeMap mimeTypeMap = MimeTypeMap.getSingleton();
		String mimeString = mimeTypeMap.getMimeTypeFromExtension(MimeTypeMap.getFileExtensionFromUrl(url));
		request.setMimeType(mimeString);
		request.setVisibleInDownloadsUi(true);
		// sdcard的目录下的download文件夹，必须设置
		request.setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, apkName);
		// 设置标题，显示在系统“正在下载”通知中
		request.setTitle(getString(R.string.app_name));
		// 加入下载队列后会给该任务返回一个long型的id，
		// 通过该id可以取消任务，重启任务、获取下载的文件等等
		long id = downloadManager.enqueue(request);
		// 将id保存至shared preference
		prefs.edit().putLong(DL_ID, id).commit();
		
}
	private BroadcastReceiver receiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			// Runs the same status check as the poller, so a successful download also opens the
			// installer from here.
			queryDownloadStatus();
			LoadingPageActivity.this.unregisterReceiver(receiver);
		}
	};
	/**
	 * Returns 0 when the poll should stop (download succeeded, or no row found for the id) and 1
	 * when it should continue; the loops in isLogin, reLogin and parseData repost only on a
	 * non-zero result.
	 */
	private int queryDownloadStatus() {
		Log.i("dbz", "queryDownloadStatus");
		DownloadManager.Query query = new DownloadManager.Query();
		// Filters by the id stored by downloadVersion under DL_ID.
		query.setFilterById(prefs.getLong(DL_ID, 0));
		Cursor c = downloadManager.query(query);
		
		if (c.moveToFirst()) {
			Log.i("dbz", "moveToFirst");
			int status = c.getInt(c.getColumnIndex(DownloadManager.COLUMN_STATUS));
			Log.i("dbz", status + "");
			switch (status) {
			// Paused and pending fall through to the running case, so all three only log, break
			// and reach the final return 1.
			case DownloadManager.STATUS_PAUSED:
				Log.v("down", "STATUS_PAUSED");
			case DownloadManager.STATUS_PENDING:
				Log.v("down", "STATUS_PENDING");
			case DownloadManager.STATUS_RUNNING:
				// 正在下载，不做任何事情
				Log.v("down", "STATUS_RUNNING");
				break;
			case DownloadManager.STATUS_SUCCESSFUL:
				// 完成
				Log.v("down", "下载完成");
				String apkFilePath = new StringBuilder(Environment.getExternalStorageDirectory().getAbsolutePath()).append(
						File.separator).append("Download").append(File.separator).append(apkName).toString();
						LogUtil.i("dbz", apkFilePath);
						Intent viewIntent = new Intent(Intent.ACTION_VIEW);
						File file = new File(apkFilePath);
						// The installer is opened only for an existing regular file with non-zero
						// length; the poll stops either way.
						if (file != null && file.length() > 0 && file.exists() && file.isFile()) { 
							viewIntent.setDataAndType(Uri.parse("file://" + apkFilePath),
									"application/vnd.android.package-archive");
							viewIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
							startActivity(viewIntent);

						}
						return 0;
			case DownloadManager.STATUS_FAILED:
				Log.v("down", "STATUS_FAILED");
				// 清除已下载的内容和下载id，下次更新时重新下载
				downloadManager.remove(prefs.getLong(DL_ID, 0));
				prefs.edit().remove(DL_ID).commit();
				return 1;
			}
		} else {
			// 下载已不在列表中（如失败后已移除），不再查询
			return 0;
		}
		return 1;
	}
	/**
	 * The login request posts params to the user handler; an "isExist" of "false" or a request
	 * error leads to the login screen, and any other response is handed to parseData with the same
	 * flag.
	 */
	public void reLogin(Map<String,String> params, final int flag){
		NetService.getInstance().request(this, "ServiceHandler/UserHandler.ashx", params, new Response.Listener<JSONObject>() {

			@Override
			public void onResponse(JSONObject response) {
				LogUtil.i("dbz", "relogin response received");
				try {
					if ("false".equals(response.getString("isExist"))) {
						Intent intent = new Intent();
						intent.setClass(LoadingPageActivity.this, LoginActivity.class);
						startActivity(intent);
						finish();
						ToastUtil.show(LoadingPageActivity.this, R.string.login_error, Toast.LENGTH_SHORT);
						// When the user accepted the update, the download still starts even though
						// the login failed.
						if (flag == 1) {
							pollHandler = new Handler();
							pollRunnable = new Runnable(){
								@Override
								public void run() {
									int status = queryDownloadStatus();
									if (status != 0)
									pollHandler.postDelayed(this, 3000);
								}
								
							};
							pollHandler.postDelayed(pollRunnable, 3000);
							updateVersion();
						}
					} else {
						parseData(response, flag);
					}
				} catch (JSONException e) {
					// A malformed response only shows a toast; the screen stays open and nothing
					// is started.
					ToastUtil.show(LoadingPageActivity.this, R.string.login_fail, Toast.LENGTH_SHORT);
					e.printStackTrace();
				}
			}
		}, new Response.ErrorListener() {

			@Override
			public void onErrorResponse(VolleyError error) {
				Intent intent = new Intent();
				intent.setClass(LoadingPageActivity.this, LoginActivity.class);
				startActivity(intent);
				finish();
				ToastUtil.show(LoadingPageActivity.this, R.string.login_fail, Toast.LENGTH_SHORT);
				Log.e("dbz", "NormalPostRequest getMessage =" + error.getMessage());
			}
		});
	}
	/**
	 * Copies the login response into a User, publishes it to MyApplication, saves it for the next
	 * launch and opens MainActivity; a JSONException partway through leaves the remaining fields
	 * unset but the flow continues.
	 */
	public void parseData(JSONObject response, int flag){
		User user = new User();
		try {
			user.setUserId(response.getString("Id"));
			user.setUserTelephone(response.getString("Telephone"));
			user.setUserEmail(response.getString("Email"));
			user.setUserPwd(response.getString("Psd"));
			user.setUserSex(response.getString("Sex"));
			user.setUserName(response.getString("Name"));
			user.setNickName(response.getString("NickName"));
			user.setIdentity(response.getString("Identity"));
			user.setCreateTime(response.getString("CreateTime"));
			// Only students get ClassName and only teachers get Depat, based on the Identity
			// value.
			if("学生".equals(response.getString("Identity"))){
				user.setClassName(response.getString("ClassName"));
			} else if ("老师".equals(response.getString("Identity"))) {
				user.setDepartment(response.getString("Depat"));
			}
			user.setPicture(response.getString("picture"));
			user.setPower(response.getString("Power"));
			user.setSchool(response.getString("School"));
		} catch (JSONException e) {
			e.printStackTrace();
		}
		((MyApplication) this.getApplicationContext()).setUser(user);
		saveUser(user);
		Intent intent = new Intent();
		intent.setClass(LoadingPageActivity.this, MainActivity.class);
		startActivity(intent);
		// Polling is posted and the download queued before finish, so both start while this screen
		// is closing.
		if (flag == 1) {
			pollHandler = new Handler();
			pollRunnable = new Runnable(){
				@Override
				public void run() {
					int status = queryDownloadStatus();
					if (status != 0)
					pollHandler.postDelayed(this, 3000);
				}
				
			};
			pollHandler.postDelayed(pollRunnable, 3000);
			updateVersion();
		}
		finish();
	}
	/**
	 * 用于手机和邮箱的匹配，电话号码格式为11位数字，邮箱为各类邮箱的匹配
	 * @param check 需要检测的字符串
	 * @param match 匹配的正则表达式
	 */
	public boolean matchRegular(String check, String match){
		// Returns false on any exception, including the one Pattern.matcher throws for a null
		// string, so a missing email or phone just fails the match.
		boolean flag = false;
		try{
			Pattern p = Pattern.compile(match);
			Matcher m = p.matcher(check);
			flag = m.matches();
		}catch(Exception e){
			flag = false;
		}
			return flag;
	}
	
	public void saveUser(User user){
        // Stored in its own private preferences file under "userInfo"; getSavedUser reads the same
        // file and key.
        SharedPreferences mySharedP=getSharedPreferences("base64_user", Activity.MODE_PRIVATE);
        //创建字节输出流
        ByteArrayOutputStream baos;
        try {
            baos = new ByteArrayOutputStream();
            //创建对象输出流，并封装字节流
            ObjectOutputStream oos;
            oos = new ObjectOutputStream(baos);
            //将对象写入字节流
            oos.writeObject(user);
            //将字节流编码成base64的字符窜
            SharedPreferences.Editor mEditor=mySharedP.edit();
            String userBase64 = new String(Base64.encode(baos.toByteArray(), Base64.DEFAULT));
            mEditor.putString("userInfo", userBase64);
            mEditor.commit();
            oos.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }
	/**
	 * Reverses saveUser: Base64-decodes the string and deserializes a User, returning null when
	 * nothing was saved or decoding fails.
	 */
	public User getSavedUser(){
		User user = null;
		try {
			SharedPreferences sharedPreferences = getSharedPreferences("base64_user", Activity.MODE_PRIVATE); 
			String base64User = sharedPreferences.getString("userInfo", "");
			byte[] base64 = base64User.getBytes();
			//Base64完成解码，返回字节数组
			byte[] bytes = Base64.decode(base64, Base64.DEFAULT); 
			// The length check stops an absent entry from being deserialized, which leaves user
			// null.
			if(bytes.length>0){
			ByteArrayInputStream bais = new ByteArrayInputStream(bytes);
			ObjectInputStream ois;
			ois = new ObjectInputStream(bais);
			//返回反序列化得到的对象
			user = (User)ois.readObject();
			ois.close();
			}
		} catch (IOException e) {
			e.printStackTrace();
		} catch (ClassNotFoundException e) {
			e.printStackTrace();
		} 
		return user;		
	}
	
	@Override
	protected void onStop() {
		super.onStop();
		// Passes this activity to NetService.cancleRequest, the same context given to every
		// request made here, when the screen stops.
		NetService.getInstance().cancleRequest(this);
	}
	
	/**
	 * Returns true when the Resource table exists. An empty table is dropped at once; a non-empty
	 * one is kept until getCourseInfo has copied its rows.
	 */
	public boolean checkTable() {
		boolean tableExists = false;
		try {
			if (db.tableIsExist(Resource.class)) {
				tableExists = true;
				resList = db.findAll(Selector.from(Resource.class));
				for (Resource resource : resList) {
					resIds.append(resource.getResId()).append(";");
				}
				// 有记录时，等课程信息取回、记录转存后才删表；请求失败则留到下次启动再转
				if (resList != null && resList.size() > 0) {
					getCourseInfo();
				} else {
					db.dropTable(Resource.class);
				}
			}
		} catch (DbException e) {
			e.printStackTrace();
		}

		return tableExists;
	}

	public void getCourseInfo() {
		Map<String, String> params = new HashMap<String, String>();
		// Asks the server which courses contain the collected resource ids.
		params.put("method", "getcourebyresourceids");
		params.put("resourceIds", resIds.toString());
		NetService.getInstance().request(this, "ServiceHandler/ResourceHandler.ashx", params, new Response.Listener<JSONObject>() {

			@Override
			public void onResponse(JSONObject response) {
				Log.i("dbz", "response=" + response.toString());
				try {
					JSONArray array = response.getJSONArray("DataList");
					for (int i = 0; i < array.length(); i++) {
						JSONObject obj = array.getJSONObject(i);
						// Each course lists its resource ids separated by ';'; one
						// ResourceDownload is built per listed id.
						String[] list = obj.getString("ResourceIds").split(";");
						for (int j = 0; j < list.length; j++) {
							ResourceDownload rd = new ResourceDownload();
							rd.setCourseId(obj.getString("CourseId"));
							rd.setCourseName(obj.getString("CourseName"));
							rd.setTeacherName(obj.getString("TeachName"));
							rd.setCoursePic(obj.getString("CoursePic"));
							for (Resource resource : resList) {
								// Takes the first stored Resource whose id matches; when none
								// matches, the record is saved with only the course fields.
								if (Integer.valueOf(list[j]).intValue() != resource.getResId()) {
									continue;
								}
								rd.setId(resource.getId());
								rd.setResId(resource.getResId());
								rd.setName(resource.getName());
								rd.setCategoryId(resource.getCategoryId());
								rd.setCreateTime(resource.getCreateTime());
								rd.setPicName(resource.getPicName());
								rd.setResName(resource.getResName());
								rd.setIsShow(resource.getIsShow());
								rd.setResSize(resource.getResSize());
								rd.setResType(resource.getResType());
								rd.setStatus(resource.getStatus());
								break;
							}
							// Save errors are logged per record, so one failed save does not stop
							// the others or the table drop.
							try {
								db.saveBindingId(rd);
							} catch (DbException e) {
								e.printStackTrace();
							}
						}

					}
					// Runs only after every course is processed; a JSON or database error before
					// this line keeps the old table.
					db.dropTable(Resource.class);
				} catch (JSONException e) {
					e.printStackTrace();
				} catch (DbException e) {
					e.printStackTrace();
				}
			}

		}, new Response.ErrorListener() {

			@Override
			public void onErrorResponse(VolleyError error) {
				LogUtil.i("whw", "NormalPostRequest getMessage =" + error.getMessage());
			}
		});
	}
}
