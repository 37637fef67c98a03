/*
 * Routes the app's network calls through a singleton that owns one Volley RequestQueue, builds
 * form-POST JSON requests and image requests on it, and offers static connectivity checks. init
 * must be called with a Context before either request method, because requestQueue is set only
 * there. Each request is tagged with the Activity or Fragment that issued it, so cancleRequest can
 * drop them all together. The JSON path adds the current user's id to the parameters, taken from
 * the application object or, failing that, from the user that getUser reads out of
 * SharedPreferences.
 */
package com.melrotro.microclassroom.service;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Fragment;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.util.Base64;
import android.widget.Toast;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.toolbox.ImageRequest;
import com.android.volley.toolbox.Volley;
import com.melrotro.microclassroom.activity.MyApplication;
import com.melrotro.microclassroom.activity.R;
import com.melrotro.microclassroom.bean.User;
import com.melrotro.microclassroom.util.ConstantUtil;
import com.melrotro.microclassroom.util.LogUtil;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.util.Map;
import java.util.Set;

import org.json.JSONObject;

/**
 * 管理网络请求
 * 
 */
public class NetService {
	private static NetService netService;

	/**
	 * Null until init runs; shared by every request made through the singleton.
	 */
	private RequestQueue requestQueue;

	private NetService() {

	}

	/**
	 * 获得NetService实例
	 * 
	 * @return
	 */
	public static synchronized NetService getInstance() {
		if (netService == null)
			netService = new NetService();
		return netService;
	}

	/**
	 * 初始化请求
	 * 
	 * @param context
	 */
	public void init(Context context) {
		requestQueue = Volley.newRequestQueue(context);
	}

	/**
	 * 添加请求到请求队列之中
	 * 
	 * @param object
	 * @param url
	 * @param params
	 * @param listener
	 * @param errorListener
	 */
	public boolean request(Object object, String url,
			Map<String, String> params,
			Response.Listener<JSONObject> listener,
			Response.ErrorListener errorListener) {
		// object must be an Activity or an android.app.Fragment; a Fragment is resolved to its
		// host activity, which is then used for the network check, the dialog and the application
		// lookup.
		Activity activity = null;
		if (object instanceof Activity) {
			activity = (Activity) object;
		} else if (object instanceof Fragment) {
			Fragment fragment = (Fragment) object;
			activity = fragment.getActivity();
		}
		// When offline the user sees both checkNet's toast and the dialog, and false tells the
		// caller that nothing was queued.
		if (!checkNet(activity)) {
			popCheckNetDialog(activity);
			return false;
		}
		// The in-memory user takes precedence, and the stored copy is read only when the
		// application holds none. The caller's params map is changed in place, and when there is
		// no user at all no userId is added.
		if (((MyApplication) activity.getApplication()).getCurrentUser() != null) {
			params.put("userId", ((MyApplication) activity.getApplication()).getCurrentUser().getUserId());
			print(params);
		} else if (getUser(activity) != null) {
			params.put("userId", getUser(activity).getUserId());
			print(params);
		}
		// url is relative and gets BASE_URL prepended; the image overload uses its url as given.
		NormalPostRequest normalPostRequest = new NormalPostRequest(
				ConstantUtil.BASE_URL + url, listener, errorListener, params);
		normalPostRequest.setTag(object);
		// A 10 second timeout with one retry and a backoff multiplier of 1.0 gives at most two
		// attempts, the second with a 20 second timeout.
		normalPostRequest
				.setRetryPolicy(new DefaultRetryPolicy(10 * 1000, 1, 1.0f));
		requestQueue.add(normalPostRequest);
		return true;
	}

	/**
	 * 添加请求到请求队列之中
	 * 
	 * @param object
	 * @param url
	 * @param listener
	 * @param maxWidth
	 * @param maxHeight
	 * @param decodeConfig
	 * @param errorListener
	 */
	public boolean request(Object object, String url,
			Response.Listener<Bitmap> listener, int maxWidth, int maxHeight,
			Bitmap.Config decodeConfig, Response.ErrorListener errorListener) {
		Activity activity = null;
		if (object instanceof Activity) {
			activity = (Activity) object;
		} else if (object instanceof Fragment) {
			Fragment fragment = (Fragment) object;
			activity = fragment.getActivity();
		}
		if (!checkNet(activity)) {
			popCheckNetDialog(activity);
			return false;
		}
		// No retry policy is set here, so Volley's default applies; the bitmap is scaled to fit
		// within maxWidth by maxHeight and decoded with decodeConfig.
		ImageRequest imageRequest = new ImageRequest(url, listener, maxWidth,
				maxHeight, decodeConfig, errorListener);
		imageRequest.setTag(object);
		requestQueue.add(imageRequest);
		return true;
	}
	
