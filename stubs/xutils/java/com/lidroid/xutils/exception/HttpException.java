// Stand-in for the xUtils 2 library's HTTP exception: only the members this app calls.
package com.lidroid.xutils.exception;

/** A failed transfer; the code is the HTTP status, or 0 when no status was received. */
public class HttpException extends Exception {
	private static final long serialVersionUID = 1L;

	private final int exceptionCode;

	public HttpException(int exceptionCode, String message) {
		super(message);
		this.exceptionCode = exceptionCode;
	}

	public HttpException(Throwable cause) {
		super(cause);
		this.exceptionCode = 0;
	}

	public int getExceptionCode() {
		return exceptionCode;
	}
}
