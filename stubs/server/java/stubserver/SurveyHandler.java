// Part of the stand-in for the app's real backend server (no real backend is available).
package stubserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/** Surveys (tables surveys, surveyQuestions, surveyOptions) and the answer sheets (surveyAnswers). */
public class SurveyHandler implements Handler {
	public JsonObject handle(String method, Map<String, String> params, Store store) throws Exception {
		synchronized (store) {
			JsonObject user = RowKit.caller(store, params);
			if ("getSurvey".equals(method)) {
				return list(store, params, user, false);
			} else if ("getSurveyById".equals(method)) {
				List<JsonObject> rows = new ArrayList<JsonObject>();
				for (JsonObject q : questions(store, Store.intParam(params, "surveyId", -1))) {
					JsonArray opts = new JsonArray();
					for (JsonObject o : options(store, Store.num(q, "Id"))) {
						opts.add(Store.obj("Title", Store.str(o, "Title"), "Id", Store.num(o, "Id")));
					}
					rows.add(Store.obj("Id", Store.num(q, "Id"), "Title", Store.str(q, "Title"), "SubjectType", Store.str(q, "SubjectType"),
							"OptList", opts));
				}
				return Store.dataList(rows);
			} else if ("insertSurveyAnswer".equals(method)) {
				return Store.obj("Status", insert(store, params, user) ? 1 : 0);
			}
			return RowKit.unknown();
		}
	}

	static List<JsonObject> questions(Store store, int surveyId) {
		return RowKit.sorted(RowKit.where(store, "surveyQuestions", "SurveyId", surveyId), RowKit.BY_ORDER);
	}

	static List<JsonObject> options(Store store, int questionId) {
		return RowKit.sorted(RowKit.where(store, "surveyOptions", "QuestionId", questionId), RowKit.BY_ORDER);
	}

	/** Option ids the answer sheet chose for the question (empty if none). */
	static Set<Integer> chosen(JsonObject sheet, int questionId) {
		JsonElement list = sheet.get("Answers");
		if (list != null && list.isJsonArray()) {
			for (JsonElement e : list.getAsJsonArray()) {
				if (Store.num(e.getAsJsonObject(), "QuestionId") == questionId) {
					return RowKit.intSet(e.getAsJsonObject().get("Answers"));
				}
			}
		}
		return new HashSet<Integer>();
	}

	/** Survey list rows, newest first; the report list (statistics) adds PeopleAnsweredCount. */
	static JsonObject list(Store store, Map<String, String> params, JsonObject user, boolean report) {
		String now = store.now();
		List<JsonObject> rows = new ArrayList<JsonObject>();
		for (JsonObject s : Store.page(RowKit.sorted(store.rows("surveys"), RowKit.newestBy("StartTime")), params)) {
			int id = Store.num(s, "Id");
			List<JsonObject> sheets = RowKit.where(store, "surveyAnswers", "SurveyId", id);
			boolean answered = false;
			for (JsonObject a : sheets) {
				answered |= user != null && Store.num(a, "UserId") == Store.num(user, "Id");
			}
			String start = Store.str(s, "StartTime");
			String end = Store.str(s, "EndTime");
			int isShow;
			if (!RowKit.within(now, "", end)) {
				isShow = 0;
			} else if (now.compareTo(start) < 0 || answered) {
				isShow = 2;
			} else {
				isShow = 1;
			}
			JsonObject row = Store.obj("Id", id, "Title", Store.str(s, "Title"), "StartTime", start, "EndTime", end,
					"Describe", Store.str(s, "Describe"), "PeopleCount", sheets.size(), "SubjectCount", questions(store, id).size(),
					"IsShow", isShow);
			if (report) {
				row.addProperty("PeopleAnsweredCount", sheets.size());
			}
			rows.add(row);
		}
		return Store.dataList(rows);
	}

	/** Stores the caller's sheet (posted as the app's DataPacket, PaperId = survey id), replacing an earlier one. */
	private static boolean insert(Store store, Map<String, String> params, JsonObject caller) {
		JsonObject packet = RowKit.packet(params);
		if (packet == null) {
			return false;
		}
		JsonObject user = caller != null ? caller : store.user(Store.num(packet, "UserId"));
		JsonObject survey = store.byId("surveys", Store.num(packet, "PaperId"));
		if (user == null || survey == null || !RowKit.within(store.now(), Store.str(survey, "StartTime"), Store.str(survey, "EndTime"))) {
			return false;
		}
		int surveyId = Store.num(survey, "Id");
		Map<Integer, Set<Integer>> given = new HashMap<Integer, Set<Integer>>();
		JsonElement list = packet.get("DataList");
		if (list != null && list.isJsonArray()) {
			for (JsonElement e : list.getAsJsonArray()) {
				if (e.isJsonObject()) {
					given.put(Store.num(e.getAsJsonObject(), "SubjectId"), RowKit.intSet(e.getAsJsonObject().get("Answers")));
				}
			}
		}
		// Every question needs at least one of its own options (exactly one for single choice).
		JsonArray answers = new JsonArray();
		for (JsonObject q : questions(store, surveyId)) {
			int qid = Store.num(q, "Id");
			Set<Integer> valid = new HashSet<Integer>();
			for (JsonObject o : options(store, qid)) {
				valid.add(Store.num(o, "Id"));
			}
			Set<Integer> chosen = given.containsKey(qid) ? given.get(qid) : new HashSet<Integer>();
			if (chosen.isEmpty() || !valid.containsAll(chosen) || ("单选题".equals(Store.str(q, "SubjectType")) && chosen.size() != 1)) {
				return false;
			}
			answers.add(Store.obj("QuestionId", qid, "Answers", RowKit.intArray(chosen)));
		}
		int uid = Store.num(user, "Id");
		List<JsonObject> old = new ArrayList<JsonObject>();
		for (JsonObject a : RowKit.where(store, "surveyAnswers", "SurveyId", surveyId)) {
			if (Store.num(a, "UserId") == uid) {
				old.add(a);
			}
		}
		store.rows("surveyAnswers").removeAll(old);
		store.insert("surveyAnswers", Store.obj("Id", store.nextId("surveyAnswers"), "SurveyId", surveyId, "UserId", uid,
				"CreateTime", store.now(), "Answers", answers));
		return true;
	}
}
