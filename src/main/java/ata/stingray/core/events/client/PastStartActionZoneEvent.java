/*
 * Empty marker class whose type alone serves as the event.
 */
package ata.stingray.core.events.client;

public class PastStartActionZoneEvent { }
