package ata.stingray.core.resources;

/**
 * Crates the player holds for one car type, as sent by the server in the game state.
 */
public class Crate {
    /**
     * The car type id the crate opens into.
     */
    public int id;
    public int count;
}
