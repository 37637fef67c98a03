// Part of the stand-in for the app's real backend server (no real backend is available).
package stubserver;

import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/** Assignments (table tasks) given by teachers to a class, and the students' answers (taskAnswers). */
public class TaskHandler implements Handler {
	public JsonObject handle(String method, Map<String, String> params, Store store) throws Exception {
		synchronized (store) {
			JsonObject user = RowKit.caller(store, params);
			int userId = Store.num(user, "Id");
			if ("getTaskByIdentity".equals(method)) {
				List<JsonObject> tasks = new ArrayList<JsonObject>();
				if (Store.isTeacher(user)) {
					tasks = RowKit.where(store, "tasks", "TeacherId", userId);
				} else if (Store.isStudent(user)) {
					tasks = RowKit.where(store, "tasks", "ClassId", Store.num(user, "ClassId"));
				}
				List<JsonObject> rows = new ArrayList<JsonObject>();
				for (JsonObject t : Store.page(RowKit.sorted(tasks, RowKit.NEWEST), params)) {
					int id = Store.num(t, "Id");
					rows.add(Store.obj("Id", id, "Title", Store.str(t, "Title"), "CreateTime", Store.str(t, "CreateTime"),
							"Count", RowKit.count(store, "taskAnswers", "TaskId", id), "IsWorked", answerOf(store, id, userId) != null ? "1" : "0",
							"CourseName", Store.str(store.byId("courses", Store.num(t, "CourseId")), "Name")));
				}
				return Store.dataList(rows);
			} else if ("addTask".equals(method)) {
				return addTask(store, params, user);
			} else if ("getTaskById".equals(method)) {
				JsonObject t = store.byId("tasks", Store.intParam(params, "id", -1));
				if (t == null) {
					return RowKit.fail();
				}
				return Store.obj("Title", Store.str(t, "Title"), "Content", Store.str(t, "Content"), "CreateTime", Store.str(t, "CreateTime"),
						"TeacherName", store.userName(Store.num(t, "TeacherId")), "Pictures", Store.str(t, "Pictures"));
			} else if ("getTaskAnswer".equals(method)) {
				int taskId = Store.intParam(params, "id", -1);
				List<JsonObject> answers = new ArrayList<JsonObject>();
				if (Store.isTeacher(user)) {
					answers = RowKit.sorted(RowKit.where(store, "taskAnswers", "TaskId", taskId), RowKit.OLDEST);
				} else if (answerOf(store, taskId, userId) != null) {
					answers.add(answerOf(store, taskId, userId));
				}
				List<JsonObject> rows = new ArrayList<JsonObject>();
				for (JsonObject a : answers) {
					int author = Store.num(a, "UserId");
					rows.add(Store.obj("Id", Store.num(a, "Id"), "UserPicName", store.userPicture(author), "UserName", store.userName(author),
							"CreateTime", Store.str(a, "CreateTime"), "Content", Store.str(a, "Content")));
				}
				return Store.dataList(rows);
			} else if ("addAnswer".equals(method)) {
				JsonObject t = store.byId("tasks", Store.intParam(params, "taskId", -1));
				String content = Store.param(params, "content");
				String pics = Store.param(params, "pictures");
				// Only a student of the task's class answers, once.
				if (!Store.isStudent(user) || t == null || Store.num(t, "ClassId") != Store.num(user, "ClassId")
						|| answerOf(store, Store.num(t, "Id"), userId) != null
						|| (content.trim().length() == 0 && pics.length() == 0)) {
					return Store.obj("IsSuccess", "", "result", "");
				}
				int id = store.nextId("taskAnswers");
				String now = store.now();
				store.insert("taskAnswers", Store.obj("Id", id, "TaskId", Store.num(t, "Id"), "UserId", userId, "Content", content,
						"Pictures", pics, "CreateTime", now));
				return Store.obj("IsSuccess", String.valueOf(id), "result", now);
			} else if ("getTaskAnswerById".equals(method)) {
				JsonObject a = store.byId("taskAnswers", Store.intParam(params, "id", -1));
				if (a == null) {
					return RowKit.fail();
				}
				int author = Store.num(a, "UserId");
				return Store.obj("UserName", store.userName(author), "Content", Store.str(a, "Content"), "CreateTime", Store.str(a, "CreateTime"),
						"UserPicName", store.userPicture(author), "Pictures", Store.str(a, "Pictures"));
			} else if ("updateAnswer".equals(method)) {
				JsonObject a = store.byId("taskAnswers", Store.intParam(params, "id", -1));
				if (a == null || user == null || Store.num(a, "UserId") != userId) {
					return Store.obj("IsSuccess", "0", "result", "");
				}
				String now = store.now();
				a.addProperty("Content", Store.param(params, "content"));
				a.addProperty("Pictures", Store.param(params, "pictures"));
				a.addProperty("CreateTime", now);
				return Store.obj("IsSuccess", "1", "result", now);
			} else if ("delTaskAnswerById".equals(method)) {
				JsonObject a = store.byId("taskAnswers", Store.intParam(params, "id", -1));
				JsonObject t = a == null ? null : store.byId("tasks", Store.num(a, "TaskId"));
				if (a == null || user == null || (Store.num(a, "UserId") != userId && Store.num(t, "TeacherId") != userId)) {
					return RowKit.fail();
				}
				store.rows("taskAnswers").remove(a);
				return RowKit.success();
			}
			return RowKit.unknown();
		}
	}

	/** The user's answer to the task, or null. */
	private static JsonObject answerOf(Store store, int taskId, int userId) {
		for (JsonObject a : RowKit.where(store, "taskAnswers", "TaskId", taskId)) {
			if (Store.num(a, "UserId") == userId) {
				return a;
			}
		}
		return null;
	}

	/** New task by a teacher; a repeat (same teacher, title, course, class) is refused as isExist. */
	private static JsonObject addTask(Store store, Map<String, String> params, JsonObject user) {
		String title = Store.param(params, "title").trim();
		JsonObject course = store.byId("courses", Store.intParam(params, "courseId", -1));
		JsonObject cls = store.byId("classes", Store.intParam(params, "classId", -1));
		if (!Store.isTeacher(user) || title.length() == 0 || course == null || cls == null) {
			// No "result" key: the app then shows its assigning_fail toast.
			return Store.obj("Status", 0);
		}
		int teacherId = Store.num(user, "Id");
		for (JsonObject t : RowKit.where(store, "tasks", "TeacherId", teacherId)) {
			if (title.equals(Store.str(t, "Title")) && Store.num(t, "CourseId") == Store.num(course, "Id")
					&& Store.num(t, "ClassId") == Store.num(cls, "Id")) {
				return RowKit.result("isExist");
			}
		}
		int id = store.nextId("tasks");
		String now = store.now();
		store.insert("tasks", Store.obj("Id", id, "TeacherId", teacherId, "CourseId", Store.num(course, "Id"), "ClassId", Store.num(cls, "Id"),
				"Title", title, "Content", Store.param(params, "content"), "Pictures", Store.param(params, "pictures"), "CreateTime", now));
		return Store.obj("result", now, "IsSuccess", String.valueOf(id));
	}
}
