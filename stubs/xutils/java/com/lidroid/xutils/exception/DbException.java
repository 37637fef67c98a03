// Stand-in for the xUtils 2 library's database exception: only the members this app calls.
package com.lidroid.xutils.exception;

/** Thrown by DbUtils when a table cannot be created, read or written. */
public class DbException extends Exception {
	private static final long serialVersionUID = 1L;

	public DbException(String message) {
		super(message);
	}

	public DbException(Throwable cause) {
		super(cause);
	}
}
