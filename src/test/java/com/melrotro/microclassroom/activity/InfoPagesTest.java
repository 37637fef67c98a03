/*
 * Checks three simple screens: the hand-in and survey success pages finish when their back control
 * is clicked, and the about page shows a version text containing 1.0.0 and lists the adapted
 * devices, checked through the first and seventh adapter-mode constants.
 */
package com.melrotro.microclassroom.activity;

import static org.junit.Assert.assertTrue;

import android.widget.TextView;

import com.melrotro.microclassroom.util.ConstantUtil;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

// 交卷成功、问卷提交成功与关于页
@RunWith(RobolectricTestRunner.class)
public class InfoPagesTest {

	@Test
	public void successPagesGoBack() {
		HandInSuccessActivity handIn = Robolectric.buildActivity(HandInSuccessActivity.class).setup().get();
		handIn.findViewById(R.id.hand_in_success_back).performClick();
		assertTrue(handIn.isFinishing());
		SurveySuccessActivity survey = Robolectric.buildActivity(SurveySuccessActivity.class).setup().get();
		survey.findViewById(R.id.iv_back).performClick();
		assertTrue(survey.isFinishing());
	}

	@Test
	public void aboutShowsVersionAndAdaptedDevices() {
		AboutOurInfoActivity about = Robolectric.buildActivity(AboutOurInfoActivity.class).setup().get();
		// contains rather than equals, so any label around the version number does not matter.
		assertTrue(((TextView) about.findViewById(R.id.about_version)).getText().toString().contains("1.0.0"));
		String modes = ((TextView) about.findViewById(R.id.about_adapter_mode)).getText().toString();
		// Both constants must appear in the same text view for the check to pass.
		assertTrue(modes.contains(ConstantUtil.ADAPTER_MODE1) && modes.contains(ConstantUtil.ADAPTER_MODE7));
	}
}
