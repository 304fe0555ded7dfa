/*
 * Collects what an inventory query returned in two maps keyed by sku, product details and owned
 * purchases, filled through the package-private adders and read through the public methods.
 */
package com.lorsavia.android.SoundAndPicture.ecommerce.googleplay;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * What an inventory query found: the product details Google Play knows and the items this account
 * owns, each by sku.
 */
public class Inventory {
    private final Map<String, SkuDetails> skuMap = new HashMap<String, SkuDetails>();
    /**
     * Insertion-ordered, so getAllPurchases returns a fresh list in the order purchases were
     * added; a repeated sku replaces its earlier value in place.
     */
    private final Map<String, Purchase> purchaseMap = new LinkedHashMap<String, Purchase>();

    Inventory() {
    }

    public boolean hasDetails(String sku) {
        return skuMap.containsKey(sku);
    }

    public List<Purchase> getAllPurchases() {
        return new ArrayList<Purchase>(purchaseMap.values());
    }

    void addSkuDetails(SkuDetails details) {
        skuMap.put(details.getSku(), details);
    }

    void addPurchase(Purchase purchase) {
        purchaseMap.put(purchase.getSku(), purchase);
    }
}
