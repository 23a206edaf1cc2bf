/*
 * Billing event naming the product id whose purchase flow should start; the id is stored as given
 * without validation.
 */
package ata.stingray.core.events.client.billing;

public class LaunchPurchaseFlowEvent {
  public String productId;
  public LaunchPurchaseFlowEvent(String productId) {
    this.productId = productId;
  }
}
