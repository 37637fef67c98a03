// Stand-in for the camera QR code scanner library: only the members this app calls. The
// camera is replaced by a text field where the code's content is typed.
package com.example.qr_codescan;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;

/**
 * The typed text is key=value pairs joined by '&' (values URL-encoded), e.g.
 * courseId=-1&picName=12 for a course, or courseId=..&id=..&resType=..&name=.. for a resource.
 * Confirming returns RESULT_OK with every pair as a String extra; Back returns RESULT_CANCELED.
 */
public class MipcaActivityCapture extends Activity {
	private EditText input;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Leaving by Back keeps this result.
		setResult(RESULT_CANCELED);
		int pad = (int) (16 * getResources().getDisplayMetrics().density);
		LinearLayout root = new LinearLayout(this);
		root.setOrientation(LinearLayout.VERTICAL);
		root.setPadding(pad, pad, pad, pad);
		TextView label = new TextView(this);
		label.setText("二维码内容 (key=value&key=value)");
		root.addView(label);
		input = new EditText(this);
		input.setHint("courseId=-1&picName=1");
		root.addView(input);
		Button ok = new Button(this);
		ok.setText(android.R.string.ok);
		ok.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				returnResult();
			}
		});
		root.addView(ok);
		setContentView(root);
	}

	private void returnResult() {
		Intent data = new Intent();
		for (String pair : input.getText().toString().trim().split("&")) {
			int eq = pair.indexOf('=');
			if (eq > 0) {
				data.putExtra(pair.substring(0, eq).trim(), decode(pair.substring(eq + 1)));
			}
		}
		// The caller reads courseId, and for a resource parses id and resType as ints.
		String courseId = data.getStringExtra("courseId");
		if (courseId == null || (!"-1".equals(courseId)
				&& (!isInt(data.getStringExtra("id")) || !isInt(data.getStringExtra("resType"))))) {
			input.setError("courseId, id, resType");
			return;
		}
		setResult(RESULT_OK, data);
		finish();
	}

	private static String decode(String value) {
		try {
			return URLDecoder.decode(value, "UTF-8");
		} catch (UnsupportedEncodingException | IllegalArgumentException e) {
			return value;
		}
	}

	private static boolean isInt(String s) {
		if (TextUtils.isEmpty(s)) {
			return false;
		}
		try {
			Integer.parseInt(s);
			return true;
		} catch (NumberFormatException e) {
			return false;
		}
	}
}
