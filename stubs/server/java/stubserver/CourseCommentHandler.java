// Part of the stand-in for the app's real backend server (no real backend is available).
package stubserver;

import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/** ServiceHandler/CourseCommentHandler.ashx (server-api.md 3.9). */
public class CourseCommentHandler implements Handler {
	@Override
	public JsonObject handle(String method, Map<String, String> p, Store store) {
		String userId = p.get("userId");
		if ("getCourseCommentByCourseId".equals(method)) {
			List<JsonObject> all = RowKit.where(store, "courseComments", "CourseId", Store.intParam(p, "courseId", -1));
			List<JsonObject> rows = new ArrayList<JsonObject>();
			for (JsonObject c : Store.page(Shapes.newestFirst(all), p)) {
				int author = Store.num(c, "UserId");
				rows.add(Store.obj("Id", Store.num(c, "Id"), "UserName", store.userName(author),
						"PicName", store.userPicture(author), "Star", Store.dbl(c, "Star"),
						"CreateTime", Store.str(c, "CreateTime"), "Comment", Store.str(c, "Comment"),
						"userId", String.valueOf(author)));
			}
			return Store.dataList(rows);
		}
		if ("addCourseComment".equals(method)) {
			JsonObject user = store.user(userId);
			int courseId = Store.intParam(p, "courseId", -1);
			String comment = Store.param(p, "comment").trim();
			Double star = Store.parseDouble(p.get("star"));
			if (user == null || store.byId("courses", courseId) == null || comment.length() == 0) {
				return Store.obj("Status", 0);
			}
			double s = star == null || star.isNaN() ? 0 : Math.max(0, Math.min(5, star));
			store.insert("courseComments", Store.obj("CourseId", courseId, "UserId", Store.num(user, "Id"),
					"Comment", comment, "Star", s, "CreateTime", store.now()));
			return Store.obj("Status", 1);
		}
		if ("delCourseComment".equals(method) || "delMyComment".equals(method)) {
			JsonObject c = store.byId("courseComments", Store.param(p, "id"));
			boolean ok = c != null && store.mayDelete(userId, Store.num(c, "UserId"), "DeleteCourse")
					&& store.rows("courseComments").remove(c);
			return "delMyComment".equals(method) ? Store.obj("result", ok ? "success" : "fail")
					: Store.obj("Status", ok ? 1 : 0);
		}
		if ("getMyComment".equals(method)) {
			List<JsonObject> all = RowKit.where(store, "courseComments", "UserId", Store.intParam(p, "userId", -1));
			List<JsonObject> rows = new ArrayList<JsonObject>();
			for (JsonObject c : Store.page(Shapes.newestFirst(all), p)) {
				JsonObject course = store.byId("courses", Store.num(c, "CourseId"));
				rows.add(Store.obj("Id", Store.num(c, "Id"), "Comment", Store.str(c, "Comment"),
						"CreateTime", Store.str(c, "CreateTime"), "CourseName", Store.str(course, "Name"),
						"Star", Store.dbl(c, "Star")));
			}
			return Store.dataList(rows);
		}
		return null;
	}
}
