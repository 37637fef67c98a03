// Stand-in for the xUtils 2 library's HTTP client: only the members this app calls.
package com.lidroid.xutils;

import com.lidroid.xutils.http.HttpHandler;
import com.lidroid.xutils.http.callback.RequestCallBack;

import java.io.File;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/** Starts downloads on a small shared pool; queued ones stay WAITING until a thread is free. */
public class HttpUtils {
	private static final ExecutorService POOL = Executors.newFixedThreadPool(3);

	public HttpUtils() {
	}

	/**
	 * Downloads url into target. With autoResume and an existing file, only the missing tail
	 * is requested (a server that ignores the range rewrites the file). autoRename is accepted
	 * but not acted on: every caller passes false.
	 */
	public HttpHandler<File> download(String url, String target, boolean autoResume, boolean autoRename,
			RequestCallBack<File> callback) {
		HttpHandler<File> handler = new HttpHandler<File>(url, target, autoResume, callback);
		POOL.execute(handler);
		return handler;
	}
}
