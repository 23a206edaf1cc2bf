/*
 * Carries a boolean result for deleting a wall post. Any failure goes in the inherited error
 * field.
 */
package ata.apekit.events;

public class DeleteWallPostEvent extends ResponseEvent {
    public boolean response;
}
