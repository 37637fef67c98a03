// Part of the stand-in for the app's real backend server (no real backend is available).
package stubserver;

import com.google.gson.JsonObject;

import java.util.Map;

/** ServiceHandler/AgreementHandler.ashx (server-api.md 3.4). */
public class AgreementHandler implements Handler {
	@Override
	public JsonObject handle(String method, Map<String, String> p, Store store) {
		if (!"getAgreement".equals(method)) {
			return null;
		}
		String html = Store.str(store.record("agreement"), "Content");
		return Store.obj("IsSuccess", html.length() > 0 ? "1" : "0", "result", html);
	}
}
