/*
 * Builds an isolated exam fixture in the stub server's store and reads list rows for the
 * statistics screen tests. Field initializers run in declaration order before the constructor
 * body, so they insert the teacher, three class students and two outsiders first. The constructor
 * can then use them to add the exam and three submissions. Static helpers insert users, exams and
 * submissions, render every adapter position to collect rows or column texts, and fake a scroll to
 * the end to test retrying a failed page.
 */
package com.melrotro.microclassroom.activity;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.JsonParser;
import com.melrotro.microclassroom.AppTestSupport;

import java.util.ArrayList;
import java.util.List;

import stubserver.Store;

/**
 * 统计页面测试共用：在桩服务器里建一场自己的考试（独立班级、唯一名字、很早的日期，不影响别的数据），
 * 读列表各行的文字。
 */
final class StatisticsTestKit {
	/**
	 * 老师 teacher 给班级 cls（学生甲乙丙，只有甲参加）出的考试，外加两名不在该班的考生丁戊：
	 * 甲80及格、丁90及格、戊20不及格。
	 */
	final int cls = unique();
	/**
	 * cls also serves as a suffix, keeping names unique for each instance.
	 */
	final String name = "统计测验" + cls;
	final int teacher = user("师" + cls, Store.TEACHER, 0);
	final int a = user("甲" + cls, Store.STUDENT, cls);
	final int b = user("乙" + cls, Store.STUDENT, cls);
	final int c = user("丙" + cls, Store.STUDENT, cls);
	final int d = user("丁" + cls, Store.STUDENT, 0);
	final int e = user("戊" + cls, Store.STUDENT, 0);
	final int examId;

	StatisticsTestKit() {
		examId = store().insert("exams", Store.obj("Name", name, "PaperId", 1, "TeacherId", teacher, "ClassId", cls,
				"StartDate", "2000-01-01 08:00:00", "EndDate", "2000-01-02 08:00:00")).get("Id").getAsInt();
		// 第1题的正确选项是1：甲答对，丁答错，戊未答
		take(examId, 1, a, 80, 1, 300, "[{\"SubjectId\":1,\"Answers\":[1]}]");
		take(examId, 1, d, 90, 1, 200, "[{\"SubjectId\":1,\"Answers\":[2]}]");
		take(examId, 1, e, 20, 0, 100, "[]");
	}

	/** 桩服务器里不重复的编号（不会是已有的班级号）。 */
	static int unique() {
		// The store's next class id is offset by 90000 so the number differs from existing class
		// ids.
		return 90000 + store().nextId("classes");
	}

	static Store store() {
		return AppTestSupport.server().store();
	}

	static int user(String name, String identity, int classId) {
		// The telephone comes from the name's hash, so different names get different numbers in
		// practice; classId 0 is used for users outside the fixture class.
		return store().insert("users", Store.obj("Name", name, "NickName", name, "Telephone", "139" + name.hashCode(),
				"Email", "", "PwdMd5", Store.md5("123456"), "Sex", "女", "Identity", identity, "School", "示范大学",
				"ClassId", classId, "Depat", "", "Picture", "", "Power", "", "CreateTime", "2000-01-01 00:00:00"))
				.get("Id").getAsInt();
	}

	/** 老师 teacher 给班级 classId 出的 n 场考试（"考试1"…"考试n"），返回最后一场的 Id。 */
	static int exams(int teacher, int classId, int n) {
		// Stays 0 when n is 0 or less, since no exam is inserted.
		int id = 0;
		for (int i = 1; i <= n; i++) {
			id = store().insert("exams", Store.obj("Name", "考试" + i, "PaperId", 1, "TeacherId", teacher, "ClassId", classId,
					"StartDate", "2000-01-01 08:00:00", "EndDate", "2000-01-02 08:00:00")).get("Id").getAsInt();
		}
		return id;
	}

	/** 一份答卷（examId 为0是练习）。 */
	static void take(int examId, int paperId, int userId, int score, int isOver, int seconds, String answers) {
		// answers must be a JSON array literal; it is parsed before being stored.
		store().insert("submissions", Store.obj("UserId", userId, "PaperId", paperId, "ExamId", examId, "Score", score,
				"IsOver", isOver, "TotalTime", seconds, "CreateTime", "2000-01-01 09:00:00",
				"Answers", JsonParser.parseString(answers).getAsJsonArray()));
	}

	static String account(int userId) {
		return Store.account(store().user(userId));
	}

	/** 列表每一行（含表头、不含没有该控件的行）里控件 textId 的文字。 */
	static List<String> column(ListView list, int textId) {
		List<String> out = new ArrayList<String>();
		for (View row : rows(list, textId)) {
			out.add(((TextView) row.findViewById(textId)).getText().toString());
		}
		return out;
	}

	/** 列表里含控件 textId 的各行，由列表自己的适配器生成。 */
	static List<View> rows(ListView list, int textId) {
		List<View> out = new ArrayList<View>();
		ListAdapter adapter = list.getAdapter();
		for (int i = 0; i < adapter.getCount(); i++) {
			// A null convertView makes each row freshly built; rows without the textId control,
			// such as footers, are left out.
			View row = adapter.getView(i, null, list);
			if (row.findViewById(textId) != null) {
				out.add(row);
			}
		}
		return out;
	}

	/** 等成绩表（ScoreTableFragment）显示出 n 行数据后返回它。 */
	static ListView table(final Activity activity, final int n) {
		AppTestSupport.waitFor(() -> {
			ListView list = (ListView) activity.findViewById(R.id.lv_score);
			// The header row also holds student_name, so more than n rows means the header plus n
			// data rows.
			return list != null && rows(list, R.id.student_name).size() > n;
		});
		return (ListView) activity.findViewById(R.id.lv_score);
	}

	/**
	 * 断网时滑到底（screen 是列表的滚动监听）：失败后底部回到"加载更多"；联网再滑，补上的正是那一页，
	 * 列表共 total 行含控件 textId（含表头）。
	 */
	static void retryFailedPage(AbsListView.OnScrollListener screen, ListView list, int textId, int total) {
		String more = list.getContext().getString(R.string.load_more_data);
		// Going offline first makes the load triggered by reaching the end fail.
		AppTestSupport.pointAppAtNoServer();
		scrollToEnd(screen, list);
		// After the failure the footer text returns to load_more_data instead of staying in a
		// loading state.
		AppTestSupport.waitFor(() -> more.equals(((TextView) Screens.footer(list).findViewById(R.id.tv_load_more)).getText().toString()));
		AppTestSupport.pointAppAtServer();
		scrollToEnd(screen, list);
		AppTestSupport.waitFor(() -> rows(list, textId).size() == total);
	}

	private static void scrollToEnd(AbsListView.OnScrollListener screen, ListView list) {
		int count = list.getAdapter().getCount();
		// First visible 0 with visible and total both equal to the item count tells the listener
		// the last row is showing; the idle state then starts the load.
		screen.onScroll(list, 0, count, count);
		screen.onScrollStateChanged(list, AbsListView.OnScrollListener.SCROLL_STATE_IDLE);
	}

	/** 视图树里第一个 type 类型的视图。 */
	static <T extends View> T find(View root, Class<T> type) {
		if (type.isInstance(root)) {
			return type.cast(root);
		}
		if (root instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
				T found = find(((ViewGroup) root).getChildAt(i), type);
				if (found != null) {
					return found;
				}
			}
		}
		return null;
	}
}
