// Part of the stand-in for the app's real backend server (no real backend is available).
package stubserver;

import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/** Q&A of resources: questions (table notes) and their replies (table replies). */
public class AnswerNoteHandler implements Handler {
	public JsonObject handle(String method, Map<String, String> params, Store store) throws Exception {
		synchronized (store) {
			if ("addAnswerNote".equals(method)) {
				return addNote(params, store);
			} else if ("getanswerbyresourceid".equals(method)) {
				int resId = Store.intParam(params, "resId", -1);
				return notes(RowKit.where(store, "notes", "ResId", resId), params, store);
			} else if ("getanswerbycourseid".equals(method)) {
				int courseId = Store.intParam(params, "courseId", -1);
				List<JsonObject> list = new ArrayList<JsonObject>();
				for (JsonObject n : store.rows("notes")) {
					JsonObject res = store.byId("resources", Store.num(n, "ResId"));
					if (res != null && Store.num(res, "CourseId") == courseId) {
						list.add(n);
					}
				}
				return notes(list, params, store);
			} else if ("delAnswerNote".equals(method)) {
				return deleteNote(store, params.get("userId"), Store.intParam(params, "Id", -1)) ? RowKit.success() : RowKit.fail();
			} else if ("getreplyanswerbynoteid".equals(method)) {
				List<JsonObject> replies = RowKit.sorted(RowKit.where(store, "replies", "NoteId", Store.intParam(params, "answerId", -1)), RowKit.OLDEST);
				List<JsonObject> rows = new ArrayList<JsonObject>();
				for (JsonObject r : Store.page(replies, params)) {
					rows.add(reply(r, store));
				}
				JsonObject out = Store.obj("Count", replies.size());
				out.add("DataList", Store.dataList(rows).get("DataList"));
				return out;
			} else if ("addReplyAnswer".equals(method)) {
				return addReply(params, store);
			} else if ("delReplyById".equals(method)) {
				JsonObject r = store.byId("replies", Store.intParam(params, "Id", -1));
				if (r == null || !store.mayDelete(params.get("userId"), Store.num(r, "UserId"), "DeleteKnowledge")) {
					return RowKit.fail();
				}
				store.rows("replies").remove(r);
				return RowKit.success();
			}
			return RowKit.unknown();
		}
	}

	private static JsonObject addNote(Map<String, String> params, Store store) {
		JsonObject user = RowKit.caller(store, params);
		String content = Store.param(params, "content");
		String pics = Store.param(params, "uploadpic");
		if (user == null || (content.trim().length() == 0 && pics.length() == 0)) {
			return RowKit.fail();
		}
		store.insert("notes", Store.obj("Id", store.nextId("notes"), "ResId", Store.intParam(params, "resId", 0),
				"UserId", Store.num(user, "Id"), "Content", content, "Uploadpic", pics, "PhoneVideo", "",
				"CreateTime", store.now()));
		return RowKit.success();
	}

	private static JsonObject addReply(Map<String, String> params, Store store) {
		JsonObject user = RowKit.caller(store, params);
		JsonObject note = store.byId("notes", Store.intParam(params, "answerNoteId", -1));
		String content = Store.param(params, "content");
		String pics = Store.param(params, "uploadpic");
		if (user == null || note == null || (content.trim().length() == 0 && pics.length() == 0)) {
			return RowKit.fail();
		}
		store.insert("replies", Store.obj("Id", store.nextId("replies"), "NoteId", Store.num(note, "Id"),
				"UserId", Store.num(user, "Id"), "Content", content, "Uploadpic", pics, "PhoneVideo", "",
				"CreateTime", store.now()));
		return RowKit.success();
	}

	/** Deletes the note and its replies if the caller wrote it or has DeleteKnowledge. */
	static boolean deleteNote(Store store, String callerId, int noteId) {
		JsonObject n = store.byId("notes", noteId);
		if (n == null || !store.mayDelete(callerId, Store.num(n, "UserId"), "DeleteKnowledge")) {
			return false;
		}
		store.rows("notes").remove(n);
		store.rows("replies").removeAll(RowKit.where(store, "replies", "NoteId", noteId));
		return true;
	}

	private static JsonObject notes(List<JsonObject> notes, Map<String, String> params, Store store) {
		List<JsonObject> rows = new ArrayList<JsonObject>();
		for (JsonObject n : Store.page(RowKit.sorted(notes, RowKit.NEWEST), params)) {
			int author = Store.num(n, "UserId");
			JsonObject res = store.byId("resources", Store.num(n, "ResId"));
			rows.add(Store.obj("Id", Store.num(n, "Id"), "UserName", store.userName(author), "PicName", store.userPicture(author),
					"CreateTime", Store.str(n, "CreateTime"), "Content", Store.str(n, "Content"), "UserId", String.valueOf(author),
					"Count", RowKit.count(store, "replies", "NoteId", Store.num(n, "Id")), "Uploadpic", Store.str(n, "Uploadpic"),
					"ResourceName", Store.str(res, "Name"), "PhoneVideo", Store.str(n, "PhoneVideo")));
		}
		return Store.dataList(rows);
	}

	private static JsonObject reply(JsonObject r, Store store) {
		int author = Store.num(r, "UserId");
		return Store.obj("Id", Store.num(r, "Id"), "UserName", store.userName(author), "PicName", store.userPicture(author),
				"CreateTime", Store.str(r, "CreateTime"), "Content", Store.str(r, "Content"), "UserId", String.valueOf(author),
				"Uploadpic", Store.str(r, "Uploadpic"), "PhoneVideo", Store.str(r, "PhoneVideo"));
	}
}
