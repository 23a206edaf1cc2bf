/*
 * Event carrying the list of Play Store products; the final field holds the list reference passed
 * in, so later changes the sender makes through that reference are visible to receivers.
 */
package ata.stingray.core.events.client.billing;

import ata.apekit.resources.externalstore.PlayStoreProduct;

import java.util.List;

public class PlayStoreProductsEvent {
  public final List<PlayStoreProduct> products;

  public PlayStoreProductsEvent(List<PlayStoreProduct> products) {
    this.products = products;
  }
}
