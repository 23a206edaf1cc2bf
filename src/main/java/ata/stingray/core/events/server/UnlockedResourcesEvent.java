/*
 * Game state response with no extra fields, told apart only by its class.
 */
package ata.stingray.core.events.server;

public class UnlockedResourcesEvent extends GameStateEvent {
}
