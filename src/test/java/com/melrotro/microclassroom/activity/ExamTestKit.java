/*
 * Helpers shared by exam and survey tests. They build the Bundles the exam screen is started with,
 * open that screen and wait for the paper, find a question page in a pager and click options by
 * exact text, and flatten visible views into "|"-joined text for assertions. The list helpers skip
 * the refresh header and load-more footer, force a failed page and retry it, and read rows
 * straight from the stub server's store.
 */
package com.melrotro.microclassroom.activity;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.JsonObject;
import com.melrotro.microclassroom.AppTestSupport;

import java.util.ArrayList;
import java.util.List;

import org.robolectric.Robolectric;

/** 考试、问卷测试共用：启动答题页、在翻页里找题目和选项、读出列表行的文字。 */
final class ExamTestKit {

	private ExamTestKit() {
	}

	/** 学生在考试列表点开考试时CommonExamFragment给的bundle。 */
	static Bundle exam(int examId, String title) {
		// "value" repeats the exam id; "name" says which key the value stands for.
		Bundle bundle = new Bundle();
		bundle.putString("name", "examId");
		bundle.putInt("value", examId);
		bundle.putInt("examId", examId);
		bundle.putString("title", title);
		bundle.putBoolean("isPractice", false);
		bundle.putString("methdoNameExam", "getexambyexamid");
		return bundle;
	}

	/** 章节练习（资源所带试卷）的bundle。 */
	static Bundle practice(int resId) {
		// Practice carries the resource id under "value" and no title or examId.
		Bundle bundle = new Bundle();
		bundle.putString("name", "resId");
		bundle.putInt("value", resId);
		bundle.putBoolean("isPractice", true);
		bundle.putString("methdoNameExam", "getpaperbyresid");
		return bundle;
	}

	/** 打开答题页并等到试卷载入（题号显示出来）。 */
	static ExaminingActivity sit(Bundle bundle) {
		return sit(new Intent().putExtra("bundle", bundle));
	}

	static ExaminingActivity sit(Intent intent) {
		ExaminingActivity activity = Robolectric.buildActivity(ExaminingActivity.class, intent).setup().get();
		TextView index = (TextView) activity.findViewById(R.id.tv_subject_index);
		// The question index filling in is the sign that the paper has loaded.
		AppTestSupport.waitFor(() -> index.getText().length() > 0);
		return activity;
	}

	/** 翻页控件里第n题(从0起)的页面。 */
	static View page(Activity activity, int pagerId, int n) {
		// Only pages the pager has built are its children, so the page is found by question text:
		// n = 0 matches text starting "1.". If it is not built, the test fails.
		ViewGroup pager = (ViewGroup) activity.findViewById(pagerId);
		for (int i = 0; i < pager.getChildCount(); i++) {
			TextView question = (TextView) pager.getChildAt(i).findViewById(R.id.tv_question);
			if (question.getText().toString().startsWith((n + 1) + ".")) {
				return pager.getChildAt(i);
			}
		}
		throw new AssertionError("page " + n + " not built");
	}

	/** 在第n题点文字正好是这些的选项。 */
	static void pick(Activity activity, int pagerId, int n, String... options) {
		ViewGroup container = (ViewGroup) page(activity, pagerId, n).findViewById(R.id.ll_question_container);
		for (String option : options) {
			ArrayList<View> found = new ArrayList<View>();
			// findViewsWithText matches case-insensitive substrings, so exact equality is checked
			// before clicking; option "A" would otherwise also click "AB".
			container.findViewsWithText(found, option, View.FIND_VIEWS_WITH_TEXT);
			for (View view : found) {
				if (((TextView) view).getText().toString().equals(option)) {
					view.performClick();
				}
			}
		}
	}

