// Part of the stand-in for the app's real backend server (no real backend is available).
package stubserver;

import com.google.gson.JsonObject;

import java.security.SecureRandom;
import java.util.Locale;
import java.util.Map;

/**
 * ServiceHandler/TelephoneNoteCheck.ashx (server-api.md 3.2): verification codes, registration,
 * password reset and binding. Codes and new passwords are "sent" by writing them to the outbox
 * table and the server log. Codes are keyed by target (phone or e-mail) and purpose.
 */
public class TelephoneNoteCheck implements Handler {
	private static final String PHONE = "0?1[3-9][0-9]{9}";
	private static final String EMAIL = "[^@\\s]+@[^@\\s]+\\.[^@\\s]+";
	private static final long RESEND_MS = 120 * 1000L;
	private static final long VALID_MS = 10 * 60 * 1000L;
	private final SecureRandom random = new SecureRandom();

	@Override
	public JsonObject handle(String method, Map<String, String> p, Store store) {
		if ("sendTelephone".equals(method)) {
			return send(store, p.get("number"), PHONE, "Telephone", "register", "4", "0");
		}
		if ("sendemail".equals(method)) {
			return send(store, p.get("mailcode"), EMAIL, "Email", "register", "4", "0");
		}
		if ("bindsendtelephone".equals(method)) {
			return send(store, p.get("number"), PHONE, "Telephone", "bind", "4", "0");
		}
		if ("bindsendemail".equals(method)) {
			return send(store, p.get("mailcode"), EMAIL, "Email", "bind", "4", "0");
		}
		if ("registerUser".equals(method)) {
			return register(store, p, p.get("telephone"), PHONE, "Telephone");
		}
		if ("registerUserEmail".equals(method)) {
			return register(store, p, p.get("email"), EMAIL, "Email");
		}
		if ("clearsession".equals(method)) {
			String target = target(p.get("phone"));
			for (JsonObject c : new java.util.ArrayList<JsonObject>(store.rows("codes"))) {
				if (target.equals(Store.str(c, "Target")) && !"reset".equals(Store.str(c, "Purpose"))) {
					store.rows("codes").remove(c);
				}
			}
			return result("0");
		}
		if ("sendCheckCode".equals(method)) {
			return reset(store, p);
		}
		if ("BindTelorEmail".equals(method)) {
			return bind(store, p);
		}
		return null;
	}

	private static JsonObject result(String code) {
		return Store.obj("result", code);
	}

	/** Targets are compared trimmed and lower-case (e-mail addresses). */
	private static String target(String s) {
		return s == null ? "" : s.trim().toLowerCase(Locale.ROOT);
	}

	/** Issues a code: "1" malformed, takenCode if an account uses it, "3" issued < 120 s ago, else okCode. */
	private JsonObject send(Store store, String raw, String regex, String field, String purpose, String takenCode, String okCode) {
		String target = target(raw);
		if (!target.matches(regex)) {
			return result("1");
		}
		if (UserHandler.find(store, field, target) != null) {
			return result(takenCode);
		}
		JsonObject last = latestCode(store, target, purpose);
		if (last != null && System.currentTimeMillis() - Store.millis(Store.str(last, "CreateTime")) < RESEND_MS) {
			return result("3");
		}
		removeCodes(store, target, purpose);
		String code = String.format("%06d", random.nextInt(1000000));
		store.insert("codes", Store.obj("Target", target, "Code", code, "Purpose", purpose, "CreateTime", store.now()));
		outbox(store, target, "验证码：" + code + "（10分钟内有效）");
		return result(okCode);
	}

	private static JsonObject latestCode(Store store, String target, String purpose) {
		JsonObject last = null;
		for (JsonObject c : store.rows("codes")) {
			if (target.equals(Store.str(c, "Target")) && purpose.equals(Store.str(c, "Purpose"))) {
				last = c;
			}
		}
		return last;
	}

