/*
 * No fields or methods are declared; instances carry only their type.
 */
package ata.stingray.core.events.client;

public class DisplayProfileStatsAdjustEvent {}
