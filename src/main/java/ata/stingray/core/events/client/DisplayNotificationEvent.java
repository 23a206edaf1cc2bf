/*
 * A member-less class whose instances carry only their type.
 */
package ata.stingray.core.events.client;

public class DisplayNotificationEvent {}