	/**
	 * 取消所有带该标记的请求，当Activity销毁的时候要调用此方法
	 * 
	 * @param obj
	 */
	public void cancleRequest(Object obj) {
		// Volley matches tags by reference, so obj must be the very object that was passed to
		// request.
		requestQueue.cancelAll(obj);
	}
	
	/**
	 * 检查网络，检查网络状态
	 * 
	 * @param context
	 * @return
	 */
	public static boolean checkNet(Context context) {
		boolean result = false;
		ConnectivityManager con = (ConnectivityManager) context
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo networkinfo = con.getActiveNetworkInfo();
		// No active network, or one reported unavailable, counts as offline and shows the link_net
		// toast; the toast uses the application context rather than the caller's.
		if (networkinfo == null || !networkinfo.isAvailable()) {
			Toast.makeText(context.getApplicationContext(),
					context.getString(R.string.link_net), Toast.LENGTH_SHORT)
					.show();
		} else {
			result = true;
		}
		return result;
	}

	/**
	 * 检查连接Wifi
	 * 
	 * @param context
	 * @return
	 */
	public static boolean isWifiEnabled(Context context) {
		ConnectivityManager connMgr = (ConnectivityManager) context
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo wifiNetworkInfo = connMgr
				.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
		// Reports whether the Wi-Fi interface is connected, whichever network is currently active.
		return wifiNetworkInfo.isConnected();
	}

	/**
	 * 检查网络
	 * 
	 * @param context
	 * @return
	 */
	public static boolean isNetEnabled(Context context) {
		ConnectivityManager connMgr = (ConnectivityManager) context
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo networkInfo = connMgr
				.getActiveNetworkInfo();
		// Only checks that some network is active; unlike checkNet it does not also require
		// isAvailable.
		return null != networkInfo;
	}
	
	/**
	 * 判断是否为移动网络
	 * 
	 * @param context
	 * @return
	 */
	public static boolean isMobile(Context context) {
		ConnectivityManager cm = (ConnectivityManager) context
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo networkInfo = cm.getActiveNetworkInfo();
		return networkInfo != null
				&& networkInfo.getType() == ConnectivityManager.TYPE_MOBILE;
	}

	/**
	 * 判断是否为Wifi网络
	 * 
	 * @param context
	 * @return
	 */
	public static boolean isWifi(Context context) {
		ConnectivityManager cm = (ConnectivityManager) context
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo networkInfo = cm.getActiveNetworkInfo();
		return networkInfo != null
				&& networkInfo.getType() == ConnectivityManager.TYPE_WIFI;
	}

	/**
	 * 打印访问参数
	 * 
	 * @param map
	 */
	private static void print(Map<String, String> map) {
		// Logs every parameter, userId included, under tag whw, and only while LogUtil.DEBUG is
		// true.
		Set<String> keys = map.keySet();
		LogUtil.i("whw", "*************start**************");
		for (String key : keys)
			LogUtil.i("whw", key + "=" + map.get(key));
		LogUtil.i("whw", "*************end**************");
	}
	
	/**
	 * 如果没有可用的网络，弹出提示对话框
	 * 
	 * @param activity
	 */
	public static void popCheckNetDialog(Activity activity) {
		AlertDialog.Builder builder = new AlertDialog.Builder(activity)
				.setTitle(activity.getString(R.string.prompt))
				.setMessage(activity.getString(R.string.check_net_setting))
				.setNegativeButton(activity.getString(R.string.confirm),
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog,
									int which) {
							}
						});
		// Cancelable is turned off after show, so the dialog closes only through the confirm
		// button, whose listener adds nothing to the default dismiss.
		builder.show().setCancelable(false);
	}
	
	/**
	 * 获取本地保存的用户信息
	 * 
	 * @param context
	 * @return
	 */
	public static User getUser(Context context) {
		User user = null;
		try {
			// The stored value is a Base64 string of a Java-serialized User, kept under key
			// userInfo in the base64_user preferences file.
			SharedPreferences preferences = context.getSharedPreferences(
					"base64_user", Context.MODE_PRIVATE);
			String user64String = preferences.getString("userInfo", "");
			byte[] base64UserBytes = Base64.decode(user64String.getBytes(),
					Base64.DEFAULT);
			// Decoded bytes of length zero mean no stored user and null is returned; IO or
			// class-not-found errors while reading the object are printed and also give null.
			if (base64UserBytes.length > 0) {
				ByteArrayInputStream bais = new ByteArrayInputStream(
						base64UserBytes);
				ObjectInputStream ois = new ObjectInputStream(bais);
				user = (User) ois.readObject();
				ois.close();
			}
		} catch (IOException e) {
			e.printStackTrace();
		} catch (ClassNotFoundException e) {
			e.printStackTrace();
		}
		return user;
	}
}
