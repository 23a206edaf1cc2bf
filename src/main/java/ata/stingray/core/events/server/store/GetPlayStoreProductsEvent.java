/*
 * Plain response, with no game state, whose response field lists Play Store products.
 */
package ata.stingray.core.events.server.store;

import ata.apekit.events.ResponseEvent;
import ata.apekit.resources.externalstore.PlayStoreProduct;

import java.util.List;

public class GetPlayStoreProductsEvent extends ResponseEvent {

    public List<PlayStoreProduct> response;
}
