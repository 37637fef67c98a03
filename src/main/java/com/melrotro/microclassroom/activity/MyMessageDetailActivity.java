/*
 * Shows one message handed over in the starting intent: a picture fetched over the network, its
 * text and a user name, plus a back button that closes the screen. onCreate calls initView before
 * initData, because initData fills the views and uses the shared image loader that initView sets
 * up.
 */
package com.melrotro.microclassroom.activity;

import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.ImageView;
import android.widget.TextView;

import com.android.volley.toolbox.ImageLoader;
import com.android.volley.toolbox.NetworkImageView;
import com.melrotro.microclassroom.util.ConstantUtil;

public class MyMessageDetailActivity extends BaseActivity implements
		OnClickListener {

	private ImageView ivBack;
	private ImageLoader mImageLoader;
	private TextView tvContent, tvName;
	private NetworkImageView ivPicture;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_my_message_detail);
		initView();
		initData();
	}

	@Override
	public void initView() {
		mImageLoader = application.getImageLoader();

		ivBack = (ImageView) findViewById(R.id.iv_back);
		ivPicture = (NetworkImageView) findViewById(R.id.my_message_detail_picture);
		tvContent = (TextView) findViewById(R.id.my_message_detail_content);
		tvName = (TextView) findViewById(R.id.my_message_detail_username);

		ivBack.setOnClickListener(this);
	}

	@Override
	public void initData() {
		// A missing extra comes back as null, which the concatenation below turns into the text
		// "null" at the end of the image URL.
		String picName = getIntent().getStringExtra("messagePicture");
		String content = getIntent().getStringExtra("messageContent");
		String username = getIntent().getStringExtra("userName");

		// The default picture shows while the image loads, and stays there if the fetch fails.
		ivPicture.setDefaultImageResId(R.drawable.default_picture);
		ivPicture.setErrorImageResId(R.drawable.default_picture);
		ivPicture.setImageUrl(ConstantUtil.IMAGE_BASE_URL + picName,
				mImageLoader);
		tvContent.setText(content);
		tvName.setText(username);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.iv_back:
			finish();
			break;

		default:
			break;
		}
	}

}
