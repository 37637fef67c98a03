// Part of the stand-in for the app's real backend server (no real backend is available).
package stubserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/** Mini-space: posts (table spacePosts, pictures in the array Pictures) and comments (spaceComments). */
public class MiniSpaceHandler implements Handler {
	public JsonObject handle(String method, Map<String, String> params, Store store) throws Exception {
		synchronized (store) {
			if ("getInfo".equals(method)) {
				int evalCount = Math.max(0, Store.intParam(params, "evalCount", 5));
				int imageCount = Math.max(0, Store.intParam(params, "imageCount", 3));
				List<JsonObject> rows = new ArrayList<JsonObject>();
				for (JsonObject p : Store.page(RowKit.sorted(store.rows("spacePosts"), RowKit.NEWEST), params)) {
					JsonObject row = post(p, store, evalCount, imageCount);
					int author = Store.num(p, "UserId");
					row.addProperty("Id", Store.num(p, "Id"));
					row.addProperty("UserId", String.valueOf(author));
					rows.add(row);
				}
				return Store.dataList(rows);
			} else if ("getSpaceDetail".equals(method)) {
				JsonObject p = store.byId("spacePosts", Store.intParam(params, "id", -1));
				return p == null ? RowKit.fail() : post(p, store, Integer.MAX_VALUE, Integer.MAX_VALUE);
			} else if ("addSpace".equals(method)) {
				JsonObject user = RowKit.caller(store, params);
				if (user == null) {
					return Store.obj("Id", "");
				}
				int id = store.nextId("spacePosts");
				store.insert("spacePosts", Store.obj("Id", id, "UserId", Store.num(user, "Id"), "Content", Store.param(params, "content"),
						"CreateTime", store.now(), "Pictures", new JsonArray()));
				return Store.obj("Id", id);
			} else if ("addSpacePicture".equals(method)) {
				JsonObject p = store.byId("spacePosts", Store.intParam(params, "id", -1));
				JsonObject user = RowKit.caller(store, params);
				if (p == null || user == null || Store.num(user, "Id") != Store.num(p, "UserId")) {
					return RowKit.fail();
				}
				JsonArray pics = pictures(p);
				for (String name : RowKit.names(Store.param(params, "pictures"))) {
					pics.add(name);
				}
				p.add("Pictures", pics);
				return RowKit.success();
			} else if ("addEvaluate".equals(method)) {
				JsonObject user = RowKit.caller(store, params);
				JsonObject p = store.byId("spacePosts", Store.intParam(params, "spaceId", -1));
				String content = Store.param(params, "content");
				if (user == null || p == null || content.trim().length() == 0) {
					return Store.obj("Id", "");
				}
				int id = store.nextId("spaceComments");
				store.insert("spaceComments", Store.obj("Id", id, "PostId", Store.num(p, "Id"), "UserId", Store.num(user, "Id"),
						"Content", content, "CreateTime", store.now()));
				return Store.obj("Id", id);
			} else if ("delSpace".equals(method)) {
				JsonObject p = store.byId("spacePosts", Store.intParam(params, "id", -1));
				if (p == null || !store.mayDelete(params.get("userId"), Store.num(p, "UserId"), "DeleteSay")) {
					return RowKit.fail();
				}
				store.rows("spacePosts").remove(p);
				store.rows("spaceComments").removeAll(RowKit.where(store, "spaceComments", "PostId", Store.num(p, "Id")));
				return RowKit.success();
			} else if ("delEvaluate".equals(method)) {
				JsonObject c = store.byId("spaceComments", Store.intParam(params, "id", -1));
				if (c == null || !store.mayDelete(params.get("userId"), Store.num(c, "UserId"), "DeleteSay")) {
					return RowKit.fail();
				}
				store.rows("spaceComments").remove(c);
				return RowKit.success();
			}
			return RowKit.unknown();
		}
	}

	private static JsonArray pictures(JsonObject post) {
		JsonElement e = post.get("Pictures");
		JsonArray out = new JsonArray();
		if (e != null && e.isJsonArray()) {
			out.addAll(e.getAsJsonArray());
		} else if (e != null && e.isJsonPrimitive()) {
			for (String name : RowKit.names(e.getAsString())) {
				out.add(name);
			}
		}
		return out;
	}

	/** Post fields shared by the list and the detail: first evalCount comments (oldest first), first imageCount pictures. */
	private static JsonObject post(JsonObject p, Store store, int evalCount, int imageCount) {
		JsonObject author = store.user(Store.num(p, "UserId"));
		List<JsonObject> comments = RowKit.sorted(RowKit.where(store, "spaceComments", "PostId", Store.num(p, "Id")), RowKit.OLDEST);
		JsonArray evaluate = new JsonArray();
		for (int i = 0; i < comments.size() && i < evalCount; i++) {
			JsonObject c = comments.get(i);
			JsonObject by = store.user(Store.num(c, "UserId"));
			evaluate.add(Store.obj("Id", Store.num(c, "Id"), "UserId", String.valueOf(Store.num(c, "UserId")), "UserName", Store.str(by, "Name"),
					"UserClass", store.userClass(by), "UserDepartment", store.userDepartment(by), "EvaluateContent", Store.str(c, "Content")));
		}
		JsonArray pics = new JsonArray();
		JsonArray all = pictures(p);
		for (int i = 0; i < all.size() && i < imageCount; i++) {
			pics.add(Store.obj("PicName", all.get(i).getAsString()));
		}
		return Store.obj("UserName", Store.str(author, "Name"), "UserPicName", Store.str(author, "Picture"),
				"Content", Store.str(p, "Content"), "CreateTime", Store.str(p, "CreateTime"), "Num", comments.size(),
				"UserClass", store.userClass(author), "UserDepartment", store.userDepartment(author),
				"Evaluate", evaluate, "PicName", pics);
	}
}
