/*
 * Describes one outgoing request, holding its method, uri and params plus an id that
 * PersistentClient uses to match the server's response to this request's Callback.
 */
package ata.apekit.persistent;

import android.util.Log;

import org.json.JSONException;
import org.json.JSONObject;

public class Request {
	private static final String TAG = Request.class.getCanonicalName();

	public Callback callback;
	public Integer id;
	public String method;
	public String uri;
	public JSONObject params;

	/**
	 * Method names are sent verbatim in the "method" field.
	 */
	public interface Method {
		public final static String POST = "POST";
		public final static String SUBSCRIBE = "SUBSCRIBE";
		public final static String UNSUBSCRIBE = "UNSUBSCRIBE";
	}

	public Request(String method, String uri, JSONObject data, Callback callback) {
		this.method = method;
		this.uri = uri;
		this.params = data;
		// Yields a non-negative int from 0 to 2147483646.
		this.id = (int) Math.floor(Math.random() * 2147483647);
		this.callback = callback;
	}

	/**
	 * Builds {"id":..,"uri":..,"method":..,"query":params}; replacing "\/" undoes JSONObject's
	 * slash escaping, so "/a/b" is sent as written.
	 */
	public String toString() {
		try {
			JSONObject jsonObject = new JSONObject();
			jsonObject.put("id", id);
			jsonObject.put("uri", uri);
			jsonObject.put("method", method);
			jsonObject.put("query", params);
			String response = jsonObject.toString();
			return response.replace("\\/", "/");
		} catch (JSONException e) {
			Log.e(TAG, "Convert message to string error: " + e.toString());
			return e.toString();
		}
	}
}
