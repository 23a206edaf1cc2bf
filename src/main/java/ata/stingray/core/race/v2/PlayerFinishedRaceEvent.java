/*
 * Event carrying the player's final score and whether the player won.
 */
package ata.stingray.core.race.v2;

public class PlayerFinishedRaceEvent {
  public float score;
  public boolean playerWon;
  public PlayerFinishedRaceEvent(float score, boolean playerWon) {
    this.score = score;
    this.playerWon = playerWon;
  }
}
