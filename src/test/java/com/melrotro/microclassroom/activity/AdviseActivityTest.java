/*
 * As seed user 2, checks that the submit button starts disabled and that typing updates the
 * remaining-character counter. A submit must then show the success toast, finish the screen and
 * append the text to the stub's advices table.
 */
package com.melrotro.microclassroom.activity;

import static com.melrotro.microclassroom.activity.AccountKit.clickUntilToast;
import static com.melrotro.microclassroom.activity.AccountKit.text;
import static com.melrotro.microclassroom.activity.AccountKit.type;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.google.gson.JsonObject;
import com.melrotro.microclassroom.AppTestSupport;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import stubserver.Store;

// 意见反馈
@RunWith(RobolectricTestRunner.class)
public class AdviseActivityTest {

	@Test
	public void adviceIsStored() {
		AppTestSupport.logIn(2);
		AdviseActivity activity = Robolectric.buildActivity(AdviseActivity.class).setup().get();
		assertFalse(activity.findViewById(R.id.setting_advise_commit).isEnabled());
		String content = "希望增加夜间模式" + System.nanoTime();
		type(activity, R.id.setting_advise_content, content);
		// The counter shows 200 minus the typed length. The nanoTime suffix changes that length on
		// every run, so the value is computed rather than fixed.
		assertEquals(String.valueOf(200 - content.length()), text(activity, R.id.setting_advise_chara_num));
		clickUntilToast(activity, R.id.setting_advise_commit, R.string.advide_success);
		assertTrue(activity.isFinishing());
		List<JsonObject> advices = AppTestSupport.server().store().rows("advices");
		// The last row is the newest, because earlier tests in the same JVM may already have added
		// advices.
		JsonObject last = advices.get(advices.size() - 1);
		assertEquals(content, Store.str(last, "Content"));
		assertEquals(2, Store.num(last, "UserId"));
	}
}
