// Stand-in for the Play Store app's billing service. It answers unpaid: nothing is owned and a
// purchase ends cancelled, unless a test calls setPaid(true).
package com.android.vending.billing;

import android.app.Activity;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.os.Bundle;
import android.os.IBinder;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

public class PlayBillingStandIn extends Service {

    private static boolean paid = false;
    /** sku -> {type, details json} */
    private static final Map<String, String[]> skuDetails = new LinkedHashMap<>();
    /** sku -> {type, purchase json} */
    private static final Map<String, String[]> owned = new LinkedHashMap<>();
    private static int lastBuyResultCode = Activity.RESULT_CANCELED;
    private static Intent lastBuyResultData;
    private static int orderCount = 0;

    /** Only tests call this; by default every purchase ends cancelled. */
    public static synchronized void setPaid(boolean isPaid) {
        paid = isPaid;
    }

    public static synchronized void addSkuDetails(String sku, String type, String price, String title) {
        try {
            JSONObject o = new JSONObject().put("productId", sku).put("type", type)
                    .put("price", price).put("title", title).put("description", title);
            skuDetails.put(sku, new String[] {type, o.toString()});
        } catch (JSONException e) {
            throw new IllegalArgumentException(e);
        }
    }

    public static synchronized void reset() {
        paid = false;
        skuDetails.clear();
        owned.clear();
        lastBuyResultCode = Activity.RESULT_CANCELED;
        lastBuyResultData = null;
    }

    /** The result the purchase screen of the last getBuyIntent call ends with. */
    public static synchronized int lastBuyResultCode() {
        return lastBuyResultCode;
    }

    public static synchronized Intent lastBuyResultData() {
        return lastBuyResultData;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return new IInAppBillingService.Stub() {
            @Override
            public int isBillingSupported(int apiVersion, String packageName, String type) {
                return "inapp".equals(type) || "subs".equals(type) ? 0 : 3;
            }

            @Override
            public Bundle getSkuDetails(int apiVersion, String packageName, String type, Bundle skusBundle) {
                ArrayList<String> details = new ArrayList<>();
                List<String> asked = skusBundle == null ? null : skusBundle.getStringArrayList("ITEM_ID_LIST");
                synchronized (PlayBillingStandIn.class) {
                    if (asked != null) {
                        for (String sku : asked) {
                            String[] known = skuDetails.get(sku);
                            if (known != null && known[0].equals(type)) {
                                details.add(known[1]);
                            }
                        }
                    }
                }
                Bundle answer = response(0);
                answer.putStringArrayList("DETAILS_LIST", details);
                return answer;
            }

            @Override
            public Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type,
                    String developerPayload) {
                // The outcome is fixed here, when the intent is asked for, and not by a user on
                // Play's purchase screen; tests fetch it through lastBuyResultCode and
                // lastBuyResultData to hand the app its activity result.
                synchronized (PlayBillingStandIn.class) {
                    if (owned.containsKey(sku)) {
                        return response(7);
                    }
                    Intent result = new Intent();
                    if (paid) {
                        String json = purchaseJson(packageName, sku, type, developerPayload);
                        owned.put(sku, new String[] {type, json});
                        result.putExtra("RESPONSE_CODE", 0);
                        result.putExtra("INAPP_PURCHASE_DATA", json);
                        // A fixed text, not a signature that Play makes with the app's key, so it
                        // would not pass a check against the app's public key.
                        result.putExtra("INAPP_DATA_SIGNATURE", "stand-in-signature");
                        lastBuyResultCode = Activity.RESULT_OK;
                    } else {
                        result.putExtra("RESPONSE_CODE", 1);
                        lastBuyResultCode = Activity.RESULT_CANCELED;
                    }
                    lastBuyResultData = result;
                }
                Intent screen = new Intent("com.android.vending.billing.PURCHASE")
                        .setPackage("com.android.vending").putExtra("sku", sku);
                Bundle answer = response(0);
                answer.putParcelable("BUY_INTENT", PendingIntent.getActivity(PlayBillingStandIn.this, 0,
                        screen, PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT));
                return answer;
            }

            @Override
            public Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken) {
                ArrayList<String> skus = new ArrayList<>();
                ArrayList<String> data = new ArrayList<>();
                ArrayList<String> signatures = new ArrayList<>();
                synchronized (PlayBillingStandIn.class) {
                    for (Map.Entry<String, String[]> item : owned.entrySet()) {
                        if (item.getValue()[0].equals(type)) {
                            skus.add(item.getKey());
                            data.add(item.getValue()[1]);
                            signatures.add("stand-in-signature");
                        }
                    }
                }
                Bundle answer = response(0);
                answer.putStringArrayList("INAPP_PURCHASE_ITEM_LIST", skus);
                answer.putStringArrayList("INAPP_PURCHASE_DATA_LIST", data);
                answer.putStringArrayList("INAPP_DATA_SIGNATURE_LIST", signatures);
                return answer;
            }
        };
    }

    private static Bundle response(int code) {
        Bundle b = new Bundle();
        b.putInt("RESPONSE_CODE", code);
        return b;
    }

    private static String purchaseJson(String packageName, String sku, String type, String payload) {
        try {
            JSONObject o = new JSONObject().put("orderId", "STANDIN." + (++orderCount))
                    .put("packageName", packageName).put("productId", sku)
                    .put("purchaseTime", System.currentTimeMillis()).put("purchaseState", 0)
                    .put("developerPayload", payload)
                    .put("purchaseToken", UUID.randomUUID().toString());
            if ("subs".equals(type)) {
                o.put("autoRenewing", true);
            }
            return o.toString();
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }
}
