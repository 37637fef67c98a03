/*
 * Spinner adapter that only passes its context on to AbstractSpinerAdapter.
 */
package com.melrotro.microclassroom.adapter;

import android.content.Context;

public class CustemSpinerAdapter extends AbstractSpinerAdapter {
	public CustemSpinerAdapter(Context context) {
		super(context);
	}
}
