/*
 * Declares no members, so each instance is identified by type alone.
 */
package ata.stingray.core.events.client;

public class DisplayCratesEvent {}
