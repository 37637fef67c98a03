// Part of the stand-in for the app's real backend server (no real backend is available).
package stubserver;

import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/** ServiceHandler/CourseHandler.ashx (server-api.md 3.6). */
public class CourseHandler implements Handler {
	@Override
	public JsonObject handle(String method, Map<String, String> p, Store store) {
		String userId = p.get("userId");
		int courseId = Store.intParam(p, "courseId", -1);
		if ("getCourseById".equals(method)) {
			JsonObject c = store.byId("courses", courseId);
			if (c == null) {
				return null;
			}
			c.addProperty("ClickCount", Store.num(c, "ClickCount") + 1);
			return Shapes.course(store, c, userId);
		}
		if ("getCourseByPage".equals(method)) {
			return page(store, store.rows("courses"), p);
		}
		if ("getCourseNew".equals(method)) {
			return page(store, Shapes.newestFirst(store.rows("courses")), p);
		}
		if ("getCourseClickCount".equals(method)) {
			List<JsonObject> list = new ArrayList<JsonObject>(store.rows("courses"));
			Collections.sort(list, new Comparator<JsonObject>() {
				@Override
				public int compare(JsonObject a, JsonObject b) {
					int c = Store.num(b, "ClickCount") - Store.num(a, "ClickCount");
					return c != 0 ? c : Store.num(a, "Id") - Store.num(b, "Id");
				}
			});
			return page(store, list, p);
		}
		if ("getCoursebyCateId".equals(method)) {
			return page(store, RowKit.where(store, "courses", "CategoryId", Store.intParam(p, "cateId", -1)), p);
		}
		if ("getCourseAttentionByUserId".equals(method)) {
			return Store.obj("Status", Shapes.follow(store, userId, courseId) != null ? 1 : 0);
		}
		if ("addCourseByFlag".equals(method)) {
			JsonObject user = store.user(userId);
			if (user == null || store.byId("courses", courseId) == null) {
				return Store.obj("Status", 0);
			}
			if (Shapes.follow(store, userId, courseId) == null) {
				store.insert("follows", Store.obj("UserId", Store.num(user, "Id"), "CourseId", courseId));
			}
			return Store.obj("Status", 1);
		}
		if ("deleteMyAttention".equals(method)) {
			JsonObject f = Shapes.follow(store, userId, courseId);
			return Store.obj("Status", f != null && store.rows("follows").remove(f) ? 1 : 0);
		}
		if ("getCourseByFlag".equals(method)) {
			Integer uid = Store.parseInt(userId);
			List<JsonObject> list = new ArrayList<JsonObject>();
			List<JsonObject> follows = new ArrayList<JsonObject>(store.rows("follows"));
			Collections.reverse(follows);
			for (JsonObject f : follows) {
				JsonObject c = store.byId("courses", Store.num(f, "CourseId"));
				if (uid != null && Store.num(f, "UserId") == uid && c != null) {
					list.add(c);
				}
			}
			return page(store, list, p);
		}
		if ("searchCourse".equals(method)) {
			return search(store, p, userId);
		}
		if ("getCourseName".equals(method)) {
			List<JsonObject> rows = new ArrayList<JsonObject>();
			Integer uid = Store.parseInt(userId);
			for (JsonObject c : store.rows("courses")) {
				if (uid != null && Store.num(c, "TeacherId") == uid) {
					rows.add(Store.obj("CourseName", Store.str(c, "Name"), "Id", Store.num(c, "Id")));
				}
			}
			return Store.dataList(rows);
		}
		return null;
	}

	private static JsonObject page(Store store, List<JsonObject> courses, Map<String, String> p) {
		return Store.dataList(Shapes.courses(store, Store.page(courses, p), p.get("userId")));
	}

	/** Courses and resources whose Name contains the keyword, both paged with the same offset/size. */
	private static JsonObject search(Store store, Map<String, String> p, String userId) {
		String key = Store.param(p, "search").trim().toLowerCase(Locale.ROOT);
		List<JsonObject> courses = new ArrayList<JsonObject>();
		for (JsonObject c : store.rows("courses")) {
			if (Store.str(c, "Name").toLowerCase(Locale.ROOT).contains(key)) {
				courses.add(c);
			}
		}
		List<JsonObject> resources = new ArrayList<JsonObject>();
		for (JsonObject r : store.rows("resources")) {
			JsonObject c = store.byId("courses", Store.num(r, "CourseId"));
			if (c != null && Store.str(r, "Name").toLowerCase(Locale.ROOT).contains(key)) {
				resources.add(r);
			}
		}
		List<JsonObject> resRows = new ArrayList<JsonObject>();
		for (JsonObject r : Store.page(resources, p)) {
			JsonObject c = store.byId("courses", Store.num(r, "CourseId"));
			JsonObject row = Shapes.resource(store, r, userId);
			row.addProperty("CourseId", Store.num(c, "Id"));
			row.addProperty("CourseName", Store.str(c, "Name"));
			row.addProperty("CoursePic", Store.str(c, "PicName"));
			row.addProperty("TeacherName", store.userName(Store.num(c, "TeacherId")));
			resRows.add(row);
		}
		return Store.obj("courseData", page(store, courses, p), "resourceData", Store.dataList(resRows));
	}
}
