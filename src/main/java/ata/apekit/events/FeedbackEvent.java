/*
 * Response event for feedback with no payload of its own. Only the inherited error field applies.
 */
package ata.apekit.events;

public class FeedbackEvent extends ResponseEvent {
}
