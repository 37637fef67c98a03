// Part of the stand-in for the app's real backend server (no real backend is available).
package stubserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/** Statistics over surveys, courses and exams; everything is counted from the stored rows. */
public class StatisticsHandler implements Handler {
	public JsonObject handle(String method, Map<String, String> params, Store store) throws Exception {
		synchronized (store) {
			JsonObject user = RowKit.caller(store, params);
			if ("getsurveylist".equals(method)) {
				return SurveyHandler.list(store, params, user, true);
			} else if ("getsurveybyid".equals(method)) {
				return surveyReport(store, Store.intParam(params, "surveyId", -1));
			} else if ("hotcourse".equals(method) || "courseattention".equals(method)) {
				return courses(store, params, "hotcourse".equals(method));
			} else if ("getexampagelist".equals(method)) {
				List<JsonObject> exams = Store.isTeacher(user) ? RowKit.where(store, "exams", "TeacherId", Store.num(user, "Id"))
						: store.rows("exams");
				List<JsonObject> rows = new ArrayList<JsonObject>();
				for (JsonObject e : Store.page(RowKit.sorted(exams, RowKit.newestBy("StartDate")), params)) {
					rows.add(Store.obj("Id", Store.num(e, "Id"), "Name", Store.str(e, "Name")));
				}
				return Store.dataList(rows);
			} else if ("getexamresultbyid".equals(method)) {
				int examId = Store.intParam(params, "examId", -1);
				List<JsonObject> scope = ExamKit.scope(store, "2", examId);
				int over = 0;
				for (JsonObject s : scope) {
					over += Store.num(s, "IsOver") == 1 ? 1 : 0;
				}
				return Store.obj("Name", Store.str(store.byId("exams", examId), "Name"), "Over", over, "Total", scope.size());
			} else if ("getexamresultdetail".equals(method)) {
				List<JsonObject> rows = new ArrayList<JsonObject>();
				List<JsonObject> scope = RowKit.sorted(ExamKit.scope(store, "2", Store.intParam(params, "examId", -1)), ExamKit.RANK);
				for (JsonObject s : Store.page(scope, params)) {
					JsonObject u = store.user(Store.num(s, "UserId"));
					rows.add(Store.obj("Name", Store.str(u, "Name"), "Telephone", Store.account(u), "Socre", Store.num(s, "Score"),
							"IsOver", Store.num(s, "IsOver")));
				}
				return Store.dataList(rows);
			} else if ("getlackexam".equals(method)) {
				JsonObject exam = store.byId("exams", Store.intParam(params, "examId", -1));
				List<JsonObject> expected = expected(store, exam);
				return Store.obj("ExamName", Store.str(exam, "Name"), "LackNum", missing(store, exam, expected).size(),
						"TotalNum", expected.size());
			} else if ("getlackexamdetail".equals(method)) {
				JsonObject exam = store.byId("exams", Store.intParam(params, "examId", -1));
				List<JsonObject> rows = new ArrayList<JsonObject>();
				for (JsonObject u : Store.page(missing(store, exam, expected(store, exam)), params)) {
					rows.add(Store.obj("Name", Store.str(u, "Name"), "AcountName", Store.account(u)));
				}
				return Store.dataList(rows);
			} else if ("getsingleexam".equals(method)) {
				List<JsonObject> mine = new ArrayList<JsonObject>();
				Set<Integer> seen = new HashSet<Integer>();
				for (JsonObject s : RowKit.sorted(RowKit.where(store, "submissions", "UserId", Store.num(user, "Id")), RowKit.NEWEST)) {
					int examId = Store.num(s, "ExamId");
					if (user != null && examId != 0 && store.byId("exams", examId) != null && seen.add(examId)) {
						mine.add(s);
					}
				}
				List<JsonObject> rows = new ArrayList<JsonObject>();
				for (JsonObject s : Store.page(mine, params)) {
					rows.add(Store.obj("ExamName", Store.str(store.byId("exams", Store.num(s, "ExamId")), "Name"),
							"ScoreTotal", ExamKit.totalScore(store, Store.num(s, "PaperId")), "Score", Store.num(s, "Score")));
				}
				return Store.dataList(rows);
			}
			return RowKit.unknown();
		}
	}

	private static JsonObject surveyReport(Store store, int surveyId) {
		List<JsonObject> sheets = RowKit.where(store, "surveyAnswers", "SurveyId", surveyId);
		List<JsonObject> rows = new ArrayList<JsonObject>();
		for (JsonObject q : SurveyHandler.questions(store, surveyId)) {
			int qid = Store.num(q, "Id");
			int total = 0;
			for (JsonObject a : sheets) {
				total += SurveyHandler.chosen(a, qid).isEmpty() ? 0 : 1;
			}
			JsonArray opts = new JsonArray();
			for (JsonObject o : SurveyHandler.options(store, qid)) {
				int people = 0;
				for (JsonObject a : sheets) {
					people += SurveyHandler.chosen(a, qid).contains(Store.num(o, "Id")) ? 1 : 0;
				}
				opts.add(Store.obj("Id", Store.num(o, "Id"), "Title", Store.str(o, "Title"), "PeopleCount", people,
						"Percent", RowKit.percent(people, total) + "%"));
			}
			rows.add(Store.obj("Id", qid, "Title", Store.str(q, "Title"), "SubjectType", Store.str(q, "SubjectType"),
					"TotalCount", total, "OptList", opts));
		}
		return Store.dataList(rows);
	}

	/** Courses by click count (hot) or by number of follows, descending. */
	private static JsonObject courses(Store store, Map<String, String> params, final boolean hot) {
		List<JsonObject> rows = new ArrayList<JsonObject>();
		for (JsonObject c : store.rows("courses")) {
			int id = Store.num(c, "Id");
			int total = hot ? Store.num(c, "ClickCount") : RowKit.count(store, "follows", "CourseId", id);
			rows.add(Store.obj("Id", id, "Name", Store.str(c, "Name"), "ClickTotal", total));
		}
		Collections.sort(rows, new Comparator<JsonObject>() {
			public int compare(JsonObject a, JsonObject b) {
				int c = Store.num(b, "ClickTotal") - Store.num(a, "ClickTotal");
				return c != 0 ? c : Store.num(a, "Id") - Store.num(b, "Id");
			}
		});
		return Store.dataList(Store.page(rows, params));
	}

	/** Students of the exam's class. */
	private static List<JsonObject> expected(Store store, JsonObject exam) {
		List<JsonObject> out = new ArrayList<JsonObject>();
		if (exam != null) {
			for (JsonObject u : RowKit.where(store, "users", "ClassId", Store.num(exam, "ClassId"))) {
				if (Store.isStudent(u)) {
					out.add(u);
				}
			}
		}
		return out;
	}

	/** Expected takers without a submission for the exam. */
	private static List<JsonObject> missing(Store store, JsonObject exam, List<JsonObject> expected) {
		Set<Integer> took = new HashSet<Integer>();
		for (JsonObject s : ExamKit.scope(store, "2", Store.num(exam, "Id"))) {
			took.add(Store.num(s, "UserId"));
		}
		List<JsonObject> out = new ArrayList<JsonObject>();
		for (JsonObject u : expected) {
			if (!took.contains(Store.num(u, "Id"))) {
				out.add(u);
			}
		}
		return out;
	}
}
