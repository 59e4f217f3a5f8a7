/*
 * Connects MainActivity to the Play in-app billing service (API version 3, one-time "inapp" items)
 * and carries a purchase from the buy screen to credit. initialize creates the single static
 * instance and binds the service; the connection callback later sets established if billing is
 * supported. A buy goes through purchase, the store screen, handleActivityResult and
 * checkPurchase. checkPurchase verifies the RSA signature before deliverPurchase posts the
 * purchase to the server. On an OK answer the item is consumed and revenue events go to Adjust.
 * The checking flag spans that server round trip, and destroy unbinds the service and drops the
 * instance.
 */
package net.selsatec.app01.client.payment;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.util.Base64;
import android.util.Log;
import android.webkit.ValueCallback;

import com.adjust.sdk.Adjust;
import com.adjust.sdk.AdjustEvent;
import com.android.vending.billing.IInAppBillingService;

import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.selsatec.app01.client.activity.MainActivity;
import net.selsatec.app01.client.connection.ApiConnection;
import net.selsatec.app01.client.core.AppDefines;
import net.selsatec.app01.client.core.ApplicationFunc;
import net.selsatec.app01.client.core.RequestCode;
import net.selsatec.app01.client.payment.utils.IabException;
import net.selsatec.app01.client.payment.utils.SkuDetails;

import org.json.JSONObject;

/**
 * Google Play のアプリ内課金 (billing API v3) との接続
 */
public class IapManager {
    private static final String TAG = IapManager.class.getSimpleName();

    private static final int API_VERSION = 3;
    private static final String ITEM_TYPE_INAPP = "inapp";
    private static final int BILLING_RESPONSE_RESULT_OK = 0;

    /**
     * Set by initialize and cleared by destroy; the static queries below treat null as not
     * established and not checking.
     */
    private static IapManager instance;

    private MainActivity activity;
    private IInAppBillingService mService;
    /**
     * Whether bindService accepted the request; destroy unbinds only in that case.
     */
    private boolean bound = false;
    /**
     * True only while connected and while isBillingSupported answered OK; ShopFunc checks it
     * through isEstablished before calling purchase.
     */
    private boolean established = false;
    private boolean checking = false;

