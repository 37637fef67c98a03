/*
 * Callback that reports a selected position, with or without an accompanying object.
 */
package com.melrotro.microclassroom.activity;

public interface OnItemSelectedListener {
	public void onItemSelected(int position);
	void onItemSelected(int position, Object o);
}
