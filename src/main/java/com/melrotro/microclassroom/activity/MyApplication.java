/*
 * Holds process-wide state: the cached current User, a lazily built Volley ImageLoader, and screen
 * dimensions that other code sets, which stay 0 until then. At start-up it initialises NetService,
 * then replaces the ConstantUtil address fields with any values saved in the ip_info preferences.
 */
package com.melrotro.microclassroom.activity;

import android.app.Application;
import android.content.SharedPreferences;

import com.android.volley.toolbox.ImageLoader;
import com.android.volley.toolbox.Volley;
import com.melrotro.microclassroom.bean.User;
import com.melrotro.microclassroom.service.NetService;
import com.melrotro.microclassroom.util.ConstantUtil;
import com.melrotro.microclassroom.util.ToastUtil;

public class MyApplication extends Application{

	private int screenWidth;
	private int screenHeight;
	private User user;
	private ImageLoader imageLoader;
	
	public User getCurrentUser() {
		
		// Loaded from NetService.getUser only while no user is cached. Later calls return the same
		// instance, so callers edit that object until setUser replaces it.
		if(user == null) {
			user = NetService.getUser(this);
		}
		return user;
	}
	
	public void setUser(User user) {
		this.user = user;
	}
	
	public ImageLoader getImageLoader() {
        
        if(imageLoader == null) {
            // Built on first use with its own request queue and the MyImageCache singleton, then
            // reused.
            imageLoader = new ImageLoader(Volley.newRequestQueue(this), MyImageCache.getInstance());
        }
        
	    return imageLoader;
	}
	
	@Override
	public void onCreate() {

	    super.onCreate();
	    NetService.getInstance().init(this);
	    // 恢复SetNetWorkActivity保存的服务器地址
	    SharedPreferences sp = getSharedPreferences("ip_info", MODE_PRIVATE);
	    // A key missing from ip_info keeps the value ConstantUtil already holds, because the
	    // current static value is passed as the default.
	    ConstantUtil.BASE_URL = sp.getString("BASE_URL", ConstantUtil.BASE_URL);
	    ConstantUtil.VIDEO_WATCH_URL = sp.getString("VIDEO_WATCH_URL", ConstantUtil.VIDEO_WATCH_URL);
	    ConstantUtil.IMAGE_BASE_URL = sp.getString("IMAGE_BASE_URL", ConstantUtil.IMAGE_BASE_URL);
	    ConstantUtil.VIDEO_BASE_URL = sp.getString("VIDEO_BASE_URL", ConstantUtil.VIDEO_BASE_URL);
	    ConstantUtil.APK_BASE_URL = sp.getString("APK_BASE_URL", ConstantUtil.APK_BASE_URL);
	    ConstantUtil.UPLOADPIC = sp.getString("UPLOADPIC", ConstantUtil.UPLOADPIC);
	    ConstantUtil.UPLOADVIDEO = sp.getString("UPLOADVIDEO", ConstantUtil.UPLOADVIDEO);
	    ConstantUtil.VIDEO_URL = sp.getString("VIDEO_URL", ConstantUtil.VIDEO_URL);

	}
	
	public int getScreenWidth() {
		return screenWidth;
	}
	
	public void setScreenWidth(int screenWidth) {
		this.screenWidth = screenWidth;
	}
	
	public int getScreenHeight() {
		return screenHeight;
	}
	
	public void setScreenHeight(int screenHeight) {
		this.screenHeight = screenHeight;
	}
	
	/**
	 * 下载完成时的统一提示
	 */
	public void showDownloadToast(String downloadName) {
		ToastUtil.show(getApplicationContext(), getString(R.string.download_finish));
	}

}
