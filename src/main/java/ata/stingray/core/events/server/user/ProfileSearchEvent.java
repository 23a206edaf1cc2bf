/*
 * ProfileEvent subtype that adds nothing, so it carries the same profile fields under a distinct
 * class.
 */
package ata.stingray.core.events.server.user;

public class ProfileSearchEvent extends ProfileEvent {
}
