// Part of the stand-in for the app's real backend server (no real backend is available).
package stubserver;

import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/** The caller's own Q&A questions ("my questions"), over the notes and replies tables. */
public class QuestionHandler implements Handler {
	public JsonObject handle(String method, Map<String, String> params, Store store) throws Exception {
		synchronized (store) {
			if ("getMyQuestion".equals(method)) {
				List<JsonObject> rows = new ArrayList<JsonObject>();
				List<JsonObject> mine = RowKit.where(store, "notes", "UserId", Store.intParam(params, "userId", -1));
				for (JsonObject n : Store.page(RowKit.sorted(mine, RowKit.NEWEST), params)) {
					JsonObject res = store.byId("resources", Store.num(n, "ResId"));
					JsonObject course = res == null ? null : store.byId("courses", Store.num(res, "CourseId"));
					rows.add(Store.obj("Id", Store.num(n, "Id"), "Content", Store.str(n, "Content"), "CreateTime", Store.str(n, "CreateTime"),
							"CourseName", course == null ? (Object) Store.jsonNull() : Store.str(course, "Name"),
							"Num", RowKit.count(store, "replies", "NoteId", Store.num(n, "Id")), "Uploadpic", Store.str(n, "Uploadpic")));
				}
				return Store.dataList(rows);
			} else if ("delMyQuestion".equals(method)) {
				boolean ok = AnswerNoteHandler.deleteNote(store, params.get("userId"), Store.intParam(params, "questionId", -1));
				return ok ? RowKit.success() : RowKit.fail();
			} else if ("getMyAnswerById".equals(method)) {
				List<JsonObject> replies = RowKit.where(store, "replies", "NoteId", Store.intParam(params, "questionId", -1));
				List<JsonObject> rows = new ArrayList<JsonObject>();
				for (JsonObject r : Store.page(RowKit.sorted(replies, RowKit.OLDEST), params)) {
					int author = Store.num(r, "UserId");
					rows.add(Store.obj("Id", Store.num(r, "Id"), "Content", Store.str(r, "Content"), "CreateTime", Store.str(r, "CreateTime"),
							"UserName", store.userName(author), "PictureName", store.userPicture(author),
							"Uploadpic", Store.str(r, "Uploadpic")));
				}
				return Store.dataList(rows);
			} else if ("delQuestion".equals(method)) {
				boolean ok = AnswerNoteHandler.deleteNote(store, params.get("userId"), Store.intParam(params, "id", -1));
				return Store.obj("Status", ok ? 1 : 0);
			}
			return RowKit.unknown();
		}
	}
}
