/*
 * Settings screen: it shows and clears cached files, stores two Wi-Fi toggles in shared
 * preferences, checks the server version, downloads and installs an update, and logs the user out.
 * onCreate binds the views, loads the toggles, measures the cache, then calls getVersion, which
 * sets isNew and apkName for a later tap on the version row. That tap opens
 * popVersionUpdateDialog. Confirming it runs updateVersion, which enqueues the APK in the system
 * DownloadManager, stores the download id in the default preferences and registers a completion
 * receiver. The receiver and a 3-second polling Runnable both call queryDownloadStatus, which
 * starts the installer once the download succeeds.
 */
package com.melrotro.microclassroom.activity;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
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
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.MimeTypeMap;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.lidroid.xutils.exception.DbException;
import com.lidroid.xutils.http.HttpHandler;
import com.melrotro.microclassroom.bean.DownloadInfo;
import com.melrotro.microclassroom.customview.LoadingDialog;
import com.melrotro.microclassroom.service.DownloadService;
import com.melrotro.microclassroom.service.NetService;
import com.melrotro.microclassroom.util.ConstantUtil;
import com.melrotro.microclassroom.util.DataCleanManager;
import com.melrotro.microclassroom.util.DownloadManager;
import com.melrotro.microclassroom.util.ImageUtil;
import com.melrotro.microclassroom.util.LogUtil;
import com.melrotro.microclassroom.util.ToastUtil;
import com.melrotro.microclassroom.util.VersionInfoUtil;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.ObjectOutputStream;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 功能：设置
 * 
 */
public class SettingActivity extends BaseActivity implements View.OnClickListener {
	
	/**
	 * Key under which the system download id is stored in the default shared preferences; whether
	 * it is present decides if updateVersion starts a new download or checks the earlier one.
	 */
	private static final String DL_ID = "downloadId";
	private RelativeLayout layoutCache, layoutVersion, layoutAbout, layoutAdvise; // 清缓存，检查版本更新，关于我们，意见与建议
	private ToggleButton sPlay, sRemind; // wifi播放、wifi下载提醒
	private ImageView ivBack; // 返回按钮
	private Button butLogout; // 安全退出
	private TextView tvFileSize; // 缓存大小
	private SharedPreferences isWifiShared; // wifi toggle
	private boolean isWifiPlay, isWifiRemind; // wifi是否播放/下载
	private Dialog dialogUpdate, dialogCache; // 版本更新、清除缓存的提醒dialog
	private DownloadManager dm;
	private LoadingDialog loadingDialog;
	private ImageView mNewFlag; // 是否有新版本
	private boolean isNew = false;
	private String apkName = "";
	
