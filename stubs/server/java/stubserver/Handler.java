// Part of the stand-in for the app's real backend server (no real backend is available).
package stubserver;

import com.google.gson.JsonObject;

import java.util.Map;

/**
 * One form handler: POST /ServiceHandler/&lt;Name&gt;.ashx is dispatched to the class stubserver.&lt;Name&gt;.
 * params holds the decoded UTF-8 form fields plus the query string; "method" selects the action.
 * Return null for an unknown method (the server then answers {"result":"fail","Status":0}).
 * Calls are serialised on the Store, so a handler may use the store's live lists freely.
 */
public interface Handler {
	JsonObject handle(String method, Map<String, String> params, Store store) throws Exception;
}
