/*
 * Base activity that stores the application object in a static field and keeps two broadcast
 * receivers. The logout receiver is registered from onCreate to onDestroy, and the connectivity
 * receiver from onResume to onPause. When the active network type changes away from WiFi, every
 * download that has not succeeded is stopped, then checkFailedDownloads offers to resume failed or
 * cancelled ones according to the WiFi reminder preference. The static NET_INFO keeps the last
 * network type name across all activities, so a change is reported once. initView and initData are
 * empty hooks for subclasses.
 */
package com.melrotro.microclassroom.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Bundle;

import com.lidroid.xutils.exception.DbException;
import com.lidroid.xutils.http.HttpHandler;
import com.melrotro.microclassroom.service.DownloadService;
import com.melrotro.microclassroom.service.NetService;
import com.melrotro.microclassroom.util.ConstantUtil;
import com.melrotro.microclassroom.util.DownloadManager;
import com.melrotro.microclassroom.util.LogUtil;
import com.melrotro.microclassroom.util.ToastUtil;

public class BaseActivity extends Activity {
	public static MyApplication application;
	private SharedPreferences isWifiShared;
	private DownloadManager downloadManager;
	private NetBroadcastReceiver netBR;
	/**
	 * Finishes only when the broadcast carries isFinish set to true.
	 */
	private BroadcastReceiver logoutBR = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			if (intent.getBooleanExtra("isFinish", false)) {
				finish();
			}
		}
	};
	/**
	 * Shared by all instances. Empty means no active network has been recorded.
	 */
	public static String NET_INFO = "";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		application = (MyApplication) this.getApplicationContext();
		// 退出登录时(SettingActivity.logout)收到广播并结束本界面
		IntentFilter logoutFilter = new IntentFilter("com.melrotro.android.logout");
		// RECEIVER_NOT_EXPORTED exists from API 33. It stops other apps from delivering the logout
		// broadcast to this receiver.
		if (Build.VERSION.SDK_INT >= 33) {
			registerReceiver(logoutBR, logoutFilter, Context.RECEIVER_NOT_EXPORTED);
		} else {
			registerReceiver(logoutBR, logoutFilter);
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		unregisterReceiver(logoutBR);
	}

	@Override
	protected void onResume() {
		super.onResume();
		// A fresh receiver is created on each resume and unregistered in onPause, keeping
		// registrations paired. The connectivity broadcast is sticky, so the current state arrives
		// right away; NET_INFO stops that from counting as a change.
		netBR = new NetBroadcastReceiver();
		// 实例化过滤器并设置要过滤的广播  android.net.conn.CONNECTIVITY_CHANGE 网络连接状态改变  
		IntentFilter intentFilter = new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION);  
		// 注册广播
		registerReceiver(netBR, intentFilter); 
	}
	
	@Override
	protected void onPause() {
		super.onPause();
		//注销广播   
        unregisterReceiver(netBR);  
	}

	public void initView() {
	}

	public void initData() {
	}
	
	/**
	 * Sets downloadManager, which downloadResource relies on. A failed or cancelled entry triggers
	 * the dialog once, not once per entry.
	 */
	public void checkFailedDownloads(Context context){
		this.downloadManager=DownloadService.getDownloadManager(context.getApplicationContext());
		boolean hasFailedDownload=false;
		for(int i=0;i<downloadManager.getDownloadInfoListCount();i++){
			if(downloadManager.getDownloadInfo(i).getState()==HttpHandler.State.FAILURE||
					downloadManager.getDownloadInfo(i).getState()==HttpHandler.State.CANCELLED){
				hasFailedDownload=true;
				break;
			}
		}
		if(hasFailedDownload){
			alertDialog(context);
		}
	}
	
	public void alertDialog(final Context context){
		isWifiShared = context.getSharedPreferences(
				ConstantUtil.FILE_NAME_SHARE, Context.MODE_PRIVATE);
		boolean isWifiPlay = isWifiShared.getBoolean(
				"isWifiRemind", false);
		// Not on WiFi with the reminder on, the user is asked whether to resume. Not on WiFi with
		// it off, the user is only told nothing will download. On WiFi, downloads resume at once.
		if (!NetService.isWifiEnabled(context) && isWifiPlay) {//不是WiFi,已开启isWifiRemind
			AlertDialog dialog = new AlertDialog.Builder(context)
					.setMessage(
							context.getString(R.string.not_wifi_download_toast_message))
					.setPositiveButton(context.getString(R.string.ok),
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int whichButton) {
									downloadResource(context);
								}
							})
					.setNegativeButton(context.getString(R.string.cancel),
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int whichButton) {
								}
							}).create();
			dialog.show();
		}else if(!NetService.isWifiEnabled(context)&& !isWifiPlay){//不是WiFi,未开启isWifiRemind
			final AlertDialog dialog = new AlertDialog.Builder(context)
					.setMessage(context.getString(R.string.not_wifi_not_download_toast_message))
					.setPositiveButton(context.getString(R.string.ok),
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int whichButton) {
								}
							})
					.create();
			dialog.show();
		}else{//是WiFi，直接下载
			downloadResource(context);
		}
	}

	//下载资源
	public void downloadResource(Context context) {
		// downloadManager must already be set, by checkFailedDownloads or the receiver. Only
		// failed or cancelled entries are resumed.
		for (int i = 0; i < downloadManager.getDownloadInfoListCount(); i++) {
			LogUtil.i("dbz", "BaseActivity state="+downloadManager
					.getDownloadInfo(i).getState().toString());
			if (downloadManager.getDownloadInfo(i).getState() == HttpHandler.State.FAILURE||
					downloadManager.getDownloadInfo(i).getState() == HttpHandler.State.CANCELLED) {
				try {
					// Resumed downloads report progress through the static callback held by
					// MicroCourseDetailActivity.
					downloadManager.resumeDownload(i,
							MicroCourseDetailActivity.downloadCallBack);
				} catch (DbException e) {
					e.printStackTrace();
				}
			}
		}		
	}
	
	class NetBroadcastReceiver extends BroadcastReceiver{

		@Override
		public void onReceive(Context context, Intent intent) {
			LogUtil.i("dbz", "intent.getAction()="+intent.getAction());
			// The manager is fetched before the action check, so checkFailedDownloads and
			// downloadResource see the current instance.
			BaseActivity.this.downloadManager=DownloadService
					.getDownloadManager(context.getApplicationContext());
			if(ConnectivityManager.CONNECTIVITY_ACTION.equals(intent.getAction())){
				//获取ConnectivityManager对象对应的NetworkInfo对象  
				//获取WIFI连接的信息  
				//获取网络连接的信息  
				ConnectivityManager connectManager =(ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
				NetworkInfo wifiNetworkInfo = connectManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
				NetworkInfo activeNetworkInfo = connectManager.getActiveNetworkInfo();
				//判断用户手机网络连接发生变化
				if (activeNetworkInfo!=null&&!activeNetworkInfo.getTypeName().equals(NET_INFO)) {
					//在网络发生改变时，判断WIFI
					if (!wifiNetworkInfo.isConnected()) {
						// 非WiFi时暂停未完成的下载
						ToastUtil.show(context, context.getString(R.string.not_wifi_net));
						// Leaving WiFi stops every download that has not succeeded. checkFailedDownloads
						// then offers to resume the failed or cancelled ones.
						for (int i = 0; i < downloadManager.getDownloadInfoListCount(); i++) {
							if (downloadManager.getDownloadInfo(i).getState() != HttpHandler.State.SUCCESS) {
								try {
									downloadManager.stopDownload(i);
								} catch (DbException e) {
									e.printStackTrace();
								}
							}
						}
						checkFailedDownloads(context);
					} else {
						ToastUtil.show(context, context.getString(R.string.wifi_net));
					}
					// Recording the new type means a later broadcast with the same type, such as
					// MOBILE then MOBILE, is ignored.
					NET_INFO=activeNetworkInfo.getTypeName();
				}else if(activeNetworkInfo!=null){
					NET_INFO=activeNetworkInfo.getTypeName();
				}else{
					// Losing the network clears the record, so the next connection of any type
					// counts as a change.
					NET_INFO="";
				}
			}
		}
		
	}
}