    private final ServiceConnection mServiceConn = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            mService = IInAppBillingService.Stub.asInterface(binder);
            try {
                // Any remote failure leaves established false, as if billing were unsupported.
                established = mService != null && mService.isBillingSupported(
                        API_VERSION, activity.getPackageName(), ITEM_TYPE_INAPP) == BILLING_RESPONSE_RESULT_OK;
            } catch (Exception e) {
                Log.w(TAG, e.getMessage(), e);
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            mService = null;
            established = false;
        }
    };

    public static IapManager getInstance() {
        return instance;
    }

    /**
     * ストアの課金サービスに接続する
     */
    public static void initialize(MainActivity activity) {
        instance = new IapManager();
        instance.activity = activity;
        Intent serviceIntent = new Intent("com.android.vending.billing.InAppBillingService.BIND");
        serviceIntent.setPackage("com.android.vending");
        // Binding is asynchronous: established stays false until onServiceConnected runs later on
        // the main thread.
        instance.bound = activity.bindService(serviceIntent, instance.mServiceConn, Context.BIND_AUTO_CREATE);
    }

    public static boolean isEstablished() {
        return instance != null && instance.established;
    }

    /**
     * True from the delivery to the server until the server has answered and the purchase is
     * consumed.
     */
    public static boolean isChecking() {
        return instance != null && instance.checking;
    }

    public static void destroy() {
        if (instance != null) {
            if (instance.bound) {
                instance.activity.unbindService(instance.mServiceConn);
            }
            instance = null;
        }
    }

    /**
     * ストアの購入画面を開く
     */
    void purchase(String storeItemId) {
        try {
            Bundle buyIntentBundle = mService.getBuyIntent(
                    API_VERSION, activity.getPackageName(), storeItemId, ITEM_TYPE_INAPP, "");
            int response = buyIntentBundle.getInt("RESPONSE_CODE");
            if (response != BILLING_RESPONSE_RESULT_OK) {
                // A non-OK code becomes IabException, so its message is shown to the user instead
                // of being reported as an error.
                throw new IabException(response, "購入を開始できませんでした");
            }
            PendingIntent pendingIntent = buyIntentBundle.getParcelable("BUY_INTENT");
            // The store's answer returns as an activity result with request code RequestCode.IAP,
            // the code that handleActivityResult matches.
            activity.startIntentSenderForResult(pendingIntent.getIntentSender(), RequestCode.IAP,
                    new Intent(), 0, 0, 0);
        } catch (IabException e) {
            ApplicationFunc.displayMessage(e.getMessage());
        } catch (Exception e) {
            ApplicationFunc.catchException(e);
        }
    }

    /**
     * Returns false only for other request codes, so the caller can route those results elsewhere;
     * every IAP result counts as handled, even when the buy failed.
     */
    public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode != RequestCode.IAP) {
            return false;
        }
        // A cancelled or failed buy delivers nothing.
        if (resultCode != Activity.RESULT_OK || data == null
                || data.getIntExtra("RESPONSE_CODE", -1) != BILLING_RESPONSE_RESULT_OK) {
            return true;
        }
        checkPurchase(data.getStringExtra("INAPP_PURCHASE_DATA"), data.getStringExtra("INAPP_DATA_SIGNATURE"));
        return true;
    }

    /**
     * 購入済みで未消費のもの: {購入データ, 署名}
     */
    List<String[]> getOwnedPurchases() {
        List<String[]> purchases = new ArrayList<>();
        try {
            Bundle owned = mService.getPurchases(API_VERSION, activity.getPackageName(), ITEM_TYPE_INAPP, null);
            List<String> dataList = owned.getStringArrayList("INAPP_PURCHASE_DATA_LIST");
            List<String> signatureList = owned.getStringArrayList("INAPP_DATA_SIGNATURE_LIST");
            // The data and signature lists are paired by index. A missing data list yields an
            // empty result, and a failing service call is logged and also yields an empty list.
            for (int i = 0; dataList != null && i < dataList.size(); i++) {
                purchases.add(new String[]{dataList.get(i), signatureList.get(i)});
            }
        } catch (Exception e) {
            Log.w(TAG, e.getMessage(), e);
        }
        return purchases;
    }

    /**
     * 署名を確認してから付与する
     */
    void checkPurchase(String purchaseData, String signature) {
        // A purchase that fails verification is neither sent to the server nor consumed, so it
        // stays owned and shows up again in getOwnedPurchases.
        if (!verifyPurchase(purchaseData, signature)) {
            Log.w(TAG, "Purchase signature verification failed");
            ApplicationFunc.displayMessage("購入情報を確認できませんでした");
            return;
        }
        deliverPurchase(purchaseData, signature);
    }

    /**
     * The signature must verify with AppDefines.IAP_LICENSE_KEY, the app's RSA public key.
     */
    private static boolean verifyPurchase(String purchaseData, String signature) {
        try {
            // The key is Base64-encoded X.509 SubjectPublicKeyInfo, and the signature is
            // SHA1withRSA over the UTF-8 bytes of the purchase JSON exactly as received.
            PublicKey key = KeyFactory.getInstance("RSA").generatePublic(
                    new X509EncodedKeySpec(Base64.decode(AppDefines.IAP_LICENSE_KEY, Base64.DEFAULT)));
            Signature sig = Signature.getInstance("SHA1withRSA");
            sig.initVerify(key);
            sig.update(purchaseData.getBytes("UTF-8"));
            return sig.verify(Base64.decode(signature, Base64.DEFAULT));
        } catch (Exception e) {
            Log.w(TAG, "Purchase not verified: " + e);
            return false;
        }
    }

    /**
     * サーバーに購入を送り、消費してから売上イベントを送る
     */
    void deliverPurchase(final String purchaseData, String signature) {
        // Set before the request, so isChecking is already true while it is in flight; every path
        // through the callback below clears it again.
        checking = true;
        Map<String, Object> params = new HashMap<>();
        params.put("purchaseData", purchaseData);
        params.put("signature", signature);
        ApiConnection.executeJson("api/purchase", params, new ValueCallback<JSONObject>() {
            @Override
            public void onReceiveValue(JSONObject value) {
                try {
                    // A non-OK answer leaves the purchase unconsumed, so the next check of owned
                    // items offers it again.
                    if (!value.getString("result").equals("OK")) {
                        checking = false;
                        return;
                    }
                    JSONObject purchase = new JSONObject(purchaseData);
                    String sku = purchase.getString("productId");
                    // Consuming only after the server accepted the purchase means a failure before
                    // this point leaves the item owned, ready for a later retry.
                    mService.consumePurchase(API_VERSION, activity.getPackageName(), purchase.getString("purchaseToken"));
                    checking = false;

                    AdjustEvent revenue = new AdjustEvent(AppDefines.ADJUST_EVENT_REVENUE);
                    SkuDetails details = getSkuDetails(sku);
                    if (details != null) {
                        // Prices come in micros, so 1,200,000,000 becomes 1200.0 in the item's
                        // currency; without details, the revenue event is sent with no amount.
                        revenue.setRevenue(details.getPriceAmountMicros() / 1000000.0, details.getPriceCurrencyCode());
                    }
                    Adjust.trackEvent(revenue);
                    Adjust.trackEvent(new AdjustEvent(AppDefines.ADJUST_EVENT_PAYMENT_COUNT));
                    ApplicationFunc.reloadPage();
                } catch (Exception e) {
                    checking = false;
                    ApplicationFunc.catchException(e);
                }
            }
        });
    }

    /**
     * Looks up a single item. Only the first entry of DETAILS_LIST is used, and an empty or
     * missing list gives null.
     */
    private SkuDetails getSkuDetails(String sku) throws Exception {
        Bundle query = new Bundle();
        ArrayList<String> skus = new ArrayList<>();
        skus.add(sku);
        query.putStringArrayList("ITEM_ID_LIST", skus);
        Bundle details = mService.getSkuDetails(API_VERSION, activity.getPackageName(), ITEM_TYPE_INAPP, query);
        List<String> detailsList = details.getStringArrayList("DETAILS_LIST");
        if (detailsList == null || detailsList.isEmpty()) {
            return null;
        }
        return new SkuDetails(detailsList.get(0));
    }
}
