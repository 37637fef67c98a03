/*
 * Opens the contact detail screen with a Contacts read from a Parcel and checks the shown fields
 * and the avatar URL. It then taps SMS and call with the SIM ready, and taps call again with the
 * SIM absent. The SIM state is read when a button is tapped, so changing it between taps changes
 * the outcome.
 */
package com.melrotro.microclassroom.activity;

import static com.melrotro.microclassroom.activity.AccountKit.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.os.Parcel;
import android.telephony.TelephonyManager;

import com.android.volley.toolbox.NetworkImageView;
import com.melrotro.microclassroom.AppTestSupport;
import com.melrotro.microclassroom.bean.Contacts;
import com.melrotro.microclassroom.util.ConstantUtil;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

// 联系人详情，发短信、打电话
@RunWith(RobolectricTestRunner.class)
public class ContactsDetailActivityTest {

	@Test
	public void contactIsShownAndReachable() {
		AppTestSupport.pointAppAtServer();
		// The five strings are written in the order Contacts.CREATOR reads them: name, station,
		// email, phone and avatar, as the field assertions below confirm.
		Parcel parcel = Parcel.obtain();
		for (String s : new String[] { "王老师", "老师", "wang@example.com", "13800000001", "avatar_1.png" }) {
			parcel.writeString(s);
		}
		// Rewinding to 0 is required, otherwise createFromParcel would start reading after the
		// written data.
		parcel.setDataPosition(0);
		Intent intent = new Intent().putExtra("contacts", Contacts.CREATOR.createFromParcel(parcel));
		ContactsDetailActivity activity = Robolectric.buildActivity(ContactsDetailActivity.class, intent).setup().get();
		assertEquals("王老师", text(activity, R.id.tv_contact_name));
		assertEquals("老师", text(activity, R.id.tv_station));
		assertEquals("wang@example.com", text(activity, R.id.tv_contact_email));
		assertEquals("13800000001", text(activity, R.id.tv_mobile_phone));
		// The avatar URL is the file name prefixed with ConstantUtil.IMAGE_BASE_URL.
		assertEquals(ConstantUtil.IMAGE_BASE_URL + "avatar_1.png",
				((NetworkImageView) activity.findViewById(R.id.iv_contact_head)).getImageURL());

		TelephonyManager telephony = (TelephonyManager) activity.getSystemService(Context.TELEPHONY_SERVICE);
		// A ready SIM lets both buttons start activities: ACTION_SENDTO with an smsto: URI, and
		// ACTION_CALL with a tel: URI.
		shadowOf(telephony).setSimState(TelephonyManager.SIM_STATE_READY);
		activity.findViewById(R.id.iv_mobile_sms).performClick();
		Intent sms = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_SENDTO, sms.getAction());
		assertEquals("smsto:13800000001", sms.getDataString());
		activity.findViewById(R.id.iv_mobile_call).performClick();
		Intent call = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_CALL, call.getAction());
		assertEquals("tel:13800000001", call.getDataString());

		shadowOf(telephony).setSimState(TelephonyManager.SIM_STATE_ABSENT);
		activity.findViewById(R.id.iv_mobile_call).performClick();
		assertEquals(activity.getString(R.string.not_find_sim), ShadowToast.getTextOfLatestToast());
		// getNextStartedActivity consumes intents as it returns them, so null here means the last
		// tap started nothing.
		assertNull(shadowOf(activity).getNextStartedActivity());
	}
}
