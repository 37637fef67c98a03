/*
 * Provides the single in-memory bitmap cache handed to Volley's ImageLoader, keyed by the loader's
 * cache key. getInstance builds it on first use, and Volley then reads it through getBitmap and
 * writes to it through putBitmap.
 */
package com.melrotro.microclassroom.activity;

import android.graphics.Bitmap;
import android.util.LruCache;

import com.android.volley.toolbox.ImageLoader;

/**
 * Volley ImageLoader 的内存缓存：按字节计算大小的 LruCache，
 * 上限为进程最大内存的 1/8。全应用共用一个实例。
 */
public class MyImageCache implements ImageLoader.ImageCache {
	private static MyImageCache instance;
	private final LruCache<String, Bitmap> mCache;

	private MyImageCache() {
		// maxMemory is a long, so it is capped at Integer.MAX_VALUE before the narrowing cast.
		int maxSize = (int) Math.min(Runtime.getRuntime().maxMemory() / 8,
				Integer.MAX_VALUE);
		mCache = new LruCache<String, Bitmap>(maxSize) {
			@Override
			protected int sizeOf(String key, Bitmap bitmap) {
				return bitmap.getRowBytes() * bitmap.getHeight();
			}
		};
	}

	/**
	 * The method is synchronized, so concurrent first calls still create only one cache.
	 */
	public static synchronized MyImageCache getInstance() {
		if (instance == null) {
			instance = new MyImageCache();
		}
		return instance;
	}

	@Override
	public Bitmap getBitmap(String url) {
		return mCache.get(url);
	}

	@Override
	public void putBitmap(String url, Bitmap bitmap) {
		// Null keys and null bitmaps are skipped, because LruCache.put throws on either.
		if (url != null && bitmap != null) {
			mCache.put(url, bitmap);
		}
	}
}
