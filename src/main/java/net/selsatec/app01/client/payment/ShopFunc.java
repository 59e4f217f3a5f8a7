/*
 * Entry points the page uses to buy points and to recover unconsumed purchases; both work through
 * the IapManager instance.
 */
package net.selsatec.app01.client.payment;

import net.selsatec.app01.client.activity.MainActivity;

import java.util.List;

/**
 * ポイント購入処理
 */
public class ShopFunc {

    /**
     * ページからのポイント購入
     * @param point 購入するポイント数
     */
    public static void doStartPayment(int point, MainActivity activity) {
        String storeItemId = ShopItem.getStoreItemId(point);
        IapManager iapManager = IapManager.getInstance();
        // A point amount with no shop pack, or billing not yet connected, shows a message instead
        // of opening the store.
        if (storeItemId == null || iapManager == null || !IapManager.isEstablished()) {
            activity.displayMessage("このポイントは購入できません");
            return;
        }
        iapManager.purchase(storeItemId);
    }

    /**
     * 未消費の購入を確認して付与する
     */
    public static void checkPurchaseItems() {
        IapManager iapManager = IapManager.getInstance();
        if (iapManager == null) {
            return;
        }
        List<String[]> purchases = iapManager.getOwnedPurchases();
        for (String[] purchase : purchases) {
            // Each owned purchase runs the same verify-then-deliver path as a fresh buy.
            iapManager.checkPurchase(purchase[0], purchase[1]);
        }
    }
}
