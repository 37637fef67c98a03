// Part of the stand-in for the app's real backend server (no real backend is available).
package stubserver;

import com.google.gson.JsonObject;

import java.util.Map;

/** ServiceHandler/VersionHandler.ashx (server-api.md 3.3). */
public class VersionHandler implements Handler {
	@Override
	public JsonObject handle(String method, Map<String, String> p, Store store) {
		if (!"getVersion".equals(method) && !"getVersion1".equals(method)) {
			return null;
		}
		JsonObject v = store.record("version");
		return Store.obj("VersionName", Store.str(v, "VersionName"), "VersionRes", Store.str(v, "VersionRes"));
	}
}
