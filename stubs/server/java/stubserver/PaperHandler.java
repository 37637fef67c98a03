// Part of the stand-in for the app's real backend server (no real backend is available).
package stubserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/** Exams, papers, answer submissions and rankings (tables exams, papers, subjects, options, submissions). */
public class PaperHandler implements Handler {
	public JsonObject handle(String method, Map<String, String> params, Store store) throws Exception {
		synchronized (store) {
			JsonObject user = RowKit.caller(store, params);
			int userId = Store.num(user, "Id");
			if ("getexambyteach".equals(method)) {
				List<JsonObject> rows = new ArrayList<JsonObject>();
				List<JsonObject> mine = user == null ? new ArrayList<JsonObject>() : RowKit.where(store, "exams", "TeacherId", userId);
				for (JsonObject e : Store.page(RowKit.sorted(mine, RowKit.newestBy("StartDate")), params)) {
					rows.add(Store.obj("Id", Store.num(e, "Id"), "StartDate", Store.str(e, "StartDate"), "EndDate", Store.str(e, "EndDate"),
							"Name", Store.str(e, "Name")));
				}
				return Store.dataList(rows);
			} else if ("getExamPaperList".equals(method)) {
				List<JsonObject> mine = new ArrayList<JsonObject>();
				if (user != null && Store.num(user, "ClassId") > 0) {
					mine = RowKit.where(store, "exams", "ClassId", Store.num(user, "ClassId"));
				}
				String now = store.now();
				List<JsonObject> rows = new ArrayList<JsonObject>();
				for (JsonObject e : Store.page(RowKit.sorted(mine, RowKit.newestBy("StartDate")), params)) {
					boolean taken = ExamKit.latest(store, userId, Store.num(e, "PaperId"), Store.num(e, "Id")) != null;
					boolean open = RowKit.within(now, Store.str(e, "StartDate"), Store.str(e, "EndDate"));
					rows.add(examRow(store, e, open && !taken ? 1 : 0));
				}
				return Store.dataList(rows);
			} else if ("getExamedPaperList".equals(method)) {
				List<JsonObject> mine = new ArrayList<JsonObject>();
				Set<Integer> seen = new HashSet<Integer>();
				for (JsonObject s : RowKit.sorted(RowKit.where(store, "submissions", "UserId", userId), RowKit.NEWEST)) {
					int examId = Store.num(s, "ExamId");
					if (examId != 0 && store.byId("exams", examId) != null && seen.add(examId)) {
						mine.add(s);
					}
				}
				List<JsonObject> rows = new ArrayList<JsonObject>();
				for (JsonObject s : Store.page(mine, params)) {
					JsonObject row = examRow(store, store.byId("exams", Store.num(s, "ExamId")), 1);
					row.addProperty("Score", String.valueOf(Store.num(s, "Score")));
					row.addProperty("TotalTime", Store.num(s, "TotalTime"));
					row.addProperty("IsOver", Store.num(s, "IsOver"));
					rows.add(row);
				}
				return Store.dataList(rows);
			} else if ("getexambyexamid".equals(method)) {
				JsonObject exam = store.byId("exams", Store.intParam(params, "examId", -1));
				int paperId = Store.num(exam, "PaperId");
				return Store.obj("DataObj", paper(store, exam == null ? null : store.byId("papers", paperId),
						ExamKit.scope(store, paperId, Store.num(exam, "Id"))));
			} else if ("getpaperbyresid".equals(method)) {
				JsonObject res = store.byId("resources", Store.intParam(params, "resId", -1));
				int paperId = Store.num(res, "PaperId");
				return Store.obj("DataObj", paper(store, res == null ? null : store.byId("papers", paperId), ExamKit.scope(store, paperId, 0)));
			} else if ("getAnswerBypaperUser".equals(method)) {
				int examId = params.containsKey("examPaperId") ? Store.intParam(params, "examPaperId", 0) : Store.intParam(params, "examId", 0);
				int paperId = params.containsKey("paperId") ? Store.intParam(params, "paperId", 0) : Store.num(store.byId("exams", examId), "PaperId");
				JsonObject s = ExamKit.latest(store, userId, paperId, examId);
				return Store.obj("DataList", s == null ? new JsonArray() : ExamKit.answerList(s));
			} else if ("insertAnswer".equals(method)) {
				return Store.obj("Status", insert(store, params, user) ? 1 : 0);
			} else if ("getPaperOrder".equals(method)) {
				// Best practice submission per user.
				int paperId = Store.intParam(params, "paperId", -1);
				Map<Integer, JsonObject> best = new LinkedHashMap<Integer, JsonObject>();
				for (JsonObject s : RowKit.sorted(store.rows("submissions"), ExamKit.RANK)) {
					if (Store.num(s, "ExamId") == 0 && Store.num(s, "PaperId") == paperId && !best.containsKey(Store.num(s, "UserId"))) {
						best.put(Store.num(s, "UserId"), s);
					}
				}
				return ranking(store, new ArrayList<JsonObject>(best.values()), params);
			} else if ("getPaperByExam".equals(method)) {
				return ranking(store, ExamKit.scope(store, "2", Store.intParam(params, "examId", -1)), params);
			} else if ("getexamrate".equals(method)) {
				String type = Store.param(params, "papertype");
				int id = Store.intParam(params, "examId", -1);
				List<JsonObject> scope = ExamKit.scope(store, type, id);
				List<JsonObject> rows = new ArrayList<JsonObject>();
				for (JsonObject sub : ExamKit.subjects(store, ExamKit.paperOf(store, type, id))) {
					rows.add(Store.obj("Id", Store.num(sub, "Id"), "SureRate", sureRate(store, sub, scope)));
				}
				return Store.dataList(rows);
			} else if ("getexamuseresult".equals(method)) {
				int subjectId = Store.intParam(params, "subjectId", -1);
				List<JsonObject> rows = new ArrayList<JsonObject>();
				for (JsonObject s : RowKit.sorted(ExamKit.scope(store, Store.param(params, "papertype"), Store.intParam(params, "examId", -1)), ExamKit.RANK)) {
					String state = ExamKit.chosen(s, subjectId).isEmpty() ? "none" : ExamKit.isRight(store, s, subjectId) ? "ok" : "error";
					rows.add(Store.obj("Name", store.userName(Store.num(s, "UserId")), "Score", Store.num(s, "Score"), "IsTrue", state));
				}
				return Store.dataList(rows);
			}
			return RowKit.unknown();
		}
	}

