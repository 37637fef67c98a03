// Stand-in for the xUtils 2 library's response holder: only the members this app calls.
package com.lidroid.xutils.http;

/** The outcome of a finished request; for a download, result is the saved file. */
public class ResponseInfo<T> {
	public final T result;

	/**
	 * The xUtils 2 ResponseInfo is built from the HTTP response and also carries the status code
	 * and headers; this one holds only the result.
	 */
	public ResponseInfo(T result) {
		this.result = result;
	}
}
