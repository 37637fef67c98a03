// Part of the stand-in for the app's real backend server (no real backend is available).
package stubserver;

import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/** ServiceHandler/InformationHandler.ashx (server-api.md 3.10). */
public class InformationHandler implements Handler {
	@Override
	public JsonObject handle(String method, Map<String, String> p, Store store) {
		String userId = p.get("userId");
		if ("queryInformation".equals(method)) {
			List<JsonObject> rows = new ArrayList<JsonObject>();
			for (JsonObject n : Store.page(Shapes.newestFirst(store.rows("news")), p)) {
				int id = Store.num(n, "Id");
				rows.add(Store.obj("Id", id, "PicName", Store.str(n, "PicName"), "Title", Store.str(n, "Title"),
						"CreateTime", Store.str(n, "CreateTime"),
						"Num", RowKit.where(store, "newsComments", "NewsId", id).size()));
			}
			return Store.dataList(rows);
		}
		if ("getInfomationById".equals(method)) {
			JsonObject n = store.byId("news", Store.param(p, "id"));
			return n == null ? null : Store.obj("Title", Store.str(n, "Title"), "Content", Store.str(n, "Content"),
					"CreateTime", Store.str(n, "CreateTime"));
		}
		if ("getInformationEvaluate".equals(method)) {
			List<JsonObject> all = Shapes.newestFirst(RowKit.where(store, "newsComments", "NewsId", Store.intParam(p, "id", -1)));
			List<JsonObject> rows = new ArrayList<JsonObject>();
			for (JsonObject c : Store.page(all, p)) {
				int author = Store.num(c, "UserId");
				rows.add(Store.obj("Id", Store.num(c, "Id"), "UserId", String.valueOf(author),
						"UserPicture", store.userPicture(author), "UserName", store.userName(author),
						"EvaluateTime", Store.str(c, "CreateTime"), "EvaluateContent", Store.str(c, "Content")));
			}
			JsonObject reply = Store.obj("Count", all.size());
			reply.add("DataList", Store.dataList(rows).get("DataList"));
			return reply;
		}
		if ("addEvalution".equals(method)) {
			JsonObject user = store.user(userId);
			int newsId = Store.intParam(p, "informationId", -1);
			String content = Store.param(p, "content").trim();
			if (user == null || store.byId("news", newsId) == null || content.length() == 0) {
				return Store.obj("result", "fail");
			}
			JsonObject c = store.insert("newsComments", Store.obj("NewsId", newsId, "UserId", Store.num(user, "Id"),
					"Content", content, "CreateTime", store.now()));
			return Store.obj("Id", Store.num(c, "Id"), "Name", Store.str(c, "CreateTime"));
		}
		if ("deleteEvalution".equals(method)) {
			JsonObject c = store.byId("newsComments", Store.param(p, "id"));
			boolean ok = c != null && store.mayDelete(userId, Store.num(c, "UserId"), "DeleteMessage")
					&& store.rows("newsComments").remove(c);
			return Store.obj("result", ok ? "success" : "fail");
		}
		return null;
	}
}
