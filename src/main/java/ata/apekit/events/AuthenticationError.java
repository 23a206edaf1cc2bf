/*
 * Wraps a ResponseEvent, kept as given, to report an authentication error.
 */
package ata.apekit.events;

public class AuthenticationError {
	
	public ResponseEvent response;
	
	public AuthenticationError(ResponseEvent response){
	    this.response = response;
	}

}
