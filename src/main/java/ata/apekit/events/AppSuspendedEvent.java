/*
 * Empty marker object standing for the app being suspended. It carries no data.
 */
package ata.apekit.events;

public class AppSuspendedEvent {
	
	public AppSuspendedEvent(){}

}
