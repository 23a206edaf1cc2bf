/*
 * Describes a store product: its text, id, balance, points, price and a list of item ids with
 * counts. The SKU details are transient, so serializers that honour transient leave them out.
 */
package ata.apekit.resources.externalstore;

import ata.apekit.billing.SkuDetails;

import java.util.List;

public class PlayStoreProduct {
    public String name;
    public String description;
    public String productId;
    public int productBalance;
    public int productPoints;
    public int price;
    public List<Item> productItemList;

    public static class Item {
        public int itemId;
        public int count;
    }

    public transient SkuDetails skuDetails;
}
