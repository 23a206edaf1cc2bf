/*
 * Receives the JSON object a dispatcher finds under this listener's topic.
 */
package ata.apekit.persistent;

import org.json.JSONObject;

public interface MessageListener {
	public void onMessage(JSONObject message);
}
