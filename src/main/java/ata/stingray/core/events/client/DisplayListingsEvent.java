/*
 * An empty class; only the type of an instance conveys anything.
 */
package ata.stingray.core.events.client;

public class DisplayListingsEvent {}
