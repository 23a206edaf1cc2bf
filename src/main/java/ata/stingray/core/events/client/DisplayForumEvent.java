/*
 * A class with no members; an instance carries only its type.
 */
package ata.stingray.core.events.client;

public class DisplayForumEvent {}
