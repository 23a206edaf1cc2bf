/*
 * An empty class with no fields; only its type is meaningful.
 */
package ata.stingray.core.events.client;

public class DisplayProfileChangeAvatarEvent {}
