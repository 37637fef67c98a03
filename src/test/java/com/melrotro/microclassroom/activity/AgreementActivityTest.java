/*
 * Verifies that the agreement screen loads the HTML stored in the stub's agreement record into its
 * WebView through loadDataWithBaseURL.
 */
package com.melrotro.microclassroom.activity;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.webkit.WebView;

import com.melrotro.microclassroom.AppTestSupport;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

// 用户协议
@RunWith(RobolectricTestRunner.class)
public class AgreementActivityTest {

	@Test
	public void agreementFromServerIsShown() {
		AppTestSupport.pointAppAtServer();
		String html = AppTestSupport.server().store().record("agreement").get("Content").getAsString();
		AgreementActivity activity = Robolectric.buildActivity(AgreementActivity.class).setup().get();
		final WebView web = (WebView) activity.findViewById(R.id.agreement_content);
		// The content comes back through a network callback, so the test first waits for the
		// shadow to record a load before comparing the data.
		AppTestSupport.waitFor(() -> shadowOf(web).getLastLoadDataWithBaseURL() != null);
		assertEquals(html, shadowOf(web).getLastLoadDataWithBaseURL().data);
	}
}
