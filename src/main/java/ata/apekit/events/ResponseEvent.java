/*
 * Base of the response events. Subclasses add a response field, and error holds a RetrofitError
 * that stays null unless set.
 */
package ata.apekit.events;

import retrofit.RetrofitError;

public abstract class ResponseEvent {
	public RetrofitError error;
	public ResponseEvent(){}
}
