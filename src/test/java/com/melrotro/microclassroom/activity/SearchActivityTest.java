/*
 * Tests the search screen on seeded course data. search logs in as user 2, clears earlier
 * downloads and submits the text through the keyboard's search action. It then waits until results
 * or the no-results image appear. The tests open courses and resources from the results, check the
 * refusals for undownloaded and unpublished items, and use the "more" popup to download a resource
 * and open its comments; list, click, more, confirm and the download helpers come from
 * CourseTestSupport.
 */
package com.melrotro.microclassroom.activity;

import static com.melrotro.microclassroom.activity.CourseTestSupport.*;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.AbsListView;
import android.widget.EditText;

import com.melrotro.microclassroom.AppTestSupport;
import com.melrotro.microclassroom.bean.Course;
import com.melrotro.microclassroom.bean.ResourceDownload;
import com.melrotro.microclassroom.customview.PDFActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

// 搜索、打开搜索结果（未发布的不打开）、搜索结果的“更多”弹出框
@RunWith(RobolectricTestRunner.class)
public class SearchActivityTest {

	private static SearchActivity search(String text) {
		AppTestSupport.logIn(2);
		clearDownloads();
		SearchActivity activity = Robolectric.buildActivity(SearchActivity.class).setup().get();
		EditText box = (EditText) activity.findViewById(R.id.search_content);
		box.setText(text);
		// The search box is given focus before the editor action, as the action is handled from
		// the focused view.
		shadowOf(activity).setCurrentFocus(box);
		box.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
		AbsListView list = list(activity, R.id.lv_search_courses);
		// Waits until the list holds more than one entry or the no-results image is shown, because
		// the query is answered asynchronously.
		AppTestSupport.waitFor(() -> list.getCount() > 1
				|| activity.findViewById(R.id.iv_no_search_records).getVisibility() == View.VISIBLE);
		return activity;
	}

	@Test
	public void searchListsCoursesAndResources() {
		SearchActivity activity = search("java");
		AbsListView list = list(activity, R.id.lv_search_courses);
		click(list, "Java程序设计");
		Intent course = shadowOf(activity).getNextStartedActivity();
		assertEquals(MicroCourseTwoActivity.class.getName(), course.getComponent().getClassName());
		// Opening a course passes the Course bean as the "course" extra, here with id 1.
		assertEquals("1", ((Course) course.getParcelableExtra("course")).getId());
		click(list, "第一课 Java简介");
		// A resource that is not yet downloaded is not opened; the user is told to download it
		// first.
		assertEquals(activity.getString(R.string.please_download), ShadowToast.getTextOfLatestToast());

		activity = search("异常处理");
		click(list(activity, R.id.lv_search_courses), "第四课 异常处理（未发布）");
		assertEquals(activity.getString(R.string.no_release_toast), ShadowToast.getTextOfLatestToast());

		// nanoTime makes the query match nothing, so the empty-result image must be shown.
		activity = search("没有这门课" + System.nanoTime());
		assertEquals(View.VISIBLE, activity.findViewById(R.id.iv_no_search_records).getVisibility());
	}

	@Test
	public void resourceDownloadedFromSearchKeepsItsCourse() {
		SearchActivity activity = search("讲义");
		AbsListView list = list(activity, R.id.lv_search_courses);
		more(list, "函数与极限讲义", R.id.tv_download);
		confirm();
		// Waits for resource 11 to finish downloading; its record must keep the course id, name,
		// picture and teacher taken from the search result.
		waitDownloaded(11);
		ResourceDownload res = downloads().getResourceInfo(indexOf(11));
		assertEquals("3 高等数学 course_3.png 王老师",
				res.getCourseId() + " " + res.getCourseName() + " " + res.getCoursePic() + " " + res.getTeacherName());
		MicroCourseActivity manager = Robolectric.buildActivity(MicroCourseActivity.class).setup().get();
		// The finished download must also appear under its course in the downloaded-courses
		// screen.
		row(list(manager, R.id.micro_course_list), "高等数学");

		click(list, "函数与极限讲义");
		Intent pdf = shadowOf(activity).getNextStartedActivity();
		assertEquals(PDFActivity.class.getName(), pdf.getComponent().getClassName());
		// Once downloaded, clicking the resource opens the stored file in PDFActivity.
		assertEquals(stored("c3_limits.pdf").getPath(), pdf.getData().getPath());
		more(list, "函数与极限讲义", R.id.tv_comment);
		Intent qa = shadowOf(activity).getNextStartedActivity();
		// The comment entry in the popup passes the resource bean, identified by its id 11.
		assertEquals(11, ((ResourceDownload) qa.getParcelableExtra("resource")).getResId());
	}
}
