/*
 * Wraps one purchase record: the constructor keeps the raw JSON and signature unchanged and parses
 * the JSON once into final fields that the getters return.
 */
package com.lorsavia.android.SoundAndPicture.ecommerce.googleplay;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One purchase as Google Play reports it: its signed JSON and the signature, with the fields read
 * from that JSON.
 */
public class Purchase {
    private final String itemType;
    /**
     * Kept as received, since re-serializing the parsed object could change the text the signature
     * was made over.
     */
    private final String originalJson;
    private final String signature;
    private final String orderId;
    private final String sku;
    private final long purchaseTime;
    private final int purchaseState;
    private final String developerPayload;
    private final String token;
    private final boolean autoRenewing;

    /**
     * itemType is "inapp" or "subs". Malformed JSON throws JSONException.
     */
    public Purchase(String itemType, String jsonPurchaseInfo, String signature) throws JSONException {
        this.itemType = itemType;
        this.originalJson = jsonPurchaseInfo;
        this.signature = signature;
        // Only this parse can throw; every field below uses an opt accessor, so a missing key
        // yields "", 0 or false instead of an error.
        JSONObject o = new JSONObject(jsonPurchaseInfo);
        orderId = o.optString("orderId");
        sku = o.optString("productId");
        purchaseTime = o.optLong("purchaseTime");
        purchaseState = o.optInt("purchaseState");
        developerPayload = o.optString("developerPayload");
        // Prefers purchaseToken, falls back to token, and gives "" when both are absent.
        token = o.optString("purchaseToken", o.optString("token"));
        autoRenewing = o.optBoolean("autoRenewing");
    }

    public String getItemType() { return itemType; }
    public String getOrderId() { return orderId; }
    public String getSku() { return sku; }
    public long getPurchaseTime() { return purchaseTime; }
    public int getPurchaseState() { return purchaseState; }
    public String getDeveloperPayload() { return developerPayload; }
    public String getToken() { return token; }
    public String getOriginalJson() { return originalJson; }
    public String getSignature() { return signature; }
    public boolean getAutoRenewing() { return autoRenewing; }

    @Override
    public String toString() {
        // Shows the raw JSON rather than the parsed fields, e.g. Purchase(inapp):{...}.
        return "Purchase(" + itemType + "):" + originalJson;
    }
}
