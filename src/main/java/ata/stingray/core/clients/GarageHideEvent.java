/*
 * Event carrying whether the garage should be hidden.
 */
package ata.stingray.core.clients;

public class GarageHideEvent {
  public boolean hide;

  public GarageHideEvent(boolean hide) {
    this.hide = hide;
  }
}
