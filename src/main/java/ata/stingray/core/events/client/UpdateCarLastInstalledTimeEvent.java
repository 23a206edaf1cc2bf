/*
 * Immutable event pairing a car id with a timestamp in milliseconds; both final fields are set
 * once by the single constructor.
 */
package ata.stingray.core.events.client;

public class UpdateCarLastInstalledTimeEvent {

  public final int carId;
  public final long timestampMillis;

  public UpdateCarLastInstalledTimeEvent(int carId, long timestampMillis) {
    this.carId = carId;
    this.timestampMillis = timestampMillis;
  }
}
