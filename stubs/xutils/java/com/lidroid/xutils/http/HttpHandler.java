// Stand-in for the xUtils 2 library's request handle: only the members this app calls,
// plus the download work that HttpUtils runs on a background thread.
package com.lidroid.xutils.http;

import android.os.Handler;
import android.os.Looper;

import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.callback.RequestCallBack;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * One file download. Events reach the callback on the main thread: onStart, onLoading (at most
 * every LOADING_INTERVAL_NS, and once more at the end), then exactly one of onSuccess,
 * onFailure or onCancelled. No event follows the final one.
 */
public class HttpHandler<T> implements Runnable {

	public enum State {
		WAITING, STARTED, LOADING, FAILURE, CANCELLED, SUCCESS
	}

	/**
	 * Progress is reported at most every 0.3 s, at a fixed rate; xUtils 2 throttles by the
	 * callback's own rate, 1000 ms by default, which this stub's RequestCallBack cannot set.
	 */
	private static final long LOADING_INTERVAL_NS = 300000000L;

	private final String url;
	private final File target;
	private final boolean autoResume;
	private final RequestCallBack<T> callBack;
	private final Handler mainHandler = new Handler(Looper.getMainLooper());
	/** Set by whichever thread claims the final event first. */
	private final AtomicBoolean finished = new AtomicBoolean();
	/** Main thread only: the final event has been delivered. */
	private boolean delivered;
	private volatile State state = State.WAITING;
	private volatile boolean cancelled;
	private volatile HttpURLConnection connection;
	private volatile long total = -1;
	private volatile long current;

	/** Used by HttpUtils; T is File. */
	public HttpHandler(String url, String target, boolean autoResume, RequestCallBack<T> callBack) {
		this.url = url;
		this.target = new File(target);
		this.autoResume = autoResume;
		this.callBack = callBack;
	}

	public State getState() {
		return state;
	}

	public RequestCallBack<T> getRequestCallBack() {
		return callBack;
	}

	/** Stops the transfer (the partial file is kept) and reports onCancelled. */
	public void cancel() {
		cancelled = true;
		final HttpURLConnection conn = connection;
		if (conn != null) {
			// Closing the socket may write to it, which is not allowed on the main thread.
			new Thread(new Runnable() {
				@Override
				public void run() {
					conn.disconnect();
				}
			}).start();
		}
		finish(State.CANCELLED, new Runnable() {
			@Override
			public void run() {
				callBack.onCancelled();
			}
		});
	}

	@Override
	public void run() {
		if (cancelled || finished.get()) {
			return;
		}
		setRunningState(State.STARTED);
		post(false, new Runnable() {
			@Override
			public void run() {
				callBack.onStart();
			}
		});
		try {
			if (download()) {
				finish(State.SUCCESS, new Runnable() {
					@Override
					public void run() {
						callBack.onLoading(total < 0 ? current : total, current, false);
						callBack.onSuccess(new ResponseInfo<T>(castResult()));
					}
				});
			}
		} catch (HttpException e) {
			fail(e, e.getMessage());
		} catch (IOException e) {
			if (!cancelled) {
				fail(new HttpException(e), e.getMessage() != null ? e.getMessage() : e.toString());
			}
		} catch (RuntimeException e) {
			fail(new HttpException(e), e.toString());
		} finally {
			connection = null;
		}
	}

	/** Returns false when cancelled part way. */
	private boolean download() throws IOException, HttpException {
		File parent = target.getParentFile();
		if (parent != null && !parent.isDirectory() && !parent.mkdirs()) {
			throw new IOException("cannot create " + parent);
		}
		long existing = autoResume && target.isFile() ? target.length() : 0;
		HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
		connection = conn;
		try {
			conn.setConnectTimeout(15000);
			conn.setReadTimeout(30000);
			// Byte ranges must count the stored bytes, not a compressed stream.
			conn.setRequestProperty("Accept-Encoding", "identity");
			if (existing > 0) {
				conn.setRequestProperty("RANGE", "bytes=" + existing + "-");
			}
			int code = conn.getResponseCode();
			// A 416 reply to a resumed download ends in onSuccess here; xUtils 2 reports it
			// through onFailure as an HttpException with code 416.
			if (code == 416 && existing > 0) {
				// The range starts at the end of the file: nothing is left to fetch.
				total = existing;
				current = existing;
				return true;
			}
			if (code < 200 || code >= 300) {
				throw new HttpException(code, code + " " + conn.getResponseMessage());
			}
			boolean append = code == 206 && existing > 0;
			current = append ? existing : 0;
			long length = contentLength(conn);
			total = length < 0 ? -1 : current + length;
			InputStream in = conn.getInputStream();
			OutputStream out = new FileOutputStream(target, append);
			try {
				byte[] buffer = new byte[8192];
				long lastReport = System.nanoTime() - LOADING_INTERVAL_NS;
				int n;
				while ((n = in.read(buffer)) != -1) {
					if (cancelled) {
						return false;
					}
					out.write(buffer, 0, n);
					current += n;
					long now = System.nanoTime();
					if (now - lastReport >= LOADING_INTERVAL_NS) {
						lastReport = now;
						reportLoading();
					}
				}
			} finally {
				out.close();
				in.close();
			}
			return !cancelled;
		} finally {
			conn.disconnect();
		}
	}

	private static long contentLength(HttpURLConnection conn) {
		String value = conn.getHeaderField("Content-Length");
		try {
			return value == null ? -1 : Long.parseLong(value.trim());
		} catch (NumberFormatException e) {
			return -1;
		}
	}

	private void reportLoading() {
		if (!setRunningState(State.LOADING)) {
			return;
		}
		final long t = total;
		final long c = current;
		post(false, new Runnable() {
			@Override
			public void run() {
				callBack.onLoading(t, c, false);
			}
		});
	}

	private void fail(final HttpException error, final String msg) {
		finish(State.FAILURE, new Runnable() {
			@Override
			public void run() {
				callBack.onFailure(error, msg);
			}
		});
	}

	private synchronized boolean setRunningState(State running) {
		if (finished.get()) {
			return false;
		}
		state = running;
		return true;
	}

	private synchronized void finish(State end, Runnable event) {
		if (finished.compareAndSet(false, true)) {
			state = end;
			post(true, event);
		}
	}

	private void post(final boolean last, final Runnable event) {
		mainHandler.post(new Runnable() {
			@Override
			public void run() {
				if (delivered) {
					return;
				}
				delivered = last;
				if (callBack != null) {
					event.run();
				}
			}
		});
	}

	@SuppressWarnings("unchecked")
	private T castResult() {
		return (T) target;
	}
}
