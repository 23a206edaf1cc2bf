/*
 * A fieldless class; only its type carries any meaning.
 */
package ata.stingray.core.events.client;

public class DisplayProfileSkillsSpeedPopupEvent {}
