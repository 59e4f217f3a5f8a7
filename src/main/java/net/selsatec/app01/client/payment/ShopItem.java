package net.selsatec.app01.client.payment;

import java.util.HashMap;
import java.util.Map;

/**
 * The point packs of the shop, as login hands them over: a point amount finds its store item.
 */
public class ShopItem {

    private static final Map<Integer, String> items = new HashMap<>();

    public static synchronized void addItem(int point, String storeItemId) {
        items.put(point, storeItemId);
    }

    /** Null when no pack has that amount. */
    public static synchronized String getStoreItemId(int point) {
        return items.get(point);
    }
}
