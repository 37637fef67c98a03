// Part of the stand-in for the app's real backend server (no real backend is available).
package stubserver;

import com.google.gson.JsonObject;

import java.util.Map;

/** ServiceHandler/UserHandler.ashx (server-api.md 3.1). */
public class UserHandler implements Handler {
	@Override
	public JsonObject handle(String method, Map<String, String> p, Store store) {
		if ("login".equals(method)) {
			return login(p, store);
		}
		if ("modifyMyPwd".equals(method)) {
			JsonObject user = store.user(p.get("id"));
			String oldPwd = Store.param(p, "oldPwd").trim();
			String newPwd = Store.param(p, "newPwd").trim().toLowerCase();
			if (user == null || !oldPwd.equalsIgnoreCase(Store.str(user, "PwdMd5")) || !newPwd.matches("[0-9a-f]{32}")) {
				return Store.obj("result", "fail");
			}
			user.addProperty("PwdMd5", newPwd);
			return Store.obj("result", "success");
		}
		if ("modifyUserInfo".equals(method)) {
			return modify(p, store);
		}
		return null;
	}

	private static JsonObject login(Map<String, String> p, Store store) {
		JsonObject user;
		if (p.containsKey("email")) {
			user = find(store, "Email", p.get("email"));
		} else if (p.containsKey("phone")) {
			user = find(store, "Telephone", p.get("phone"));
		} else {
			user = store.user(p.get("userId"));
		}
		if (user == null || !Store.param(p, "pwd").trim().equalsIgnoreCase(Store.str(user, "PwdMd5"))) {
			return Store.obj("isExist", "false");
		}
		return Store.obj("isExist", "true", "Id", Store.num(user, "Id"), "Telephone", Store.str(user, "Telephone"),
				"Email", Store.str(user, "Email"), "Psd", Store.str(user, "PwdMd5"), "Sex", Store.str(user, "Sex"),
				"Name", Store.str(user, "Name"), "NickName", Store.str(user, "NickName"),
				"Identity", Store.str(user, "Identity"), "CreateTime", Store.str(user, "CreateTime"),
				"ClassName", store.className(user), "Depat", Store.str(user, "Depat"),
				"picture", Store.str(user, "Picture"), "Power", Store.str(user, "Power"),
				"School", Store.str(user, "School"));
	}

	/** User whose field equals the value (case-insensitive, blanks trimmed); null for "". */
	static JsonObject find(Store store, String field, String value) {
		String v = value == null ? "" : value.trim();
		if (v.length() == 0) {
			return null;
		}
		for (JsonObject u : store.rows("users")) {
			if (v.equalsIgnoreCase(Store.str(u, field))) {
				return u;
			}
		}
		return null;
	}

	private static JsonObject modify(Map<String, String> p, Store store) {
		JsonObject user = store.user(p.get("id"));
		String field = Store.param(p, "field");
		String value = Store.param(p, "value").trim();
		String key = "name".equals(field) ? "Name" : "nickname".equals(field) ? "NickName"
				: "school".equals(field) ? "School" : "sex".equals(field) ? "Sex"
				: "identity".equals(field) ? "Identity" : "picture".equals(field) ? "Picture" : null;
		if (user == null || key == null) {
			return Store.obj("result", "fail");
		}
		if (key.equals("NickName") && value.length() > 0) {
			JsonObject other = find(store, "NickName", value);
			if (other != null && other != user) {
				return Store.obj("result", "nickNameIsExist");
			}
		}
		if ((key.equals("Name") || key.equals("School") || key.equals("Identity")) && value.length() == 0) {
			return Store.obj("result", "fail");
		}
		user.addProperty(key, value);
		return Store.obj("result", "success");
	}
}
