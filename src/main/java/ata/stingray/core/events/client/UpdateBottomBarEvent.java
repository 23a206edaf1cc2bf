/*
 * Event carrying a BottomBarFragment.Location for whatever code updates the bottom bar; the
 * location is stored as given and the public field can be reassigned later.
 */
package ata.stingray.core.events.client;

import ata.stingray.app.fragments.common.BottomBarFragment;

public class UpdateBottomBarEvent {
  public BottomBarFragment.Location location;
  public UpdateBottomBarEvent(BottomBarFragment.Location location) {
    this.location = location;
  }
}
