/*
 * Response event type that adds no fields to those of ResponseEvent.
 */
package ata.apekit.resources;

import ata.apekit.events.ResponseEvent;

public class SetTutorialStageEvent extends ResponseEvent {
}
