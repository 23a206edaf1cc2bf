/*
 * Declares no members, so an instance is identified only by its class.
 */
package ata.stingray.core.events.client;

public class DisplayProfileSkillsLearnedPopupEvent {}
