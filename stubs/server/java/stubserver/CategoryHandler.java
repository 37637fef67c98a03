// Part of the stand-in for the app's real backend server (no real backend is available).
package stubserver;

import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/** ServiceHandler/CategoryHandler.ashx (server-api.md 3.7). */
public class CategoryHandler implements Handler {
	@Override
	public JsonObject handle(String method, Map<String, String> p, Store store) {
		if (!"getcategoryall".equals(method)) {
			return null;
		}
		List<JsonObject> rows = new ArrayList<JsonObject>();
		for (JsonObject cat : store.rows("categories")) {
			int id = Store.num(cat, "Id");
			rows.add(Store.obj("Id", id, "Name", Store.str(cat, "Name"),
					"Total", RowKit.where(store, "courses", "CategoryId", id).size()));
		}
		JsonObject reply = Store.dataList(rows);
		reply.addProperty("Count", store.rows("courses").size());
		return reply;
	}
}
