// Part of the stand-in for the app's real backend server (no real backend is available).
package stubserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

/** Small shared helpers of the Q&A, space, paper, survey, statistics, task and class handlers. */
final class RowKit {
	private RowKit() {
	}

	/** CreateTime descending, then Id descending. */
	static final Comparator<JsonObject> NEWEST = new Comparator<JsonObject>() {
		public int compare(JsonObject a, JsonObject b) {
			int c = Store.str(b, "CreateTime").compareTo(Store.str(a, "CreateTime"));
			return c != 0 ? c : Store.num(b, "Id") - Store.num(a, "Id");
		}
	};

	/** CreateTime ascending, then Id ascending. */
	static final Comparator<JsonObject> OLDEST = Collections.reverseOrder(NEWEST);

	/** Order ascending, then Id ascending. */
	static final Comparator<JsonObject> BY_ORDER = new Comparator<JsonObject>() {
		public int compare(JsonObject a, JsonObject b) {
			int c = Store.num(a, "Order") - Store.num(b, "Order");
			return c != 0 ? c : Store.num(a, "Id") - Store.num(b, "Id");
		}
	};

	/** Exams and surveys: start date/time descending, then Id descending. */
	static Comparator<JsonObject> newestBy(final String key) {
		return new Comparator<JsonObject>() {
			public int compare(JsonObject a, JsonObject b) {
				int c = Store.str(b, key).compareTo(Store.str(a, key));
				return c != 0 ? c : Store.num(b, "Id") - Store.num(a, "Id");
			}
		};
	}

	/** The answer sheet posted as SubjectAnswer (the app's DataPacket), or null when it is not a JSON object. */
	static JsonObject packet(Map<String, String> params) {
		try {
			return JsonParser.parseString(Store.param(params, "SubjectAnswer")).getAsJsonObject();
		} catch (RuntimeException e) {
			return null;
		}
	}

	/** Rows of the table whose integer field key equals value, in table order. */
	static List<JsonObject> where(Store store, String table, String key, int value) {
		List<JsonObject> out = new ArrayList<JsonObject>();
		for (JsonObject row : store.rows(table)) {
			if (Store.num(row, key) == value) {
				out.add(row);
			}
		}
		return out;
	}

	static int count(Store store, String table, String key, int value) {
		return where(store, table, key, value).size();
	}

	static List<JsonObject> sorted(List<JsonObject> rows, Comparator<JsonObject> order) {
		List<JsonObject> out = new ArrayList<JsonObject>(rows);
		Collections.sort(out, order);
		return out;
	}

	static JsonObject result(String value) {
		return Store.obj("result", value);
	}

	static JsonObject success() {
		return result("success");
	}

	static JsonObject fail() {
		return result("fail");
	}

	/** Reply to a method this handler does not know. */
	static JsonObject unknown() {
		return Store.obj("result", "fail", "Status", 0);
	}

	/** The caller (param userId), or null. */
	static JsonObject caller(Store store, java.util.Map<String, String> params) {
		return store.user(params.get("userId"));
	}

	static boolean hasPower(JsonObject user, String token) {
		return user != null && Store.str(user, "Power").contains(token);
	}

	/** "a;b;c" without empty parts. */
	static List<String> names(String joined) {
		List<String> out = new ArrayList<String>();
		for (String s : joined.split(";")) {
			if (s.trim().length() > 0) {
				out.add(s.trim());
			}
		}
		return out;
	}

	/** Distinct integers of a JSON array (non-numeric entries skipped); empty set for a non-array. */
	static Set<Integer> intSet(JsonElement e) {
		Set<Integer> out = new LinkedHashSet<Integer>();
		if (e != null && e.isJsonArray()) {
			for (JsonElement x : e.getAsJsonArray()) {
				try {
					out.add(x.getAsInt());
				} catch (RuntimeException ex) {
					// skipped
				}
			}
		}
		return out;
	}

	static JsonArray intArray(Iterable<Integer> values) {
		JsonArray a = new JsonArray();
		for (Integer v : values) {
			a.add(v);
		}
		return a;
	}

	/** part/whole*100 as text with at most one decimal ("0", "50", "33.3"); "0" when whole is 0. */
	static String percent(int part, int whole) {
		if (whole <= 0) {
			return "0";
		}
		double p = Math.round(part * 1000.0 / whole) / 10.0;
		return p == Math.floor(p) ? String.valueOf((long) p) : String.format(Locale.US, "%.1f", p);
	}

	/** True if the "yyyy-MM-dd HH:mm:ss" time now lies in [start, end]. */
	static boolean within(String now, String start, String end) {
		return start.compareTo(now) <= 0 && (end.length() == 0 || now.compareTo(end.length() == 10 ? end + " 23:59:59" : end) <= 0);
	}
}