	/** 视图里所有显示着的文字，以"|"连接；勾选的选项后加"*"。 */
	static String texts(View view) {
		// A hidden view contributes nothing, and neither do its children.
		if (view.getVisibility() != View.VISIBLE) {
			return "";
		}
		if (view instanceof TextView) {
			// CompoundButton is itself a TextView, so checked options are marked here and the tree
			// walk stops.
			boolean checked = view instanceof CompoundButton && ((CompoundButton) view).isChecked();
			return ((TextView) view).getText() + (checked ? "*" : "") + "|";
		}
		StringBuilder out = new StringBuilder();
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				out.append(texts(((ViewGroup) view).getChildAt(i)));
			}
		}
		return out.toString();
	}

	/** 列表每个数据行(不含刷新头和加载尾)的文字。 */
	static List<String> rows(ListView list) {
		List<String> rows = new ArrayList<String>();
		ListAdapter adapter = list.getAdapter();
		// Positions 0 and count-1 are the header and footer; a null adapter or a count of 2 gives
		// an empty list.
		for (int i = 1; adapter != null && i < adapter.getCount() - 1; i++) {
			rows.add(texts(adapter.getView(i, null, list)));
		}
		return rows;
	}

	/** 断网时点加载尾：失败后尾部回到"加载更多"；联网再点，补上的正是那一页，共total行。 */
	static void retryFailedPage(ListView list, int total) {
		// The footer text plus the "|" that texts() appends.
		String more = list.getContext().getString(R.string.load_more_data) + "|";
		AppTestSupport.pointAppAtNoServer();
		Screens.loadMore(list);
		// The footer returning to load-more proves the offline attempt failed without adding rows.
		AppTestSupport.waitFor(() -> more.equals(texts(Screens.footer(list))));
		AppTestSupport.pointAppAtServer();
		Screens.loadMore(list);
		// A retry reaching exactly total rows shows the missing page was fetched once.
		AppTestSupport.waitFor(() -> rows(list).size() == total);
	}

	/** 页签容器里显示着的那个列表。 */
	static ListView shownList(Activity activity) {
		ViewGroup container = (ViewGroup) activity.findViewById(R.id.common_container);
		// Returns the first visible tab's list; tabs are children of common_container.
		for (int i = 0; i < container.getChildCount(); i++) {
			if (container.getChildAt(i).getVisibility() == View.VISIBLE) {
				return (ListView) container.getChildAt(i).findViewById(R.id.lv_load_refresh);
			}
		}
		throw new AssertionError("no list shown");
	}

	/** 以该用户打开问卷列表，等到两行载入。 */
	static MicroSurveyActivity surveys(int userId) {
		// A fresh server keeps the survey list at its two seeded rows.
		AppTestSupport.freshServer();
		AppTestSupport.logIn(userId);
		MicroSurveyActivity activity = Robolectric.buildActivity(MicroSurveyActivity.class).setup().get();
		AppTestSupport.waitFor(() -> rows(shownList(activity)).size() == 2);
		return activity;
	}

	/** 学生3点开进行中的问卷(第一行)，再点"开始答题"，返回打开答题页的Intent。 */
	static Intent startSurvey() {
		MicroSurveyActivity list = surveys(3);
		// Position 1 is the first data row, after the refresh header.
		shownList(list).performItemClick(null, 1, 1);
		SurveyAbstractActivity intro = Robolectric.buildActivity(SurveyAbstractActivity.class,
				shadowOf(list).getNextStartedActivity()).setup().get();
		intro.findViewById(R.id.btn_start).performClick();
		return shadowOf(intro).getNextStartedActivity();
	}

	/** 桩服务器表里该用户、该键值的那一行，没有则null。 */
	static JsonObject stored(String table, int userId, String key, int id) {
		for (JsonObject row : AppTestSupport.server().store().rows(table)) {
			// The first row matching both the user and the key wins; every row scanned must have
			// both fields, since getAsInt is called on each.
			if (row.get("UserId").getAsInt() == userId && row.get(key).getAsInt() == id) {
				return row;
			}
		}
		return null;
	}
}
