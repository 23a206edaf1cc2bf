/*
 * Game state response with a nested purchase result that holds a cash amount as a long.
 */
package ata.stingray.core.events.server.store;

import ata.stingray.core.events.server.GameStateEvent;

public class CashStoreProductPurchasedEvent extends GameStateEvent {
    public PurchaseResult purchaseResult;

    public static class PurchaseResult {
        public long cash;
    }
}
