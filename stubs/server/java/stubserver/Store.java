// Part of the stand-in for the app's real backend server (no real backend is available).
package stubserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * In-memory data of the stand-in server, loaded from seed.json. Every top-level key holding an array
 * is a table (rows = JSON objects with the field names of server-api.md section 2); every key holding
 * an object is a single record (e.g. "version", "agreement"). Files live in a temporary directory.
 * A seed string of the form "{now}", "{now-3d}", "{now+2h}" or "{now-30m}" (whole value) is replaced
 * at load by that time relative to the start, as "yyyy-MM-dd HH:mm:ss", so seeded dates stay current.
 */
public class Store {
	public static final String STUDENT = "学生";
	public static final String TEACHER = "老师";
	public static final String TEACHER_ALT = "教师";
	public static final String GUEST = "游客";

	private final Map<String, List<JsonObject>> tables = new LinkedHashMap<String, List<JsonObject>>();
	private final Map<String, JsonObject> records = new LinkedHashMap<String, JsonObject>();
	private final Map<String, Integer> lastIds = new HashMap<String, Integer>();
	private final File root;
	private final File imageDir;
	private final File voiceDir;
	private final File resourceDir;
	private final File apkDir;
	private int fileCounter;

	/** Loads the seed named by system property stubserver.seed, else stubs/server/seed.json. */
	public static Store load() throws IOException {
		String path = System.getProperty("stubserver.seed");
		return new Store(new File(path != null ? path : "stubs/server/seed.json"));
	}

	public Store(File seed) throws IOException {
		Reader in = new InputStreamReader(new java.io.FileInputStream(seed), StandardCharsets.UTF_8);
		try {
			JsonObject all = JsonParser.parseReader(in).getAsJsonObject();
			resolveTimes(all);
			for (Map.Entry<String, JsonElement> e : all.entrySet()) {
				if (e.getValue().isJsonArray()) {
					List<JsonObject> list = new ArrayList<JsonObject>();
					for (JsonElement row : e.getValue().getAsJsonArray()) {
						list.add(row.getAsJsonObject());
					}
					tables.put(e.getKey(), list);
				} else if (e.getValue().isJsonObject()) {
					records.put(e.getKey(), e.getValue().getAsJsonObject());
				}
			}
		} finally {
			in.close();
		}
		root = Files.createTempDirectory("stubserver").toFile();
		imageDir = mkdir(new File(root, "images"));
		voiceDir = mkdir(new File(root, "voice"));
		resourceDir = mkdir(new File(root, "resources"));
		apkDir = mkdir(new File(root, "apk"));
		SampleFiles.generate(this);
	}

	private static final java.util.regex.Pattern RELATIVE_TIME =
			java.util.regex.Pattern.compile("\\{now(?:([+-]\\d+)([dhm]))?\\}");

	/** Replaces "{now±N(d|h|m)}" strings anywhere in the JSON tree. */
	private void resolveTimes(JsonElement e) {
		if (e.isJsonObject()) {
			for (Map.Entry<String, JsonElement> c : e.getAsJsonObject().entrySet()) {
				JsonElement v = c.getValue();
				if (v.isJsonPrimitive() && v.getAsJsonPrimitive().isString()) {
					String t = relativeTime(v.getAsString());
					if (t != null) {
						c.setValue(new JsonPrimitive(t));
					}
				} else {
					resolveTimes(v);
				}
			}
		} else if (e.isJsonArray()) {
			JsonArray a = e.getAsJsonArray();
			for (int i = 0; i < a.size(); i++) {
				JsonElement v = a.get(i);
				if (v.isJsonPrimitive() && v.getAsJsonPrimitive().isString()) {
					String t = relativeTime(v.getAsString());
					if (t != null) {
						a.set(i, new JsonPrimitive(t));
					}
				} else {
					resolveTimes(v);
				}
			}
		}
	}

