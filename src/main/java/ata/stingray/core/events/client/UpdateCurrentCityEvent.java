/*
 * Event carrying the id of the city to make current; the id is stored unchecked in a public,
 * mutable field.
 */
package ata.stingray.core.events.client;

public class UpdateCurrentCityEvent {

  public int cityId;

  public UpdateCurrentCityEvent(int cityId) {
    this.cityId = cityId;
  }
}
