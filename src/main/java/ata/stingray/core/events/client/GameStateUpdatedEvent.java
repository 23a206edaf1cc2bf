/*
 * Field-less event signalling that the game state has been updated.
 */
package ata.stingray.core.events.client;

public class GameStateUpdatedEvent {

    public GameStateUpdatedEvent() { }
}
