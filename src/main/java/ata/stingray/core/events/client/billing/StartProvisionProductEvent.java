/*
 * Marker event with no fields; its type alone signals that product provisioning should start.
 */
package ata.stingray.core.events.client.billing;

public class StartProvisionProductEvent {
}
