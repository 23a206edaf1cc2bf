/*
 * Keeps a WebSocket connection that sends JSON requests out and receives both responses and server
 * pushes. Each request gets an id and stays in requestMap until a response with the same id
 * arrives; then its Callback is invoked and the entry is dropped. Incoming text frames are parsed
 * on the main looper and split by their type field: pushed payloads go to the MessageDispatcher
 * and responses go to onServerResponse. connect must be called before requests are sent. A
 * keep-alive ping repeats while connected, and an error, binary frame or close tears the socket
 * down, so a later connect builds a new one.
 */
package ata.apekit.persistent;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.codebutler.android_websockets.WebSocketClient;

import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PersistentClient {
	private static final String TAG = PersistentClient.class.getCanonicalName();

	/**
	 * Values of the incoming "type" field: 0 routes to the dispatcher and 1 to onServerResponse;
	 * the ping interval is in milliseconds.
	 */
	protected final static int ServerDataTypePushed = 0;
	protected final static int ServerDataTypeResponse = 1;
	protected final static int KeepAlivePingRate = 15000;

	private MessageDispatcher mMessageDispatcher;
	private Map<Integer, Request> requestMap;
	private WebSocketClient mWebSocketClient = null;
	private String mWebSocketURL;
	private List<BasicNameValuePair> extraHeaders = new ArrayList<BasicNameValuePair>();
	/**
	 * Set true once the socket connects and false on disconnect; pingTask stops rescheduling
	 * itself when it is false.
	 */
	private boolean active;
	private Handler callbackDispatcher = new Handler(Looper.getMainLooper());

	/**
	 * Runs on the main looper and reposts itself after each ping, so pings repeat every
	 * KeepAlivePingRate ms until the client is gone or inactive.
	 */
	Runnable pingTask = new Runnable() {
		@Override
		public void run() {
			if (mWebSocketClient != null && active) {
				Log.d(TAG, "[Websocket] Sending ping");
				mWebSocketClient.ping("");
				startPing();
			}
		}
	};

	/**
	 * Each key of the Bundle becomes an extra handshake header carrying that key's string value.
	 */
	public PersistentClient(String wsURL, Bundle connectionHeaders, MessageDispatcher messageDispatcher) {
		mWebSocketURL = wsURL;
		requestMap = new HashMap<Integer, Request>();
		mMessageDispatcher = messageDispatcher;
		for (String key : connectionHeaders.keySet()) {
			extraHeaders.add(new BasicNameValuePair(key, connectionHeaders.getString(key)));
		}
	}

	/**
	 * Throws IllegalStateException when no socket exists; sendRequest catches this and fails the
	 * request.
	 */
	public synchronized void send(String request) {
		if (mWebSocketClient != null) {
			Log.d(TAG, "[Websocket] Sending message: " + request);
			this.mWebSocketClient.send(request);
		} else {
			throw new IllegalStateException("[Websocket] Sending message on a closed socket " + request);
		}
	}

	/**
	 * Posts the connection attempt to the main looper; a malformed URL is only logged.
	 */
	public void connect() {
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				try {
					_connect();
				} catch (URISyntaxException e) {
					Log.e(TAG, "Failed to connect to websocket: " + e.toString());
				}
			}
		});
	}

	protected synchronized void _connect() throws URISyntaxException {
		if (mWebSocketClient == null) {
			Log.d(TAG, "[Websocket] Connecting with ws://" + mWebSocketURL);
			mWebSocketClient = new WebSocketClient(new URI("ws://" + mWebSocketURL), new WebSocketClient.Listener() {
				@Override
				public void onConnect() {
					// Marks the client active before the first ping is scheduled, because pingTask
					// checks this flag.
					active = true;
					Log.d(TAG, "[Websocket] Websocket connected!");
					startPing();
				}

				@Override
				public void onMessage(final String message) {
					// re-post it to make sure it is executed in main thread
					new Handler(Looper.getMainLooper()).post(new Runnable() {
						@Override
						public void run() {
							try {
								Log.d(TAG, "[Websocket] Receiving message: " + message);
								// A frame must look like {"type":0,"payload":{...}}; a parse
								// failure, missing key or unknown type goes to the listener's
								// onError below, which disconnects.
								JSONObject jsonData = new JSONObject(message);
								if (jsonData.has("type") && jsonData.has("payload")) {
									// Get server data type
									int intServerDataType = jsonData.getInt("type");
									JSONObject jsonPayload = jsonData.getJSONObject("payload");
									if (intServerDataType == ServerDataTypePushed) {
										mMessageDispatcher.onMessage(jsonPayload);
									} else if (intServerDataType == ServerDataTypeResponse) {
										onServerResponse(jsonPayload);
									} else {
										throw new IOException("Invalid server data type");
									}
								} else {
									throw new IOException("Invalid server data format");
								}
							} catch (Exception ex) {
								onError(ex);
							}
						}
					});
				}

				@Override
				public void onMessage(byte[] data) {
					Log.d(TAG, "[Websocket] Received binary message, not supported, disconnecting...!");
					disconnect();
				}

				@Override
				public void onDisconnect(int code, String reason) {
					disconnect();
					Log.d(TAG, "[Websocket] Websocket disconnected!");
				}

				@Override
				public void onError(Exception error) {
					Log.e(TAG, "[Websocket] Error happened on websocket: " + error.toString());
					disconnect();
				}
			}, extraHeaders);
			mWebSocketClient.connect();
		}
	}

	/**
	 * Clearing the client lets _connect build a new one; calling this again only resets active.
	 */
	public synchronized void disconnect() {
		active = false;
		if (mWebSocketClient != null) {
			mWebSocketClient.disconnect();
			mWebSocketClient = null;
		}
	}

	/**
	 * Expects {"status_code":..,"id":..,"response":..}. A status of 200 calls onSuccess, any other
	 * status passes the whole payload to onFailure, and the id is removed in either case; a
	 * missing field is only logged.
	 */
	protected void onServerResponse(JSONObject jsonPayload) {
		try {
			int statusCode = jsonPayload.getInt("status_code");
			int idt = jsonPayload.getInt("id");
			if (requestMap.containsKey(idt)) {
				Request originalRequest = requestMap.get(idt);
				if (statusCode == 200) {
					JSONObject jsonResponse;
					Object reponseBody = jsonPayload.get("response");
					// Wrap non-object responses in a JSONObject keyed by their type
					if (reponseBody instanceof Integer) {
						// For example, a response of 5 reaches onSuccess as {"int":5} and "ok" as
						// {"string":"ok"}; a JSON object is passed through unchanged.
						jsonResponse = new JSONObject().put("int", reponseBody);
					} else if (reponseBody instanceof Boolean) {
						jsonResponse = new JSONObject().put("boolean", reponseBody);
					} else if (reponseBody instanceof JSONArray) {
						jsonResponse = new JSONObject().put("array", reponseBody);
					} else if (reponseBody instanceof String) {
						jsonResponse = new JSONObject().put("string", reponseBody);
					} else if (reponseBody instanceof Long) {
						jsonResponse = new JSONObject().put("long", reponseBody);
					} else if (reponseBody instanceof Double) {
						jsonResponse = new JSONObject().put("double", reponseBody);
					} else if (reponseBody == JSONObject.NULL) {
						jsonResponse = new JSONObject().put("null", reponseBody);
					} else {
						jsonResponse = (JSONObject) reponseBody;
					}
					originalRequest.callback.onSuccess(jsonResponse);
				} else {
					originalRequest.callback.onFailure(jsonPayload);
				}
				requestMap.remove(idt);
			} else {
				Log.d(TAG, "requestMap doesn't expected current response?");
			}
		} catch (JSONException e) {
			Log.d(TAG, "Response data error: " + e.toString());
		}
	}

	/**
	 * Schedules the next ping on the main looper after KeepAlivePingRate ms.
	 */
	private void startPing() {
		callbackDispatcher.postDelayed(pingTask, KeepAlivePingRate);
	}

	/**
	 * The request is stored before sending so its response can be matched by id. Both steps run on
	 * the main looper, as does onServerResponse, so requestMap is touched only there.
	 */
	public void sendRequest(String method, String uri, JSONObject params, Callback callback) {
		final Request request = new Request(method, uri, params, callback);
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				try {
					requestMap.put(request.id, request);
					send(request.toString());
				} catch (Exception e) {
					// On a send failure, such as no open socket, the entry is dropped, the
					// connection is reset and the caller gets onFailure with an empty object.
					requestMap.remove(request.id);
					disconnect();
					Log.e(TAG, "[Websocket] Sending message error: " + e.toString());
					request.callback.onFailure(new JSONObject());
				}
			}
		});
	}

	/**
	 * These wrappers only fix the method name passed to sendRequest.
	 */
	public void post(String uri, JSONObject params, Callback callback) {
		sendRequest(Request.Method.POST, uri, params, callback);
	}

	public void subscribe(String uri, JSONObject params, Callback callback) {
		sendRequest(Request.Method.SUBSCRIBE, uri, params, callback);
	}

	public void unsubscribe(String uri, JSONObject params, Callback callback) {
		sendRequest(Request.Method.UNSUBSCRIBE, uri, params, callback);
	}
}