	/**
	 * Volley cache folder on external storage. Its size is added to the pictures folder size for
	 * the displayed cache total, and clearCache empties it.
	 */
	private final File cacheFile = new File(Environment.getExternalStorageDirectory().getPath() + "/abc/volley");

	
	/**
	 * Assigned only in updateVersion; queryDownloadStatus reads it, so that method can only run
	 * after updateVersion has set it.
	 */
	private  android.app.DownloadManager downloadManager;
	/**
	 * Stays null until updateVersion runs. onClick treats non-null as a sign that an update was
	 * already started in this activity, and then queries its status instead of showing the dialog
	 * again.
	 */
	private  SharedPreferences prefs;
	/**
	 * Set to 1 by queryDownloadStatus while the download is pending, running or paused, and back
	 * to 0 on success. The version row shows the update dialog only while it is 0.
	 */
	private int downloadStatus =0;
	/**
	 * Fires on the system download-complete broadcast. It checks the stored download, which starts
	 * the installer on success, then unregisters itself, so each registration from updateVersion
	 * handles one broadcast.
	 */
	private BroadcastReceiver receiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			queryDownloadStatus();
			unregisterReceiver(receiver);
		}
	};



	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_setting);
		// Views must be bound before initData sets the toggles and getFileSize writes the size
		// text. getVersion runs last and updates mNewFlag when its response arrives.
		initView();
		initData();
		getFileSize();
		getVersion();
	}
	
	@Override
	public void initView() {
		layoutCache = (RelativeLayout)findViewById(R.id.setting_layout1);
		layoutVersion = (RelativeLayout)findViewById(R.id.setting_layout2);
		layoutAbout = (RelativeLayout)findViewById(R.id.setting_layout3);
		layoutAdvise = (RelativeLayout)findViewById(R.id.setting_layout4);
		sPlay = (ToggleButton)findViewById(R.id.setting_isplay);
		sRemind = (ToggleButton)findViewById(R.id.setting_isremind);
		butLogout = (Button)findViewById(R.id.setting_logout);
		ivBack = (ImageView)findViewById(R.id.iv_back);
		tvFileSize = (TextView)findViewById(R.id.setting_cache);
		mNewFlag = (ImageView)findViewById(R.id.setting_version_new);
		loadingDialog = new LoadingDialog(this, "");
		layoutCache.setOnClickListener(this);
		layoutVersion.setOnClickListener(this);
		ivBack.setOnClickListener(this);
		layoutAbout.setOnClickListener(this);
		layoutAdvise.setOnClickListener(this);
		butLogout.setOnClickListener(this);
		sPlay.setOnClickListener(this);
		sRemind.setOnClickListener(this);
	}

	@Override
	public void initData() {
		// Reads both flags with false as the default and writes them straight back, so both keys
		// exist in the file after the first visit even if the user never touches a toggle.
		isWifiShared = getSharedPreferences(ConstantUtil.FILE_NAME_SHARE, Context.MODE_PRIVATE);
		isWifiPlay = isWifiShared.getBoolean("isWifiPlay", false);
		isWifiRemind = isWifiShared.getBoolean("isWifiRemind", false);
		Editor editor = isWifiShared.edit();
		editor.putBoolean("isWifiPlay", isWifiPlay);
		editor.putBoolean("isWifiRemind", isWifiRemind);
		editor.commit();
		sPlay.setChecked(isWifiPlay);
		sRemind.setChecked(isWifiRemind);
	}
	
	/*
	 * 获取缓存文件大小
	 */
	public void getFileSize() {
		try {
			long vSize = DataCleanManager.getFolderSize(cacheFile);
			long pSize = DataCleanManager.getFolderSize(ImageUtil.picturesPath(SettingActivity.this));
			// Adds the Volley cache and the pictures folder into one formatted total. If the size
			// walk throws, the exception is printed and the previous text stays.
			String cacheSize = DataCleanManager.getFormatSize(vSize+pSize);
			tvFileSize.setText(cacheSize);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	public void onClick(View v) {
		Intent intent = new Intent();
		// An editor is made on every click but is committed only in the toggle branches.
		Editor editor = isWifiShared.edit();
		switch (v.getId()) {
			// 返回
			case R.id.iv_back:
				finish();
				break;

			// 清缓存
			case R.id.setting_layout1:
				popClearCacheDialog();
				break;

			// wifi播放
			case R.id.setting_isplay:
				// By the time onClick runs, the ToggleButton has already flipped. Turning it on is
				// undone here and only confirmed by OK in popRemindPlay; turning it off is saved
				// at once as false.
				if(sPlay.isChecked()) {
					sPlay.setChecked(false);
					popRemindPlay();
				}else {
					editor.putBoolean("isWifiPlay", sPlay.isChecked());
					editor.commit();
				}
				break;

			// wifi是否提醒下载
			case R.id.setting_isremind:
				// Same pattern as the play toggle. In addition, switching it off while Wi-Fi is
				// not enabled stops every download that has not finished.
				if(sRemind.isChecked()) {
					sRemind.setChecked(false);
					popRemindDownload();
				}else {
					editor.putBoolean("isWifiRemind", sRemind.isChecked());
					editor.commit();
					if (!NetService.isWifiEnabled(this)) {
						stopDownloadInfo();
					}
				}
				break;

			// 检查版本更新
			case R.id.setting_layout2:
				// isNew comes from getVersion's response. If that request has not returned, or it
				// failed, the tap only shows the up-to-date toast.
				if(isNew){
					if(prefs != null){
						queryDownloadStatus();
					}else{
						if(downloadStatus == 0){
							popVersionUpdateDialog();
						}
					}
				}else{
					// 当前版本为最新版本,不需要更新
					ToastUtil.show(SettingActivity.this, R.string.setting_not_version, Toast.LENGTH_SHORT);
				}
				break;

			// 关于我们
			case R.id.setting_layout3:
				intent.setClass(SettingActivity.this, AboutOurInfoActivity.class);
				startActivity(intent);
				break;
				
			// 意见与建议
			case R.id.setting_layout4:
				intent.setClass(SettingActivity.this, AdviseActivity.class);
				startActivity(intent);
				break;

			// 退出重启
			case R.id.setting_logout:
				// logout runs 200 ms later on the main thread, so the loading dialog can show
				// before logout starts LoginActivity and finishes this screen.
				loadingDialog.show();
				new Handler().postDelayed(new Runnable() {

					@Override
					public void run() {
						logout();
						loadingDialog.dismiss();
					}
				}, 200);
				break;

			default:
				break;
		}
	}

	/*
	 * 根据wifi状态，停止全部下载任务
	 */
	private void stopDownloadInfo() {
		// Stops every entry whose state is not SUCCESS, including ones already stopped or failed.
		// A DbException on one entry is printed and the loop goes on to the next.
		dm = DownloadService.getDownloadManager(this);
		for(DownloadInfo tempDInfo : dm.getDownloadInfoList()) {
			if(tempDInfo.getState() != HttpHandler.State.SUCCESS) {
				try {
					dm.stopDownload(tempDInfo);
				} catch (DbException e) {
					e.printStackTrace();
				}
			}
		}
	}

	/*
	 * wifi下播放提醒
	 */
	public void popRemindPlay() {
		// Confirmation for turning Wi-Fi play on. OK checks the toggle and saves true. Cancel
		// leaves the toggle unchecked as onClick set it and stores nothing.
		AlertDialog dialog = new AlertDialog.Builder(SettingActivity.this)
		.setMessage(getString(R.string.toggle_play_tip))
		.setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				sPlay.setChecked(true);
				Editor editor = isWifiShared.edit();
				editor.putBoolean("isWifiPlay", sPlay.isChecked());
				editor.commit();
			}
		}).setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {}
		}).create();
		dialog.show();
	}

	/*
	 * wifi下下载提醒
	 */
	public void popRemindDownload() {
		// Same confirmation flow for the download reminder toggle; isWifiRemind is saved only on
		// OK.
		AlertDialog dialog = new AlertDialog.Builder(SettingActivity.this)
		.setMessage(getString(R.string.toggle_download_tip))
		.setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				sRemind.setChecked(true);
				Editor editor = isWifiShared.edit();
				editor.putBoolean("isWifiRemind", sRemind.isChecked());
				editor.commit();
			}
		}).setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {}
		}).create();
		dialog.show();
	}
	


	/**
	 * Requests the server version and opens the update dialog at once when the server's is newer.
	 * Unlike getVersion, it does not set apkName or isNew. On a network error it sends the user to
	 * LoginActivity and closes this screen.
	 */
	public void getVersionAndPopUpdate() {
		Map<String, String> params = new HashMap<String, String>();
		params.put("method", "getVersion");
		NetService.getInstance().request(SettingActivity.this,"ServiceHandler/VersionHandler.ashx",params,
				new Response.Listener<JSONObject>() {
					@Override
					public void onResponse(JSONObject response) {

						try {
							String webVersion = response
									.getString("VersionName");
							String curVersion = VersionInfoUtil
									.getVersionName(SettingActivity.this);

							// Compares only the first, second-to-last and last dot-separated
							// numbers. Example: current 1.2.3 against server 1.3.0 gives last
							// parts 3 and 0. Trimming to 1.2 and 1.3 gives middle parts 2 and 3,
							// and the first parts are 1 and 1. Since 2 < 3, the dialog opens.
							int webpos = webVersion.lastIndexOf(".") + 1;
							int curpos = curVersion.lastIndexOf(".") + 1;

							// A version with no dot, or one ending in a dot, makes the method
							// return without any dialog.
							if (webpos == 0 || curpos == 0
										|| webpos >= webVersion.length()
									|| curpos >= curVersion.length()) {
								return;
							}

							String strcur = curVersion.substring(curpos,
									curVersion.length());
							String strweb = webVersion.substring(webpos,
									webVersion.length());

							int selfnum1 = Integer.parseInt(strcur);
							int webnum1 = Integer.parseInt(strweb);

							// Drops the last segment and its dot, so the next lastIndexOf finds
							// the segment before it. A two-part version such as 1.2 becomes 1,
							// which has no dot, so it returns at the next check.
							curVersion = curVersion.substring(0, curpos - 1);
							webVersion = webVersion.substring(0, webpos - 1);

							webpos = webVersion.lastIndexOf(".") + 1;
							curpos = curVersion.lastIndexOf(".") + 1;

							if (webpos == 0 || curpos == 0
										|| webpos >= webVersion.length()
									|| curpos >= curVersion.length()) {
								return;
							}

							strcur = curVersion.substring(curpos,
									curVersion.length());
							strweb = webVersion.substring(webpos,
									webVersion.length());

							int selfnum = Integer.parseInt(strcur);
							int webnum = Integer.parseInt(strweb);
							// 第一段(主版本号)
							int selfnum0 = Integer.parseInt(curVersion.split("\\.")[0]);
							int webnum0 = Integer.parseInt(webVersion.split("\\.")[0]);

							// The major part decides first, then the middle part; the last part
							// decides only when both earlier parts are equal.
							if (selfnum0 < webnum0 || (selfnum0 == webnum0 && selfnum < webnum)) {
								popVersionUpdateDialog();
							} else if (selfnum0 == webnum0 && selfnum == webnum && selfnum1 < webnum1) {
								popVersionUpdateDialog();
							}

						} catch (JSONException e) {
							e.printStackTrace();
						}
					}
				}, new Response.ErrorListener() {
					@Override
					public void onErrorResponse(VolleyError error) {
						ToastUtil.show(SettingActivity.this, R.string.server_error);
						Intent intent = new Intent();
						intent.setClass(SettingActivity.this, LoginActivity.class);
						startActivity(intent);
						finish();
						Log.e("zj", "NormalPostRequest getMessage =" + error.getMessage());
					}
				}
		);
	}

	/*
	 * 版本更新提示
	 */
	private void popVersionUpdateDialog() {
		// Builds an untitled dialog from version_update_dialog. OK starts status polling and the
		// download; Cancel only dismisses it.
		View view = getLayoutInflater().inflate(R.layout.version_update_dialog, null);
		dialogUpdate = new Dialog(SettingActivity.this);  
		dialogUpdate.requestWindowFeature(Window.FEATURE_NO_TITLE);  
		dialogUpdate.setContentView(view);
		Button butOk = (Button) view.findViewById(R.id.setting_update_version);
		Button butCancle = (Button) view.findViewById(R.id.setting_not_update);
		butCancle.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dialogUpdate.dismiss();
			}
		});
		butOk.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Polling is posted before updateVersion runs, but its first run comes 3 s later,
				// after updateVersion has set downloadManager and prefs on the same thread. It
				// reposts itself every 3 s until queryDownloadStatus returns 0, and the success
				// case also removes it from the handler.
				handler = new Handler();   
				pollRunnable = new Runnable() {
		            public void run() 
		            {
		            	if(queryDownloadStatus() !=0){
		            		handler.postDelayed(this, 3000);
		            	}
		            }  
		        };  
		        handler.postDelayed(pollRunnable, 3000);  
				dialogUpdate.dismiss();
				updateVersion();
			}
		});
		// 设置dialog宽度并展示
		DisplayMetrics dm = new DisplayMetrics();  
		getWindowManager().getDefaultDisplay().getMetrics(dm);
		WindowManager.LayoutParams lp = dialogUpdate.getWindow().getAttributes();
		// The dialog is 50 px narrower than the screen.
		lp.width = dm.widthPixels - 50;
		dialogUpdate.getWindow().setAttributes(lp);
		dialogUpdate.show();
	}
	
	private Handler handler ;
	 private Runnable pollRunnable;
	/**
	 * Chooses between a fresh download and checking an existing one, then registers the completion
	 * receiver on every call.
	 */
	public void updateVersion(){
		downloadManager = (android.app.DownloadManager) getSystemService(Context.DOWNLOAD_SERVICE);
        prefs = PreferenceManager.getDefaultSharedPreferences(this);
		// Same path that downloadVersion writes to: the public Downloads folder plus the apkName
		// taken from getVersion.
		String apkFilePath =  Environment.getExternalStorageDirectory().getAbsolutePath() + 
	    		  File.separator + Environment.DIRECTORY_DOWNLOADS+ File.separator +  apkName;
	    File file = new File(apkFilePath);
	    // A missing file leads to a new enqueue, and so does a file with no stored download id.
	    // Only a present file with a stored id reuses the earlier download.
	    if(!file.exists()){
	    	downloadVersion();
	    }else{
	    	if(!prefs.contains(DL_ID)){
	    		downloadVersion();
	    	}else{
	    		queryDownloadStatus();
	    	}
	    }
	    registerReceiver(receiver, new IntentFilter(android.app.DownloadManager.ACTION_DOWNLOAD_COMPLETE));
	
	}
	/**
	 * Enqueues the APK from ConstantUtil.APK_BASE_URL into the public Downloads folder under
	 * apkName. It is shown in the system downloads UI and may use Wi-Fi or mobile data, but not
	 * roaming.
	 */
	public void downloadVersion(){
		String url = ConstantUtil.APK_BASE_URL;
        LogUtil.i("dbz", url);
        
        Uri resource = Uri.parse(url);
        android.app.DownloadManager.Request request = new android.app.DownloadManager.Request(resource);
        request.setAllowedNetworkTypes(android.app.DownloadManager.Request.NETWORK_WIFI | android.app.DownloadManager.Request.NETWORK_MOBILE);
        request.setAllowedOverRoaming(false);
        //设置文件类型
        MimeTypeMap mimeTypeMap = MimeTypeMap.getSingleton();
        // The mime type comes from the URL's file extension; a URL without a known extension gives
        // null.
        String mimeString = mimeTypeMap.getMimeTypeFromExtension(MimeTypeMap.getFileExtensionFromUrl(url));
        request.setMimeType(mimeString);
        //在下载管理界面中显示
        request.setVisibleInDownloadsUi(true);
        request.setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, apkName);
        request.setTitle(getString(R.string.app_name));
        // The returned id is committed under DL_ID, so updateVersion, queryDownloadStatus and the
        // receiver can find this download later.
        long id = downloadManager.enqueue(request);
        //保存id
        prefs.edit().putLong(DL_ID, id).commit();
	}

	//查看下载状态，返回0表示下载已完成或已不在下载列表中（如失败后已移除），否则返回1
    private int queryDownloadStatus() {
    	 Log.i("dbz", "queryDownloadStatus");
        android.app.DownloadManager.Query query = new android.app.DownloadManager.Query();
        int result = 0;
        // With no stored id the filter uses 0. When the cursor has no row the method returns 0,
        // which also stops the polling Runnable.
        query.setFilterById(prefs.getLong(DL_ID, 0));
        Cursor c = downloadManager.query(query);
        if (c.moveToFirst()) {
        	Log.i("dbz", "moveToFirst");
            int status = c.getInt(c.getColumnIndex(android.app.DownloadManager.COLUMN_STATUS));
            
            Log.i("dbz", String.valueOf(status));
            switch(status) {
			// PAUSED and PENDING have no break and fall into the RUNNING case, so all three end
			// with result 1 and downloadStatus 1.
			case android.app.DownloadManager.STATUS_PAUSED:
				result =0 ;
				Log.v("down", "STATUS_PAUSED");
			case android.app.DownloadManager.STATUS_PENDING:
				result =1 ;
				Log.v("down", "STATUS_PENDING");
			case android.app.DownloadManager.STATUS_RUNNING:
				result =1;
				Log.v("down", "STATUS_RUNNING");
				downloadStatus = 1;
				break;
			case android.app.DownloadManager.STATUS_SUCCESSFUL:
				// Stops polling. If the downloaded file exists and is not empty, it starts the
				// package installer on the file URI in a new task.
				handler.removeCallbacks(pollRunnable);
				result =0 ;
				Log.v("down", "下载完成");
				downloadStatus = 0;
				String apkFilePath =  Environment.getExternalStorageDirectory().getAbsolutePath() + 
			    		  File.separator + Environment.DIRECTORY_DOWNLOADS+ File.separator +  apkName;
				LogUtil.i("dbz", apkFilePath);
				 Intent viewIntent = new Intent(Intent.ACTION_VIEW);
				 File file = new File(apkFilePath);
			     if (file != null && file.length() > 0 && file.exists() && file.isFile()) { 
			    	  viewIntent.setDataAndType(Uri.parse("file://" + apkFilePath),
			                    "application/vnd.android.package-archive");
			    	  viewIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					  startActivity(viewIntent);
			     }
				break;
			// Returns 1 on this call but removes the download and its stored id. The next query
			// then finds no row and returns 0, and the next updateVersion enqueues again because
			// DL_ID is gone.
			case android.app.DownloadManager.STATUS_FAILED:
				result =1 ;
				Log.v("down", "STATUS_FAILED");
				//清除已下载的内容和下载id，下次更新时重新下载
			    downloadManager.remove(prefs.getLong(DL_ID, 0));
			    prefs.edit().remove(DL_ID).commit();
				break;
			}
           
        }
       
        return result;
    }

	/*
	 * 清除缓存提示框
	 */
	private void popClearCacheDialog() {
		// Dialog anchored to the bottom and as wide as the screen. OK clears the cache and then
		// dismisses it.
		View view = getLayoutInflater().inflate(R.layout.clear_cache_dialog, null);
		dialogCache = new Dialog(SettingActivity.this, R.style.Custom_Dialog);  
		dialogCache.requestWindowFeature(Window.FEATURE_NO_TITLE);  
		dialogCache.setContentView(view);
		// dialog从底部展示
		dialogCache.getWindow().setGravity(Gravity.BOTTOM); 
		Button butOk = (Button) view.findViewById(R.id.setting_clear_cache_ok);
		Button butCancle = (Button) view.findViewById(R.id.setting_clear_cache_cancle);
		butCancle.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dialogCache.dismiss();
			}
		});
		butOk.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				clearCache();
				dialogCache.dismiss();
			}
		});
		// 设置dialog宽度并展示
		DisplayMetrics dm = new DisplayMetrics();  
		getWindowManager().getDefaultDisplay().getMetrics(dm);
		WindowManager.LayoutParams lp = dialogCache.getWindow().getAttributes();
		lp.width = dm.widthPixels;
		dialogCache.getWindow().setAttributes(lp);
		dialogCache.show();
	}

	/*
	 * 清除缓存
	 */
	private void clearCache() {
		// The internal cache is always cleaned. The pictures and Volley folders are emptied, and
		// the size refreshed, only when the pictures folder exists; otherwise the displayed size
		// does not change.
		DataCleanManager.cleanInternalCache(SettingActivity.this);
		try {
			if (!ImageUtil.picturesPath(SettingActivity.this).exists()) 
			{
			} 
			else 
			{
				DataCleanManager.deleteFilesByDirectory(ImageUtil.picturesPath(SettingActivity.this));
				DataCleanManager.deleteFilesByDirectory(cacheFile);
				getFileSize();
			}
		} catch (Exception e) {
			e.printStackTrace(); 
		}
	}
	
	/**
	 * Runs at startup to set isNew, the new-version badge and apkName from the server's
	 * VersionName and VersionRes fields.
	 */
	public void getVersion() {
		Map<String, String> params = new HashMap<String, String>();
		params.put("method", "getVersion");
		NetService.getInstance().request(SettingActivity.this,"ServiceHandler/VersionHandler.ashx",params,
				new Response.Listener<JSONObject>() {
					@Override
					public void onResponse(JSONObject response) {
							try {
									LogUtil.i("dbz", response.toString());
									String webVersion = response
											.getString("VersionName");
									String curVersion = VersionInfoUtil
											.getVersionName(SettingActivity.this);

									int webpos = webVersion.lastIndexOf(".") + 1;
									int curpos = curVersion.lastIndexOf(".") + 1;

									if (webpos == 0 || curpos == 0
											|| webpos >= webVersion.length()
											|| curpos >= curVersion.length()) {
										return;
									}

									String strcur = curVersion.substring(curpos,
											curVersion.length());
									String strweb = webVersion.substring(webpos,
											webVersion.length());

									int selfnum1 = Integer.parseInt(strcur);
									int webnum1 = Integer.parseInt(strweb);

									curVersion = curVersion.substring(0, curpos - 1);
									webVersion = webVersion.substring(0, webpos - 1);

									webpos = webVersion.lastIndexOf(".") + 1;
									curpos = curVersion.lastIndexOf(".") + 1;

									if (webpos == 0 || curpos == 0
											|| webpos >= webVersion.length()
											|| curpos >= curVersion.length()) {
										return;
									}

									strcur = curVersion.substring(curpos,
											curVersion.length());
									strweb = webVersion.substring(webpos,
											webVersion.length());

									int selfnum = Integer.parseInt(strcur);
									int webnum = Integer.parseInt(strweb);
									// 第一段(主版本号)
									int selfnum0 = Integer.parseInt(curVersion.split("\\.")[0]);
									int webnum0 = Integer.parseInt(webVersion.split("\\.")[0]);
									String version="";
									version = response.getString("VersionName");
									// apkName is cleared when it does not resolve inside the
									// Downloads folder, and an empty apkName keeps isNew false.
									apkName =  response.getString("VersionRes");
									if (!TextUtils.isEmpty(apkName) && !isInDownloadDir(apkName)) {
										apkName = "";
									}
									// Flagged as new only when all four hold: VersionName is not
									// empty, it is newer by the same three-part comparison,
									// apkName is usable, and the name string differs from the
									// installed one.
									if(!TextUtils.isEmpty(version)&&(selfnum0 < webnum0 || (selfnum0 == webnum0 && (selfnum < webnum || (selfnum == webnum && selfnum1 < webnum1))))&& !TextUtils.isEmpty(apkName)){
										
										 if(!version.equals(VersionInfoUtil.getVersionName(SettingActivity.this))){
											 isNew = true;
											 mNewFlag.setVisibility(View.VISIBLE);
										 }else{
											 isNew = false;
											 mNewFlag.setVisibility(View.GONE);
										 }
									}else{
										 isNew = false;
										 mNewFlag.setVisibility(View.GONE);
									}
									} catch (JSONException e) {
										e.printStackTrace();
								}
							}
						}, new Response.ErrorListener() {
							@Override
							public void onErrorResponse(VolleyError error) {
								// A failed request hides the badge, and the version row then
								// reports the app as up to date.
								isNew = false;
								 mNewFlag.setVisibility(View.GONE);
								Log.e("dbz", "NormalPostRequest getMessage =" + error.getMessage());
							}
				}
		);
	}

	/**
	 * Resolves the name against the canonical Downloads folder and accepts it only if the result
	 * lies strictly inside that folder. Example: "app.apk" resolves to Downloads/app.apk and
	 * passes, while "../app.apk" resolves to the storage root and fails. An IOException also
	 * returns false.
	 */
	private static boolean isInDownloadDir(String name) {
		try {
			File base = new File(Environment.getExternalStorageDirectory().getAbsolutePath() +
					File.separator + Environment.DIRECTORY_DOWNLOADS).getCanonicalFile();
			File target = new File(base, name).getCanonicalFile();
			return target.getPath().startsWith(base.getPath() + File.separator);
		} catch (IOException e) {
			return false;
		}
	}

	@Override
	public void onStop() {
		super.onStop();
		// Runs on every stop, including when opening About or Advise. It passes the same activity
		// that the version requests in this class were made with.
		NetService.getInstance().cancleRequest(this);
	}

	/*
	 * 退出重启
	 */
	public void logout() {
		// 通知其他Activity结束
		Intent bIntent = new Intent("com.melrotro.android.logout");
		// The broadcast with isFinish true goes out before the user is cleared and LoginActivity
		// starts.
		bIntent.putExtra("isFinish",true);
		sendBroadcast(bIntent);
		Intent intent = new Intent();
		// Clears both the in-memory user and the stored one before LoginActivity starts.
		application.setUser(null);
		clearUser();
		intent.setClass(SettingActivity.this, LoginActivity.class);
		startActivity(intent);
		finish();
	}
	 /**
	  * Overwrites "userInfo" in the base64_user preferences with the Base64 text of a serialized
	  * null instead of removing the key.
	  */
	 public void clearUser(){
			SharedPreferences mySharedP = getSharedPreferences("base64_user", MODE_PRIVATE);
			try {
				ByteArrayOutputStream baos = new ByteArrayOutputStream();
				ObjectOutputStream oos;
					oos = new ObjectOutputStream(baos);
					oos.writeObject(null);
					// 将对象放到preferences中
					SharedPreferences.Editor editor = mySharedP.edit();
					String userBase64 = new String(Base64.encode(baos.toByteArray(), Base64.DEFAULT));
					editor.putString("userInfo", userBase64);
					editor.commit();
					oos.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
}
