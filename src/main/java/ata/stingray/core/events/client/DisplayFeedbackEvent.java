/*
 * An empty class; instances hold no data, only their type.
 */
package ata.stingray.core.events.client;

public class DisplayFeedbackEvent {}
