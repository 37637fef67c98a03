/*
 * Shows one contact passed in the launching intent under "contacts" and lets the user text or call
 * that contact's telephone number. onCreate finds the views before filling them, because initData
 * writes into the fields that initView sets. Both phone buttons first check that a SIM is present.
 */
package com.melrotro.microclassroom.activity;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.telephony.TelephonyManager;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.android.volley.toolbox.ImageLoader;
import com.android.volley.toolbox.NetworkImageView;
import com.melrotro.microclassroom.bean.Contacts;
import com.melrotro.microclassroom.util.ConstantUtil;
import com.melrotro.microclassroom.util.LogUtil;
import com.melrotro.microclassroom.util.ToastUtil;

/**
 *   通信录详情
 */
public class ContactsDetailActivity extends BaseActivity implements
		View.OnClickListener {

	private ImageView mIvBack, mSMS, mCall;

	private NetworkImageView mIvContactHead;
	private TextView mContactName;// 联系人姓名
	private TextView mContactStation;// 身份
	private TextView mContactEmail;// 邮件
	private TextView mContactMobile;// 手机
	private Contacts mContacts;
	private ImageLoader mImageLoader;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_contacts_detail);
		initView();
		initData();
	}

	@Override
	public void initView() {
		mIvBack = (ImageView) findViewById(R.id.iv_back);
		mIvContactHead = (NetworkImageView) findViewById(R.id.iv_contact_head);
		mContactName = (TextView) findViewById(R.id.tv_contact_name);
		mContactStation = (TextView) findViewById(R.id.tv_station);
		mContactEmail = (TextView) findViewById(R.id.tv_contact_email);
		mContactMobile = (TextView) findViewById(R.id.tv_mobile_phone);
		mSMS = (ImageView) findViewById(R.id.iv_mobile_sms);
		mCall = (ImageView) findViewById(R.id.iv_mobile_call);
		mIvBack.setOnClickListener(this);
		mSMS.setOnClickListener(this);
		mCall.setOnClickListener(this);

	}

	@Override
	public void initData() {
		mImageLoader = application.getImageLoader();
		// The intent must carry the contact, since every line below reads it.
		mContacts = getIntent().getParcelableExtra("contacts");
		mContactName.setText(mContacts.getName());
		mContactStation.setText(mContacts.getIdentity());
		mContactEmail.setText(mContacts.getEmail());
		mContactMobile.setText(mContacts.getTelephone());
		// The picture URL is IMAGE_BASE_URL followed by the contact's picture name, loaded through
		// the shared Volley ImageLoader; default_picture shows while it loads and if loading
		// fails.
		mIvContactHead.setDefaultImageResId(R.drawable.default_picture);
		mIvContactHead.setErrorImageResId(R.drawable.default_picture);
		mIvContactHead.setImageUrl((ConstantUtil.IMAGE_BASE_URL + mContacts
				.getPicName() ), mImageLoader);
	}

	@Override
	public void onClick(View view) {
		int id = view.getId();
		switch (id) {
		case R.id.iv_back:
			finish();
			break;
		case R.id.iv_mobile_sms:
			if (!getSim()) {
				ToastUtil.show(ContactsDetailActivity.this,
						R.string.not_find_sim);
				break;
			}
			// smsto with ACTION_SENDTO hands the number to a messaging app without sending
			// anything.
			Uri smsToUri = Uri.parse("smsto:" + mContacts.getTelephone());
			Intent intent = new Intent(Intent.ACTION_SENDTO, smsToUri);
			startActivity(intent);
			break;
		case R.id.iv_mobile_call:
			if (!getSim()) {
				ToastUtil.show(ContactsDetailActivity.this,
						R.string.not_find_sim);
				break;
			}
			// ACTION_CALL dials at once instead of opening the dialer, and it needs the CALL_PHONE
			// permission.
			Intent intentPhone = new Intent(Intent.ACTION_CALL,
					Uri.parse("tel:" + mContacts.getTelephone()));
			startActivity(intentPhone);
			break;
		default:
			break;
		}
	}

	/**
	 * 判断sim卡是否存在
	 */
	private boolean getSim() {
		TelephonyManager manager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		int state = manager.getSimState();
		LogUtil.i("whw", "state=" + state);
		// With the platform constants UNKNOWN 0, ABSENT 1, PIN_REQUIRED 2, PUK_REQUIRED 3,
		// NETWORK_LOCKED 4 and READY 5, states 2 to 5 count as present, PIN- or network-locked
		// cards included. States 0, 1 and higher states such as NOT_READY give false.
		if (state > TelephonyManager.SIM_STATE_ABSENT
				&& state <= TelephonyManager.SIM_STATE_READY) {
			return true;
		} else {
			return false;
		}
	}
}