	private static String relativeTime(String text) {
		java.util.regex.Matcher m = RELATIVE_TIME.matcher(text.trim());
		if (!m.matches()) {
			return null;
		}
		long t = System.currentTimeMillis();
		if (m.group(1) != null) {
			long n = Long.parseLong(m.group(1).replace("+", ""));
			long unit = "d".equals(m.group(2)) ? 86400000L : "h".equals(m.group(2)) ? 3600000L : 60000L;
			t += n * unit;
		}
		return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date(t));
	}

	private static File mkdir(File dir) {
		dir.mkdirs();
		return dir;
	}

	// ---- tables ----

	/** Live list of the table's rows (created empty if absent). */
	public synchronized List<JsonObject> rows(String table) {
		List<JsonObject> list = tables.get(table);
		if (list == null) {
			list = new ArrayList<JsonObject>();
			tables.put(table, list);
		}
		return list;
	}

	/** Names of all tables loaded or created so far. */
	public synchronized List<String> tableNames() {
		return new ArrayList<String>(tables.keySet());
	}

	/** Row with the given Id, or null. */
	public synchronized JsonObject byId(String table, int id) {
		for (JsonObject row : rows(table)) {
			if (num(row, "Id") == id) {
				return row;
			}
		}
		return null;
	}

	/** Row whose Id equals the decimal text id, or null (also for malformed text). */
	public synchronized JsonObject byId(String table, String id) {
		Integer n = parseInt(id);
		return n == null ? null : byId(table, n);
	}

	/** A fresh Id for the table (never reused, even after deletes). */
	public synchronized int nextId(String table) {
		int max = lastIds.containsKey(table) ? lastIds.get(table) : 0;
		for (JsonObject row : rows(table)) {
			max = Math.max(max, num(row, "Id"));
		}
		lastIds.put(table, max + 1);
		return max + 1;
	}

	/** Gives the row a new Id (unless it has one), appends it and returns it. */
	public synchronized JsonObject insert(String table, JsonObject row) {
		if (!row.has("Id")) {
			JsonObject withId = new JsonObject();
			withId.addProperty("Id", nextId(table));
			for (Map.Entry<String, JsonElement> e : row.entrySet()) {
				withId.add(e.getKey(), e.getValue());
			}
			row = withId;
		}
		rows(table).add(row);
		return row;
	}

	/** Removes the row with that Id; true if one was removed. */
	public synchronized boolean delete(String table, int id) {
		JsonObject row = byId(table, id);
		return row != null && rows(table).remove(row);
	}

	/** Single record (e.g. "version", "agreement"), created empty if absent. */
	public synchronized JsonObject record(String name) {
		JsonObject r = records.get(name);
		if (r == null) {
			r = new JsonObject();
			records.put(name, r);
		}
		return r;
	}

	/** Current local time as "yyyy-MM-dd HH:mm:ss". */
	public String now() {
		return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date());
	}

	/** Milliseconds of a "yyyy-MM-dd HH:mm:ss" (or "yyyy-MM-dd") text; 0 if malformed. */
	public static long millis(String time) {
		if (time == null) {
			return 0;
		}
		String t = time.trim();
		try {
			return new SimpleDateFormat(t.length() > 10 ? "yyyy-MM-dd HH:mm:ss" : "yyyy-MM-dd").parse(t).getTime();
		} catch (java.text.ParseException e) {
			return 0;
		}
	}

	// ---- users ----

	/** User whose Id is the decimal text userId, or null (absent/malformed/unknown). */
	public synchronized JsonObject user(String userId) {
		return byId("users", userId);
	}

	/** User by Id, or null. */
	public synchronized JsonObject user(int userId) {
		return byId("users", userId);
	}

	public static boolean isStudent(JsonObject user) {
		return user != null && STUDENT.equals(str(user, "Identity"));
	}

	/** Teacher: identity 老师, or 教师 as one screen of the app writes it. */
	public static boolean isTeacher(JsonObject user) {
		String id = user == null ? "" : str(user, "Identity");
		return TEACHER.equals(id) || TEACHER_ALT.equals(id);
	}

	/** ClassName of the user's ClassId, or "". */
	public synchronized String className(JsonObject user) {
		if (user == null || !user.has("ClassId")) {
			return "";
		}
		JsonObject c = byId("classes", num(user, "ClassId"));
		return c == null ? "" : str(c, "ClassName");
	}

	/** "UserClass" of the contract: class name for students, else "". */
	public synchronized String userClass(JsonObject user) {
		return isStudent(user) ? className(user) : "";
	}

	/** "UserDepartment" of the contract: Depat for teachers, else "". */
	public String userDepartment(JsonObject user) {
		return isTeacher(user) ? str(user, "Depat") : "";
	}

	/** Name of the user with that Id, or "". */
	public synchronized String userName(int userId) {
		JsonObject u = user(userId);
		return u == null ? "" : str(u, "Name");
	}

	/** Picture (avatar image name) of the user with that Id, or "". */
	public synchronized String userPicture(int userId) {
		JsonObject u = user(userId);
		return u == null ? "" : str(u, "Picture");
	}

	/** Account text: Telephone, else Email. */
	public static String account(JsonObject user) {
		if (user == null) {
			return "";
		}
		String tel = str(user, "Telephone");
		return tel.length() > 0 ? tel : str(user, "Email");
	}

	/** True if the caller is the author or the caller's Power contains the token (e.g. DeleteSay). */
	public synchronized boolean mayDelete(String callerId, int authorId, String powerToken) {
		JsonObject caller = user(callerId);
		if (caller == null) {
			return false;
		}
		return num(caller, "Id") == authorId || str(caller, "Power").contains(powerToken);
	}

	// ---- files ----

	public File rootDir() {
		return root;
	}

	/** Image store, served at FetchFile/temporary/0/. */
	public File imageDir() {
		return imageDir;
	}

	/** Voice store, served at FetchFile/phonevideo/0/. */
	public File voiceDir() {
		return voiceDir;
	}

	/** Resource store (wrapped files), served at FileDown/. */
	public File resourceDir() {
		return resourceDir;
	}

	/** APK store, served at FetchFile/AndroidPak/android/. */
	public File apkDir() {
		return apkDir;
	}

	/** New unique ASCII file name "prefix_time_n.ext" (ext without dot, sanitised). */
	public synchronized String newFileName(String prefix, String ext) {
		String e = ext == null ? "" : ext.replaceAll("[^A-Za-z0-9]", "");
		fileCounter++;
		return prefix + "_" + System.currentTimeMillis() + "_" + fileCounter + (e.length() > 0 ? "." + e : "");
	}

	/** Stores an uploaded image; returns its new unique name. */
	public synchronized String saveImage(byte[] data, String ext) throws IOException {
		String name = newFileName("img", ext == null || ext.length() == 0 ? "jpg" : ext);
		write(new File(imageDir, name), data);
		return name;
	}

	/** Stores an uploaded voice recording; returns its new unique name. */
	public synchronized String saveVoice(byte[] data, String ext) throws IOException {
		String name = newFileName("voice", ext == null || ext.length() == 0 ? "3gp" : ext);
		write(new File(voiceDir, name), data);
		return name;
	}

	/** Wraps the payload as section 4.3 says and stores it as resource ResName. */
	public synchronized void saveResource(String resName, byte[] payload) throws IOException {
		write(new File(resourceDir, resName), wrap(payload));
	}

	/** Size of the served (wrapped) resource file, 0 if absent. */
	public long resourceSize(String resName) {
		return new File(resourceDir, resName).length();
	}

	/** 3 header bytes, then the payload in 1020-byte chunks each followed by 4 filler bytes when more data follows. */
	public static byte[] wrap(byte[] p) {
		java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream(p.length + 3 + 4 * (p.length / 1020 + 1));
		out.write(0x4D);
		out.write(0x43);
		out.write(0x01);
		for (int off = 0; off < p.length; off += 1020) {
			int n = Math.min(1020, p.length - off);
			out.write(p, off, n);
			if (off + n < p.length) {
				for (int i = 0; i < 4; i++) {
					out.write(0);
				}
			}
		}
		return out.toByteArray();
	}

	static void write(File f, byte[] data) throws IOException {
		OutputStream out = new FileOutputStream(f);
		try {
			out.write(data);
		} finally {
			out.close();
		}
	}

	// ---- small helpers for handlers ----

	/** String value of the key; "" when absent or null. */
	public static String str(JsonObject row, String key) {
		JsonElement e = row == null ? null : row.get(key);
		return e == null || e.isJsonNull() ? "" : e.getAsString();
	}

	/** Integer value of the key; 0 when absent, null or not numeric. */
	public static int num(JsonObject row, String key) {
		JsonElement e = row == null ? null : row.get(key);
		if (e == null || e.isJsonNull()) {
			return 0;
		}
		try {
			return e.getAsInt();
		} catch (RuntimeException ex) {
			Double d = parseDouble(e.getAsString());
			return d == null ? 0 : d.intValue();
		}
	}

	/** Number value of the key; 0 when absent, null or not numeric. */
	public static double dbl(JsonObject row, String key) {
		JsonElement e = row == null ? null : row.get(key);
		if (e == null || e.isJsonNull()) {
			return 0;
		}
		Double d = parseDouble(e.getAsString());
		return d == null ? 0 : d;
	}

	/** Decimal integer text (surrounding blanks allowed) or null. */
	public static Integer parseInt(String s) {
		if (s == null) {
			return null;
		}
		try {
			return Integer.valueOf(s.trim());
		} catch (NumberFormatException e) {
			return null;
		}
	}

	/** Integer param value, or def when absent/malformed. */
	public static int intParam(Map<String, String> params, String key, int def) {
		Integer n = parseInt(params.get(key));
		return n == null ? def : n;
	}

	/** Param value, or "" when absent. */
	public static String param(Map<String, String> params, String key) {
		String v = params.get(key);
		return v == null ? "" : v;
	}

	public static Double parseDouble(String s) {
		if (s == null) {
			return null;
		}
		try {
			return Double.valueOf(s.trim());
		} catch (NumberFormatException e) {
			return null;
		}
	}

	/** Rows [pageIndex, pageIndex+pageSize) of the list (pageIndex is a row offset; defaults 0 and 20). */
	public static <T> List<T> page(List<T> list, Map<String, String> params) {
		int from = Math.max(0, intParam(params, "pageIndex", 0));
		int size = Math.max(0, intParam(params, "pageSize", 20));
		if (from >= list.size()) {
			return Collections.emptyList();
		}
		return new ArrayList<T>(list.subList(from, (int) Math.min(list.size(), (long) from + size)));
	}

	/** JSON object from key/value pairs (values: String, Number, Boolean, JsonElement; null becomes ""). */
	public static JsonObject obj(Object... kv) {
		JsonObject o = new JsonObject();
		for (int i = 0; i + 1 < kv.length; i += 2) {
			o.add((String) kv[i], toJson(kv[i + 1]));
		}
		return o;
	}

	/** {"DataList":[rows…]} */
	public static JsonObject dataList(List<JsonObject> rows) {
		JsonArray a = new JsonArray();
		for (JsonObject r : rows) {
			a.add(r);
		}
		return obj("DataList", a);
	}

	static JsonElement toJson(Object v) {
		if (v == null) {
			return new JsonPrimitive("");
		}
		if (v instanceof JsonElement) {
			return (JsonElement) v;
		}
		if (v instanceof Number) {
			return new JsonPrimitive((Number) v);
		}
		if (v instanceof Boolean) {
			return new JsonPrimitive((Boolean) v);
		}
		return new JsonPrimitive(v.toString());
	}

	/** Explicit JSON null (only getMyQuestion's CourseName needs it). */
	public static JsonElement jsonNull() {
		return JsonNull.INSTANCE;
	}

	/** Lower-case hex MD5 of the UTF-8 text. */
	public static String md5(String text) {
		try {
			byte[] d = MessageDigest.getInstance("MD5").digest(text.getBytes(StandardCharsets.UTF_8));
			StringBuilder sb = new StringBuilder();
			for (byte b : d) {
				sb.append(String.format("%02x", b & 0xff));
			}
			return sb.toString();
		} catch (java.security.NoSuchAlgorithmException e) {
			throw new IllegalStateException(e);
		}
	}
}
