/*
 * Holds listings and purchases in two maps keyed by SKU, so a second entry for the same SKU
 * replaces the first. The purchase methods are synchronized and getAllPurchases returns a copy;
 * the listing methods are not synchronized.
 */
package ata.apekit.billing;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Product listings and owned purchases, keyed by SKU.
 */
public class Inventory {
    private final Map<String, SkuDetails> skuMap = new HashMap<String, SkuDetails>();
    private final Map<String, Purchase> purchaseMap = new HashMap<String, Purchase>();

    public SkuDetails getSkuDetails(String sku) {
        return skuMap.get(sku);
    }

    public synchronized List<Purchase> getAllPurchases() {
        return new ArrayList<Purchase>(purchaseMap.values());
    }

    public synchronized void erasePurchase(String sku) {
        purchaseMap.remove(sku);
    }

    void addSkuDetails(SkuDetails details) {
        skuMap.put(details.getSku(), details);
    }

    synchronized void addPurchase(Purchase purchase) {
        purchaseMap.put(purchase.getSku(), purchase);
    }
}
