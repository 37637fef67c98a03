// Part of the stand-in for the app's real backend server (no real backend is available).
package stubserver;

import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;

/** The shared reply shapes COURSE and RESOURCE of server-api.md section 3, computed from the store. */
final class Shapes {
	private Shapes() {
	}

	/** COURSE: all 11 keys. */
	static JsonObject course(Store store, JsonObject c, String userId) {
		int id = Store.num(c, "Id");
		int total = 0;
		for (JsonObject r : store.rows("resources")) {
			if (Store.num(r, "CourseId") == id) {
				total++;
			}
		}
		return Store.obj("Id", id, "Name", Store.str(c, "Name"), "Content", Store.str(c, "Content"),
				"PicName", Store.str(c, "PicName"), "Total", total, "ClickCount", Store.num(c, "ClickCount"),
				"TeachName", store.userName(Store.num(c, "TeacherId")), "TeachDetail", Store.str(c, "TeachDetail"),
				"Star", star(store, id), "AttentionStatus", follow(store, userId, id) != null ? 1 : 0,
				"ResMenuStatus", Store.num(c, "ResMenuStatus"));
	}

	static List<JsonObject> courses(Store store, List<JsonObject> rows, String userId) {
		List<JsonObject> out = new ArrayList<JsonObject>();
		for (JsonObject c : rows) {
			out.add(course(store, c, userId));
		}
		return out;
	}

	/** Average star of the course's comments, one decimal; 0 without comments. */
	static double star(Store store, int courseId) {
		double sum = 0;
		int n = 0;
		for (JsonObject cc : store.rows("courseComments")) {
			if (Store.num(cc, "CourseId") == courseId) {
				sum += Store.dbl(cc, "Star");
				n++;
			}
		}
		return n == 0 ? 0 : Math.round(sum / n * 10) / 10.0;
	}

	/** The follow row of (user, course), or null. */
	static JsonObject follow(Store store, String userId, int courseId) {
		Integer uid = Store.parseInt(userId);
		if (uid == null) {
			return null;
		}
		for (JsonObject f : store.rows("follows")) {
			if (Store.num(f, "UserId") == uid && Store.num(f, "CourseId") == courseId) {
				return f;
			}
		}
		return null;
	}

	/** RESOURCE: Id, Name, CreateTime, PicName, ResName, Status, IsShow, ResSize, ResSuffix. */
	static JsonObject resource(Store store, JsonObject r, String userId) {
		String resName = Store.str(r, "ResName");
		return Store.obj("Id", Store.num(r, "Id"), "Name", Store.str(r, "Name"), "CreateTime", Store.str(r, "CreateTime"),
				"PicName", Store.str(r, "PicName"), "ResName", resName, "Status", Store.num(r, "Status"),
				"IsShow", isShow(store, r, userId),
				"ResSize", String.format(Locale.US, "%.1fM", store.resourceSize(resName) / 1048576.0),
				"ResSuffix", suffix(resName));
	}

	/** 0 unpublished, -1 teachers-only and the caller is no teacher, else 1. */
	static int isShow(Store store, JsonObject r, String userId) {
		if (r.has("Published") && Store.num(r, "Published") == 0) {
			return 0;
		}
		if ("teachers".equals(Store.str(r, "Audience")) && !Store.isTeacher(store.user(userId))) {
			return -1;
		}
		return 1;
	}

	static int suffix(String resName) {
		String ext = SampleFiles.extension(resName);
		if (ext.equals("flv") || ext.equals("mp4")) {
			return 0;
		}
		if (ext.equals("pdf")) {
			return 1;
		}
		if (ext.equals("doc") || ext.equals("docx")) {
			return 2;
		}
		if (ext.equals("ppt") || ext.equals("pptx")) {
			return 3;
		}
		if (ext.equals("swf")) {
			return 4;
		}
		if (ext.equals("unity3d")) {
			return 5;
		}
		if (ext.equals("xls") || ext.equals("xlsx")) {
			return 6;
		}
		if (ext.matches("png|jpg|jpeg|bmp|gif")) {
			return 7;
		}
		return 8;
	}

	/** Sorts rows newest first by CreateTime, then by Id descending. */
	static List<JsonObject> newestFirst(List<JsonObject> rows) {
		List<JsonObject> out = new ArrayList<JsonObject>(rows);
		Collections.sort(out, new Comparator<JsonObject>() {
			@Override
			public int compare(JsonObject a, JsonObject b) {
				int c = Store.str(b, "CreateTime").compareTo(Store.str(a, "CreateTime"));
				return c != 0 ? c : Store.num(b, "Id") - Store.num(a, "Id");
			}
		});
		return out;
	}
}
