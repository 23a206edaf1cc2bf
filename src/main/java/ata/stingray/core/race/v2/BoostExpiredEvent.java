/*
 * Event carrying which user's boost ended and the Boost that expired.
 */
package ata.stingray.core.race.v2;

import ata.stingray.core.race.v2.boost.Boost;

public class BoostExpiredEvent {

  public int user;
  public Boost boost;

  public BoostExpiredEvent(int user, Boost boost) {
    this.user = user;
    this.boost = boost;
  }
}
