/*
 * Builds the message detail screen from an intent with a picture file name, the content and the
 * sender name. It checks that each is shown, with the picture URL made of
 * ConstantUtil.IMAGE_BASE_URL followed by the file name.
 */
package com.melrotro.microclassroom.activity;

import static com.melrotro.microclassroom.activity.AccountKit.text;
import static org.junit.Assert.assertEquals;

import android.content.Intent;

import com.android.volley.toolbox.NetworkImageView;
import com.melrotro.microclassroom.AppTestSupport;
import com.melrotro.microclassroom.util.ConstantUtil;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

// 消息详情
@RunWith(RobolectricTestRunner.class)
public class MyMessageDetailActivityTest {

	@Test
	public void messageIsShown() {
		// The app is pointed at the stub server before the screen is built, since the screen may
		// load the picture as soon as it starts.
		AppTestSupport.pointAppAtServer();
		Intent intent = new Intent().putExtra("messagePicture", "avatar_1.png").putExtra("messageContent", "明天上午交作业")
				.putExtra("userName", "王老师");
		MyMessageDetailActivity activity = Robolectric.buildActivity(MyMessageDetailActivity.class, intent).setup().get();
		assertEquals("王老师", text(activity, R.id.my_message_detail_username));
		assertEquals("明天上午交作业", text(activity, R.id.my_message_detail_content));
		// Only the network image's URL is compared, so the check does not depend on whether any
		// download finishes.
		assertEquals(ConstantUtil.IMAGE_BASE_URL + "avatar_1.png",
				((NetworkImageView) activity.findViewById(R.id.my_message_detail_picture)).getImageURL());
	}
}
