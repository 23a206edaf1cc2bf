/*
 * Event naming both sides of a block; blocked is 0 when blocker is 1, otherwise 1.
 */
package ata.stingray.core.race.v2;

public class BlockSuccessfulEvent {
  public int blocker;
  public int blocked;
  
  public BlockSuccessfulEvent(int blocker) {
    this.blocker = blocker;
    if (blocker == 1) {
      this.blocked = 0;
    } else {
      this.blocked = 1;
    }
  }
}
