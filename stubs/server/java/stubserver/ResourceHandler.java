// Part of the stand-in for the app's real backend server (no real backend is available).
package stubserver;

import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/** ServiceHandler/ResourceHandler.ashx (server-api.md 3.8). */
public class ResourceHandler implements Handler {
	@Override
	public JsonObject handle(String method, Map<String, String> p, Store store) {
		String userId = p.get("userId");
		if ("getResourceByCourseId".equals(method)) {
			int courseId = Store.intParam(p, "courseId", -1);
			JsonObject course = store.byId("courses", courseId);
			if (course != null && Store.intParam(p, "pageIndex", 0) == 0) {
				course.addProperty("ClickCount", Store.num(course, "ClickCount") + 1);
			}
			List<JsonObject> rows = new ArrayList<JsonObject>();
			for (JsonObject r : Store.page(grouped(RowKit.where(store, "resources", "CourseId", courseId)), p)) {
				JsonObject row = Shapes.resource(store, r, userId);
				row.addProperty("ParentName", Store.str(r, "ParentName"));
				rows.add(row);
			}
			return Store.dataList(rows);
		}
		if ("getJSONResourceById".equals(method)) {
			JsonObject r = store.byId("resources", Store.param(p, "resourceId"));
			return r == null ? Store.obj("Id", 0) : Shapes.resource(store, r, userId);
		}
		if ("getcourebyresourceids".equals(method)) {
			Map<Integer, StringBuilder> ids = new LinkedHashMap<Integer, StringBuilder>();
			for (String part : Store.param(p, "resourceIds").split(";")) {
				JsonObject r = store.byId("resources", part);
				if (r == null || store.byId("courses", Store.num(r, "CourseId")) == null) {
					continue;
				}
				StringBuilder sb = ids.get(Store.num(r, "CourseId"));
				if (sb == null) {
					sb = new StringBuilder();
					ids.put(Store.num(r, "CourseId"), sb);
				}
				sb.append(sb.length() > 0 ? ";" : "").append(Store.num(r, "Id"));
			}
			List<JsonObject> rows = new ArrayList<JsonObject>();
			for (Map.Entry<Integer, StringBuilder> e : ids.entrySet()) {
				JsonObject c = store.byId("courses", e.getKey());
				rows.add(Store.obj("CourseId", e.getKey(), "CourseName", Store.str(c, "Name"),
						"TeachName", store.userName(Store.num(c, "TeacherId")), "CoursePic", Store.str(c, "PicName"),
						"ResourceIds", e.getValue().toString()));
			}
			return Store.dataList(rows);
		}
		return null;
	}

	/** Resources grouped by ParentName (groups in order of their first Id), then by Id. */
	private static List<JsonObject> grouped(List<JsonObject> list) {
		final Map<String, Integer> first = new HashMap<String, Integer>();
		for (JsonObject r : list) {
			String dir = Store.str(r, "ParentName");
			int id = Store.num(r, "Id");
			if (!first.containsKey(dir) || first.get(dir) > id) {
				first.put(dir, id);
			}
		}
		List<JsonObject> out = new ArrayList<JsonObject>(list);
		Collections.sort(out, new Comparator<JsonObject>() {
			@Override
			public int compare(JsonObject a, JsonObject b) {
				int c = first.get(Store.str(a, "ParentName")) - first.get(Store.str(b, "ParentName"));
				return c != 0 ? c : Store.num(a, "Id") - Store.num(b, "Id");
			}
		});
		return out;
	}
}
