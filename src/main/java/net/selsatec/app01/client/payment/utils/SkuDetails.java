/*
 * Parses one product-details JSON string into fields and keeps the raw JSON for toString; missing
 * text fields become empty strings because optString is used.
 */
package net.selsatec.app01.client.payment.utils;

import org.json.JSONException;
import org.json.JSONObject;

public class SkuDetails {
    String mItemType;
    String mSku;
    String mType;
    String mPrice;
    String mTitle;
    String mDescription;
    String mJson;
    Long mPriceAmountMicros;
    String mPriceCurrencyCode;

    public SkuDetails(String jsonSkuDetails) throws JSONException {
        // Without an explicit item type the product is treated as "inapp".
        this("inapp", jsonSkuDetails);
    }

    public SkuDetails(String itemType, String jsonSkuDetails) throws JSONException {
        mItemType = itemType;
        mJson = jsonSkuDetails;
        JSONObject o = new JSONObject(mJson);
        mSku = o.optString("productId");
        mType = o.optString("type");
        mPrice = o.optString("price");
        mTitle = o.optString("title");
        mDescription = o.optString("description");

        //curreny/price
        mPriceAmountMicros = o.optLong("price_amount_micros", 0);
        // Missing keys give a price of 0 micros and currency "JPY"; micros are millionths, so
        // 1990000 means 1.99 in that currency.
        mPriceCurrencyCode = o.optString("price_currency_code", "JPY");
    }

    public String getSku() { return mSku; }
    public String getType() { return mType; }
    public String getPrice() { return mPrice; }
    public String getTitle() { return mTitle; }
    public String getDescription() { return mDescription; }

    //Currency/Price
    public String getPriceCurrencyCode() { return mPriceCurrencyCode; }
    public Long getPriceAmountMicros() { return mPriceAmountMicros; }

    @Override
    public String toString() {
        // Returns the raw JSON rather than the parsed fields.
        return "SkuDetails:" + mJson;
    }
}
