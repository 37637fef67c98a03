// Part of the stand-in for the app's real backend server (no real backend is available).
package stubserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/** Papers, their subjects and options, and the submissions (exam and practice answers) over them. */
final class ExamKit {
	private ExamKit() {
	}

	/** Score descending, then TotalTime ascending, then Id ascending. */
	static final Comparator<JsonObject> RANK = new Comparator<JsonObject>() {
		public int compare(JsonObject a, JsonObject b) {
			int c = Store.num(b, "Score") - Store.num(a, "Score");
			if (c == 0) {
				c = Store.num(a, "TotalTime") - Store.num(b, "TotalTime");
			}
			return c != 0 ? c : Store.num(a, "Id") - Store.num(b, "Id");
		}
	};

	static List<JsonObject> subjects(Store store, int paperId) {
		return RowKit.sorted(RowKit.where(store, "subjects", "PaperId", paperId), RowKit.BY_ORDER);
	}

	static List<JsonObject> options(Store store, int subjectId) {
		return RowKit.sorted(RowKit.where(store, "options", "SubjectId", subjectId), RowKit.BY_ORDER);
	}

	static Set<Integer> correct(Store store, int subjectId) {
		Set<Integer> out = new HashSet<Integer>();
		for (JsonObject o : options(store, subjectId)) {
			if (Store.num(o, "IsAnswer") == 1) {
				out.add(Store.num(o, "Id"));
			}
		}
		return out;
	}

	static int totalScore(Store store, int paperId) {
		int sum = 0;
		for (JsonObject s : subjects(store, paperId)) {
			sum += Store.num(s, "Score");
		}
		return sum;
	}

	/** Option ids the submission chose for the subject (empty if not answered). */
	static Set<Integer> chosen(JsonObject submission, int subjectId) {
		JsonElement list = submission.get("Answers");
		if (list != null && list.isJsonArray()) {
			for (JsonElement e : list.getAsJsonArray()) {
				JsonObject a = e.getAsJsonObject();
				if (Store.num(a, "SubjectId") == subjectId) {
					return RowKit.intSet(a.get("Answers"));
				}
			}
		}
		return new HashSet<Integer>();
	}

	/** The app's rule: right if the chosen set equals the set of correct options. */
	static boolean isRight(Store store, JsonObject submission, int subjectId) {
		Set<Integer> c = chosen(submission, subjectId);
		return !c.isEmpty() && c.equals(correct(store, subjectId));
	}

	static int score(Store store, JsonObject submission, int paperId) {
		int sum = 0;
		for (JsonObject s : subjects(store, paperId)) {
			if (isRight(store, submission, Store.num(s, "Id"))) {
				sum += Store.num(s, "Score");
			}
		}
		return sum;
	}

	/** Submissions of (paper, exam) – exam 0 = practice of the paper –, the latest one per user. */
	static List<JsonObject> scope(Store store, int paperId, int examId) {
		Map<Integer, JsonObject> latest = new LinkedHashMap<Integer, JsonObject>();
		for (JsonObject s : RowKit.sorted(store.rows("submissions"), RowKit.NEWEST)) {
			if (Store.num(s, "ExamId") != examId || (examId == 0 && Store.num(s, "PaperId") != paperId)) {
				continue;
			}
			int user = Store.num(s, "UserId");
			if (!latest.containsKey(user)) {
				latest.put(user, s);
			}
		}
		return new ArrayList<JsonObject>(latest.values());
	}

	/** Scope of the statistics screens: papertype "1" = practice of paper id, else exam id. */
	static List<JsonObject> scope(Store store, String papertype, int id) {
		if ("1".equals(papertype)) {
			return scope(store, id, 0);
		}
		JsonObject exam = store.byId("exams", id);
		return exam == null ? new ArrayList<JsonObject>() : scope(store, Store.num(exam, "PaperId"), id);
	}

	/** Paper id of the statistics scope, 0 if unknown. */
	static int paperOf(Store store, String papertype, int id) {
		if ("1".equals(papertype)) {
			return store.byId("papers", id) == null ? 0 : id;
		}
		return Store.num(store.byId("exams", id), "PaperId");
	}

	/** The user's latest submission for (paper, exam), or null. */
	static JsonObject latest(Store store, int userId, int paperId, int examId) {
		for (JsonObject s : scope(store, paperId, examId)) {
			if (Store.num(s, "UserId") == userId) {
				return s;
			}
		}
		return null;
	}

	/** Stored answers as the app's {"SubjectId","Answers"} list. */
	static JsonArray answerList(JsonObject submission) {
		JsonArray out = new JsonArray();
		JsonElement list = submission.get("Answers");
		if (list != null && list.isJsonArray()) {
			for (JsonElement e : list.getAsJsonArray()) {
				JsonObject a = e.getAsJsonObject();
				out.add(Store.obj("SubjectId", Store.num(a, "SubjectId"), "Answers", RowKit.intArray(RowKit.intSet(a.get("Answers")))));
			}
		}
		return out;
	}
}
