/*
 * Event wrapping a single Boost instance and carrying nothing else.
 */
package ata.stingray.core.race.v2;

import ata.stingray.core.race.v2.boost.Boost;

public class EnemyBoostActivated {
  public Boost boost;

  public EnemyBoostActivated(Boost boost) {
    this.boost = boost;
  }
}
