/*
 * No fields or methods are declared; an instance holds nothing beyond its class.
 */
package ata.stingray.core.events.client;

public class DismissAllDialogsEvent {}
