/*
 * Has no fields or methods; instances carry only their type.
 */
package ata.stingray.core.events.client;

public class DisplayProfileSkillsEvent {}
