/*
 * An empty class with no fields or methods; its type alone matters.
 */
package ata.stingray.core.events.client;

public class BeginRaceEvent {}
