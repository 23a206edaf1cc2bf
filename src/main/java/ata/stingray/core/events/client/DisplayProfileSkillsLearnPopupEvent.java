/*
 * An empty class whose instances hold no data beyond their type.
 */
package ata.stingray.core.events.client;

public class DisplayProfileSkillsLearnPopupEvent {}
