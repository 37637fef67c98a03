/*
 * Sends a string map as form parameters in a Volley POST and parses the reply body as a
 * JSONObject. NetService builds it with the full URL, both listeners and the parameter map. Volley
 * then calls getParams to build the body, parseNetworkResponse on a worker thread, and
 * deliverResponse with the parsed object.
 */
package com.melrotro.microclassroom.service;

import com.android.volley.AuthFailureError;
import com.android.volley.NetworkResponse;
import com.android.volley.ParseError;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.toolbox.HttpHeaderParser;
import com.melrotro.microclassroom.util.LogUtil;

import java.io.UnsupportedEncodingException;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 自定义请求
 * 
 *
 */
public class NormalPostRequest extends Request<JSONObject> {
	private Response.Listener<JSONObject> mListener;
	/**
	 * Held by reference, so changes made to the map before the body is built still reach the
	 * request.
	 */
	private Map<String, String> mMap;

	/**
	 * 创建自定义请求
	 * 
	 * @param url
	 * @param listener
	 * @param errorListener
	 * @param map
	 */
	public NormalPostRequest(String url, Response.Listener<JSONObject> listener,
			Response.ErrorListener errorListener, Map<String, String> map) {
		super(Method.POST, url, errorListener);
		LogUtil.i("whw", "url=" + url);
		mListener = listener;
		mMap = map;
	}
	
	@Override
	protected Map<String, String> getParams() throws AuthFailureError {
		LogUtil.i("whw",
				"NormalPostRequest getParams = " + Thread.currentThread().getName());
		// Volley form-encodes this map into the POST body.
		return mMap;
	}

	@Override
	protected Response<JSONObject> parseNetworkResponse(NetworkResponse response) {
		Response<JSONObject> result = null;
		try {
			// The charset comes from the response Content-Type header, falling back to Volley's
			// default when none is named.
			String jsonString = new String(response.data,
					HttpHeaderParser.parseCharset(response.headers));
			JSONObject jsonObject = new JSONObject(jsonString);
			// Cache headers are parsed so Volley's cache can reuse the reply.
			result = Response.success(
					jsonObject,
					HttpHeaderParser.parseCacheHeaders(response));
		} catch (UnsupportedEncodingException e) {
			// Charset or JSON failures become a ParseError and go to the error listener instead of
			// mListener.
			result = Response.error(new ParseError(e));
		} catch (JSONException je) {
			result = Response.error(new ParseError(je));
		}
		return result;
	}

	@Override
	protected void deliverResponse(JSONObject response) {
		LogUtil.i("whw",
				"NormalPostRequest deliverResponse = " + Thread.currentThread().getName());
		// Volley delivers on the main thread by default; the log records which thread it actually
		// was.
		mListener.onResponse(response);
	}
}
