/*
 * Routes server-pushed JSON payloads to listeners by topic. Each registered topic that appears as
 * a key in a payload has its listener called with the object stored under that key.
 */
package ata.apekit.persistent;

import java.util.Map;
import java.util.TreeMap;

import javax.inject.Inject;

import org.json.JSONException;
import org.json.JSONObject;

public class MessageDispatcher {

	private Map<String, MessageListener> mListeners;
	
	@Inject
	public MessageDispatcher() {
		mListeners = new TreeMap<String, MessageListener>();
	}
	
	public void clear(){
		mListeners.clear();
	}
	
	/**
	 * Registering a topic again replaces its earlier listener.
	 */
	public void addListner(String topic, MessageListener messageListener){
		if(mListeners.containsKey(topic)){
			
		}
		mListeners.put(topic, messageListener);
	}
	
	public void onMessage(JSONObject jsonPayload){
		// TreeMap keeps topics sorted, so listeners fire in topic order; a non-object value under
		// a topic is printed and skipped.
		for (String listnerKey : mListeners.keySet()) {
			if(jsonPayload.has(listnerKey)){
				try {
					mListeners.get(listnerKey).onMessage(jsonPayload.getJSONObject(listnerKey));
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		}
	}
}