	private static void removeCodes(Store store, String target, String purpose) {
		for (JsonObject c : new java.util.ArrayList<JsonObject>(store.rows("codes"))) {
			if (target.equals(Store.str(c, "Target")) && purpose.equals(Store.str(c, "Purpose"))) {
				store.rows("codes").remove(c);
			}
		}
	}

	/** 0 = code valid, 1 = wrong or missing, 3 = expired. */
	private static int checkCode(Store store, String target, String purpose, String code) {
		JsonObject c = latestCode(store, target, purpose);
		if (c == null || code == null || !code.trim().equals(Store.str(c, "Code"))) {
			return 1;
		}
		return System.currentTimeMillis() - Store.millis(Store.str(c, "CreateTime")) > VALID_MS ? 3 : 0;
	}

	private static void outbox(Store store, String target, String text) {
		store.insert("outbox", Store.obj("Target", target, "Text", text, "Time", store.now()));
		System.out.println("[outbox] to " + target + ": " + text);
	}

	private static JsonObject register(Store store, Map<String, String> p, String raw, String regex, String field) {
		String target = target(raw);
		String name = Store.param(p, "username").trim();
		String password = Store.param(p, "password");
		if (!target.matches(regex) || name.length() == 0 || password.length() == 0) {
			return result("3");
		}
		if (UserHandler.find(store, field, target) != null) {
			return result("2");
		}
		if (checkCode(store, target, "register", p.get("psdcode")) != 0) {
			return result("1");
		}
		String identity = Store.param(p, "identity").trim();
		store.insert("users", Store.obj("Name", name, "NickName", "",
				"Telephone", field.equals("Telephone") ? target : "", "Email", field.equals("Email") ? target : "",
				"PwdMd5", Store.md5(password), "Sex", "", "Identity", identity.length() > 0 ? identity : Store.STUDENT,
				"School", Store.param(p, "school").trim(), "ClassId", 0, "Depat", "",
				"Picture", Store.param(p, "picture").trim(), "Power", "", "CreateTime", store.now()));
		removeCodes(store, target, "register");
		return result("0");
	}

	/** Password reset: a new 6-digit password is stored and sent to the account. */
	private JsonObject reset(Store store, Map<String, String> p) {
		boolean email = "email".equals(p.get("type"));
		String target = target(p.get("number"));
		if (!target.matches(email ? EMAIL : PHONE)) {
			return result("1");
		}
		JsonObject user = UserHandler.find(store, email ? "Email" : "Telephone", target);
		if (user == null) {
			return result("4");
		}
		JsonObject last = latestCode(store, target, "reset");
		if (last != null && System.currentTimeMillis() - Store.millis(Store.str(last, "CreateTime")) < RESEND_MS) {
			return result("3");
		}
		removeCodes(store, target, "reset");
		String pwd = String.format("%06d", random.nextInt(1000000));
		user.addProperty("PwdMd5", Store.md5(pwd));
		store.insert("codes", Store.obj("Target", target, "Code", "", "Purpose", "reset", "CreateTime", store.now()));
		outbox(store, target, "您的新密码：" + pwd + "，请登录后修改。");
		return result("0");
	}

	private static JsonObject bind(Store store, Map<String, String> p) {
		boolean email = "email".equals(p.get("type"));
		String field = email ? "Email" : "Telephone";
		String target = target(p.get("phone"));
		JsonObject user = store.user(p.get("userId"));
		if (user == null) {
			return result("2");
		}
		JsonObject other = UserHandler.find(store, field, target);
		if (other != null && other != user) {
			return result("4");
		}
		int check = checkCode(store, target, "bind", p.get("psdcode"));
		if (check != 0 || !target.matches(email ? EMAIL : PHONE)) {
			return result(check == 3 ? "3" : "1");
		}
		user.addProperty(field, target);
		removeCodes(store, target, "bind");
		return result("0");
	}
}
