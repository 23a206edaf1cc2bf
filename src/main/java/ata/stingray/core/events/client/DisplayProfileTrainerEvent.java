/*
 * An empty class; an instance carries only its type.
 */
package ata.stingray.core.events.client;

public class DisplayProfileTrainerEvent {}
