/*
 * Declares nothing inside, so instances carry no data beyond their class.
 */
package ata.stingray.core.events.client;

public class DisplayFuelGaugeEvent {}
