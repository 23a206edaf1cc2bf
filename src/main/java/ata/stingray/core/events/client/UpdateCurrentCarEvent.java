/*
 * Event carrying the id of the car to make current; the id is stored unchecked in a public,
 * mutable field.
 */
package ata.stingray.core.events.client;

public class UpdateCurrentCarEvent {

  public int carId;

  public UpdateCurrentCarEvent(int carId) {
    this.carId = carId;
  }
}
