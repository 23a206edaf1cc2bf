/*
 * Receives a request's outcome, either the success body or the failure payload.
 */
package ata.apekit.persistent;

import org.json.JSONObject;

public interface Callback {
	public void onSuccess(JSONObject response);
	public void onFailure(JSONObject response);
}
