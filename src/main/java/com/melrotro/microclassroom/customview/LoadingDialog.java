/*
 * Progress dialog without a title bar that shows the given message and cannot be cancelled by the
 * user.
 */
package com.melrotro.microclassroom.customview;

import android.app.ProgressDialog;
import android.content.Context;
import android.view.Window;

public class LoadingDialog extends ProgressDialog {

	public LoadingDialog(Context context, String strMessage) {
	    super(context);
	    this.requestWindowFeature(Window.FEATURE_NO_TITLE);
	    this.setMessage(strMessage);
	    this.setCancelable(false);
	}

}
