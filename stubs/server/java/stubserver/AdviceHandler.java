// Part of the stand-in for the app's real backend server (no real backend is available).
package stubserver;

import com.google.gson.JsonObject;

import java.util.Map;

/** ServiceHandler/AdviceHandler.ashx (server-api.md 3.5). */
public class AdviceHandler implements Handler {
	@Override
	public JsonObject handle(String method, Map<String, String> p, Store store) {
		if (!"addAdvice".equals(method)) {
			return null;
		}
		String content = Store.param(p, "content").trim();
		if (content.length() == 0) {
			return Store.obj("result", "fail");
		}
		store.insert("advices", Store.obj("UserId", Store.intParam(p, "userId", 0), "Content", content,
				"CreateTime", store.now()));
		return Store.obj("result", "success");
	}
}