	private static JsonObject examRow(Store store, JsonObject e, int isShow) {
		JsonObject paper = store.byId("papers", Store.num(e, "PaperId"));
		return Store.obj("Id", Store.num(e, "Id"), "PaperId", Store.num(e, "PaperId"), "StartDate", Store.str(e, "StartDate"),
				"EndDate", Store.str(e, "EndDate"), "PaperName", Store.str(paper, "Name"), "Name", Store.str(e, "Name"), "IsShow", isShow);
	}

	private static String sureRate(Store store, JsonObject subject, List<JsonObject> scope) {
		int right = 0;
		for (JsonObject s : scope) {
			if (ExamKit.isRight(store, s, Store.num(subject, "Id"))) {
				right++;
			}
		}
		return RowKit.percent(right, scope.size());
	}

	/** DataObj of a paper; an unknown paper gives an empty one (no subjects), which the app shows as nothing. */
	private static JsonObject paper(Store store, JsonObject p, List<JsonObject> scope) {
		int paperId = Store.num(p, "Id");
		int radio = 0;
		int check = 0;
		int judge = 0;
		JsonArray subjects = new JsonArray();
		for (JsonObject sub : p == null ? new ArrayList<JsonObject>() : ExamKit.subjects(store, paperId)) {
			String type = Store.str(sub, "SubjectType");
			if ("单选题".equals(type)) {
				radio++;
			} else if ("多选题".equals(type)) {
				check++;
			} else if ("判断题".equals(type)) {
				judge++;
			}
			JsonArray opts = new JsonArray();
			for (JsonObject o : ExamKit.options(store, Store.num(sub, "Id"))) {
				int selected = 0;
				for (JsonObject s : scope) {
					if (ExamKit.chosen(s, Store.num(sub, "Id")).contains(Store.num(o, "Id"))) {
						selected++;
					}
				}
				opts.add(Store.obj("Title", Store.str(o, "Title"), "IsAnswer", Store.num(o, "IsAnswer"), "Id", Store.num(o, "Id"),
						"SelectedCount", selected));
			}
			subjects.add(Store.obj("Id", Store.num(sub, "Id"), "Score", Store.num(sub, "Score"), "Title", Store.str(sub, "Title"),
					"Difficult", Store.str(sub, "Difficult"), "Anaylse", Store.str(sub, "Anaylse"), "SubjectType", type,
					"SureRate", sureRate(store, sub, scope), "OptList", opts));
		}
		return Store.obj("Id", paperId, "Name", Store.str(p, "Name"), "RadioName", Store.str(p, "RadioName"),
				"CheckName", Store.str(p, "CheckName"), "JudgeName", Store.str(p, "JudgeName"), "RadioCount", radio,
				"CheckCount", check, "JudgeCount", judge, "Regular", Store.num(p, "Regular"),
				"TotalScore", ExamKit.totalScore(store, paperId), "TotalTime", Math.max(1, Store.num(p, "TotalTime")), "SubjectList", subjects);
	}

