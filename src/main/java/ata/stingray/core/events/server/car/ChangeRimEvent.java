/*
 * Customization response subtype with no fields of its own, told apart by its class.
 */
package ata.stingray.core.events.server.car;

public class ChangeRimEvent extends ChangeCustomizationEvent {
}
