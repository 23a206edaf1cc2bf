/*
 * Plain response, with no game state, whose response field holds the list of crates store
 * products.
 */
package ata.stingray.core.events.server.store;

import ata.apekit.events.ResponseEvent;
import ata.stingray.core.resources.CratesStoreProduct;

import java.util.List;

public class CratesStoreProductsEvent extends ResponseEvent {
    public List<CratesStoreProduct> response;
}