	/** Stores the submission posted as SubjectAnswer (the app's DataPacket); the score is recomputed here. */
	private static boolean insert(Store store, Map<String, String> params, JsonObject caller) {
		JsonObject packet = RowKit.packet(params);
		if (packet == null) {
			return false;
		}
		JsonObject user = caller != null ? caller : store.user(Store.num(packet, "UserId"));
		int paperId = Store.num(packet, "PaperId");
		int examId = Store.num(packet, "ExamId");
		JsonObject paper = store.byId("papers", paperId);
		if (user == null || paper == null) {
			return false;
		}
		if (examId != 0) {
			JsonObject exam = store.byId("exams", examId);
			if (exam == null || Store.num(exam, "PaperId") != paperId) {
				return false;
			}
		}
		// Keep only answers to subjects of this paper with options of that subject.
		JsonArray answers = new JsonArray();
		JsonElement list = packet.get("DataList");
		Set<Integer> done = new HashSet<Integer>();
		if (list != null && list.isJsonArray()) {
			for (JsonElement e : list.getAsJsonArray()) {
				if (!e.isJsonObject()) {
					continue;
				}
				int subjectId = Store.num(e.getAsJsonObject(), "SubjectId");
				JsonObject subject = store.byId("subjects", subjectId);
				if (subject == null || Store.num(subject, "PaperId") != paperId || !done.add(subjectId)) {
					continue;
				}
				Set<Integer> valid = new HashSet<Integer>();
				for (JsonObject o : ExamKit.options(store, subjectId)) {
					valid.add(Store.num(o, "Id"));
				}
				Set<Integer> chosen = RowKit.intSet(e.getAsJsonObject().get("Answers"));
				chosen.retainAll(valid);
				if (!chosen.isEmpty()) {
					answers.add(Store.obj("SubjectId", subjectId, "Answers", RowKit.intArray(chosen)));
				}
			}
		}
		int uid = Store.num(user, "Id");
		JsonObject row = Store.obj("Id", store.nextId("submissions"), "UserId", uid, "PaperId", paperId, "ExamId", examId,
				"Score", 0, "IsOver", 0, "TotalTime", Math.max(0, Store.num(packet, "TotalTime")), "CreateTime", store.now(), "Answers", answers);
		int score = ExamKit.score(store, row, paperId);
		row.addProperty("Score", score);
		row.addProperty("IsOver", score >= Store.num(paper, "Regular") ? 1 : 0);
		if (examId != 0) {
			List<JsonObject> old = new ArrayList<JsonObject>();
			for (JsonObject s : RowKit.where(store, "submissions", "ExamId", examId)) {
				if (Store.num(s, "UserId") == uid) {
					old.add(s);
				}
			}
			store.rows("submissions").removeAll(old);
		}
		store.insert("submissions", row);
		return true;
	}

	private static JsonObject ranking(Store store, List<JsonObject> subs, Map<String, String> params) {
		List<JsonObject> rows = new ArrayList<JsonObject>();
		for (JsonObject s : Store.page(RowKit.sorted(subs, ExamKit.RANK), params)) {
			int uid = Store.num(s, "UserId");
			rows.add(Store.obj("Id", Store.num(s, "Id"), "UserName", store.userName(uid),
					"NickName", Store.str(store.user(uid), "NickName"), "PicName", store.userPicture(uid),
					"Score", Store.num(s, "Score"), "TotalTime", Store.num(s, "TotalTime"), "UserId", uid));
		}
		return Store.dataList(rows);
	}
}
