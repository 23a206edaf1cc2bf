/*
 * Plain response, with no game state, whose response field holds the list of cash store products.
 */
package ata.stingray.core.events.server.store;

import ata.apekit.events.ResponseEvent;
import ata.stingray.core.resources.CashStoreProduct;

import java.util.List;

public class CashStoreProductsEvent extends ResponseEvent {

    public List<CashStoreProduct> response;
}
