// Part of the stand-in for the app's real backend server (no real backend is available).
package stubserver;

import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/** Classes, for the class picker of a new assignment. */
public class ClassHandler implements Handler {
	public JsonObject handle(String method, Map<String, String> params, Store store) throws Exception {
		synchronized (store) {
			if ("getClassName".equals(method)) {
				List<JsonObject> rows = new ArrayList<JsonObject>();
				for (JsonObject c : RowKit.sorted(store.rows("classes"), RowKit.BY_ORDER)) {
					rows.add(Store.obj("ClassName", Store.str(c, "ClassName"), "Id", Store.num(c, "Id")));
				}
				return Store.dataList(rows);
			}
			return RowKit.unknown();
		}
	}
}
