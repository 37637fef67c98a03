/*
 * Checks IndexFragment inside MainActivity: the load-all control swaps the sub_content fragment to
 * AllCategoryFragment and back to the same NewCourseFragment instance, and scanned QR payloads
 * either open a course or look a resource up and then show an image, ask to play a video, ask to
 * download, or toast when the resource is unpublished, not allowed or unknown. scan drives
 * MipcaActivityCapture by typing the payload into its form, confirming it and passing its result
 * to MainActivity, and scanResource waits for whichever outcome shows first.
 */
package com.melrotro.microclassroom.activity;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Fragment;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import com.example.qr_codescan.MipcaActivityCapture;
import com.google.gson.JsonObject;
import com.melrotro.microclassroom.AppTestSupport;
import com.melrotro.microclassroom.bean.Course;
import com.melrotro.microclassroom.util.ConstantUtil;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

// 学习页的最新课程/全部分类切换，扫描课程码和资源码
@RunWith(RobolectricTestRunner.class)
public class IndexFragmentTest {

	/** 点扫一扫，在扫码界面(替身)输入二维码内容并确认，把结果交回主界面。 */
	private static void scan(MainActivity main, String code) {
		main.findViewById(R.id.iv_scan).performClick();
		Intent request = shadowOf(main).getNextStartedActivity();
		assertEquals(MipcaActivityCapture.class.getName(), request.getComponent().getClassName());
		MipcaActivityCapture scanner = Robolectric.buildActivity(MipcaActivityCapture.class, request).setup().get();
		// The form is the first child of the content view, with the text field at child 1 and the
		// confirm button at child 2; the helper depends on that order.
		ViewGroup form = (ViewGroup) ((ViewGroup) scanner.findViewById(android.R.id.content)).getChildAt(0);
		((EditText) form.getChildAt(1)).setText(code);
		form.getChildAt(2).performClick();
		// Toasts are cleared before the result is delivered, so a toast read afterwards comes from
		// handling this scan.
		ShadowToast.reset();
		// Robolectric does not pass the scanner's result back on its own, so it is handed to
		// MainActivity here.
		shadowOf(main).receiveResult(request, shadowOf(scanner).getResultCode(), shadowOf(scanner).getResultIntent());
	}

	/** 扫描资源码后等到提示、对话框或启动的界面出现。 */
	private static void scanResource(MainActivity main, int id, String resName) {
		// Clearing earlier dialogs keeps a stale one from ending the wait; only id and resName
		// vary in the payload.
		ShadowAlertDialog.reset();
		scan(main, "courseId=1&id=" + id + "&resType=1&name=n&resName=" + resName);
		AppTestSupport.waitFor(() -> ShadowToast.getTextOfLatestToast() != null
				|| ShadowAlertDialog.getLatestAlertDialog() != null || shadowOf(main).peekNextStartedActivity() != null);
	}

	@Test
	public void loadAllSwitchesBetweenNewCoursesAndCategories() {
		MainActivity main = Screens.startMain(2);
		Fragment newCourses = Screens.shownIn(main, R.id.sub_content);
		assertTrue(newCourses instanceof NewCourseFragment);
		View loadAll = main.findViewById(R.id.load_all);
		loadAll.performClick();
		assertTrue(Screens.shownIn(main, R.id.sub_content) instanceof AllCategoryFragment);
		loadAll.performClick();
		// assertSame shows the second click brings back the same fragment instance rather than a
		// new one.
		assertSame(newCourses, Screens.shownIn(main, R.id.sub_content));
	}

	@Test
	public void scannedCourseCodeOpensTheCourse() {
		MainActivity main = Screens.startMain(2);
		// A payload with courseId -1 and a picName opens MicroCourseTwoActivity with the matching
		// course.
		scan(main, "courseId=-1&picName=2");
		Intent next = Screens.nextStarted(main);
		assertEquals(MicroCourseTwoActivity.class.getName(), next.getComponent().getClassName());
		assertEquals("数据结构", ((Course) next.getParcelableExtra("course")).getName());
	}

	@Test
	public void scannedResourceCodeOpensTheResource() {
		MainActivity main = Screens.startMain(2);
		scanResource(main, 2, "c1_classes.png");
		Intent next = shadowOf(main).getNextStartedActivity();
		assertEquals(ShowImageActivity.class.getName(), next.getComponent().getClassName());
		assertArrayEquals(new String[] { "c1_classes.png" }, next.getStringArrayExtra("imagesName"));
		// The image is loaded from the base URL followed by VedioPlay/.
		assertEquals(ConstantUtil.BASE_URL + "VedioPlay/", next.getStringExtra("address"));

		scanResource(main, 3, "c1_lesson2.flv");
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(main.getString(R.string.is_play), shadowOf(dialog).getTitle());
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// Idling the main looper lets the confirmed dialog start the video screen.
		shadowOf(Looper.getMainLooper()).idle();
		next = shadowOf(main).getNextStartedActivity();
		assertEquals(VideoViewBuffer.class.getName(), next.getComponent().getClassName());
	}

	@Test
	public void resourceCodeChecks() {
		MainActivity main = Screens.startMain(2);
		scanResource(main, 5, "c1_lesson4.pdf");
		// Resource 5 is unpublished and resource 6 is not open to user 2, each with its own toast.
		assertEquals(main.getString(R.string.no_release_toast), ShadowToast.getTextOfLatestToast());
		scanResource(main, 6, "c1_answers.pdf");
		assertEquals(main.getString(R.string.no_power_rescourse), ShadowToast.getTextOfLatestToast());
		// Id 1 exists but under another name, so the lookup reports the resource as missing.
		scanResource(main, 1, "other.pdf");
		assertEquals(main.getString(R.string.resource_not_exist), ShadowToast.getTextOfLatestToast());
		// 图片也先查发布状态
		JsonObject image = AppTestSupport.server().store().byId("resources", 9);
		image.addProperty("Published", 0);
		// The store change is undone in finally so later tests see the seeded value even if this
		// step fails.
		try {
			scanResource(main, 9, "c2_tree.jpg");
		} finally {
			image.addProperty("Published", 1);
		}
		assertEquals(main.getString(R.string.no_release_toast), ShadowToast.getTextOfLatestToast());
		// 本地没有的PDF先问是否下载
		scanResource(main, 1, "c1_intro.pdf");
		// After the first dialog is confirmed, a PDF missing locally leads to a second dialog
		// asking to download.
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(main.getString(R.string.is_download), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle());
	}
}
