/*
 * Three public factories fix the action and which fields apply, then share one private create that
 * builds the request. purchase sends every field, restore drops account, and cancel drops purchase
 * date, developer payload and account. create starts from the verification arguments, adds only
 * non-null values, formats the date, adds the store name and puts the encoded URL on the
 * operation, ready for the service to run. putParam is package-visible, so the error operation
 * fills its map by the same null rule.
 */
package com.lorsavia.android.SoundAndPicture.service.operations.json;

import android.content.Context;

import com.lorsavia.android.SoundAndPicture.LorsaviaApplication;
import com.lorsavia.android.SoundAndPicture.auth.AuthenticationHelper;
import com.lorsavia.android.SoundAndPicture.service.LorsaviaService;
import com.lorsavia.android.SoundAndPicture.service.ServiceDelegate;
import com.lorsavia.android.SoundAndPicture.service.handlers.JSONServiceHandler;
import com.lorsavia.android.SoundAndPicture.service.operations.JSONServiceOperation;
import com.lorsavia.android.SoundAndPicture.util.LogWrapper;
import com.lorsavia.webreader.view.data.response.WSBase;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.Map;

/**
 * Reports an in-app purchase, a restored purchase or a cancelled subscription to
 * WSInAppPurchase.json (action purchase, restore or cancel). Null values are left out.
 */
public class WSInAppPurchaseOperation extends JSONServiceOperation {
    private static final String logTag = "WSInAppPurchaseOperation";

    private static final String endpointName = "WSInAppPurchase.json";

    private static final Class<WSBase> metadataClass = WSBase.class;

    /**
     * Month and day are padded to two digits and the hour runs 0 to 23. No time zone is set on the
     * formatter, so the device's default zone applies.
     */
    private static final String dateFormat = "yyyy-MM-dd HH:mm:ss";

    public WSInAppPurchaseOperation(Context context, LorsaviaService service, ServiceDelegate delegate) {
        // 14 is the operationId given to the base.
        super(service, 14);
        this.handler = new JSONServiceHandler(delegate, metadataClass);
        setReadFromCache(false);
        setCacheData(false);
    }

    public static WSInAppPurchaseOperation createPurchaseOperation(Context context, LorsaviaService service,
            ServiceDelegate delegate, String receipt, String signature, String sku, String token,
            Date purchaseDate, String developerPayload, String orderId, String account) {
        return create(context, service, delegate, "purchase", receipt, signature, sku, token,
                purchaseDate, developerPayload, orderId, account);
    }

    public static WSInAppPurchaseOperation createRestoreOperation(Context context, LorsaviaService service,
            ServiceDelegate delegate, String receipt, String signature, String sku, String token,
            Date purchaseDate, String developerPayload, String orderId) {
        // Restore passes a null account, so no account parameter is sent.
        return create(context, service, delegate, "restore", receipt, signature, sku, token,
                purchaseDate, developerPayload, orderId, null);
    }

    public static WSInAppPurchaseOperation createCancelSubscriptionOperation(Context context,
            LorsaviaService service, ServiceDelegate delegate, String receipt, String signature,
            String sku, String token, String orderId) {
        // Cancel passes nulls for purchase date, developer payload and account, so none of them
        // are sent.
        return create(context, service, delegate, "cancel", receipt, signature, sku, token,
                null, null, orderId, null);
    }

    private static WSInAppPurchaseOperation create(Context context, LorsaviaService service,
            ServiceDelegate delegate, String action, String receipt, String signature, String sku,
            String token, Date purchaseDate, String developerPayload, String orderId, String account) {
        WSInAppPurchaseOperation operation = new WSInAppPurchaseOperation(context, service, delegate);
        Map<String, String> paramMap = AuthenticationHelper.getVerificationArgs(operation.getParamMap());
        putParam(paramMap, "action", action);
        putParam(paramMap, "receipt", receipt);
        putParam(paramMap, "signature", signature);
        putParam(paramMap, "sku", sku);
        putParam(paramMap, "token", token);
        // A null date is skipped here rather than formatted. Locale.US keeps the formatted digits
        // ASCII whatever the device language.
        if (purchaseDate != null) {
            putParam(paramMap, "purchaseDate", new SimpleDateFormat(dateFormat, Locale.US).format(purchaseDate));
        }
        putParam(paramMap, "developerPayload", developerPayload);
        putParam(paramMap, "orderId", orderId);
        putParam(paramMap, "account", account);
        // "amazon" on an Amazon install, otherwise "google"; always present.
        putParam(paramMap, "store", LorsaviaApplication.isAmazonApp() ? "amazon" : "google");
        operation.url = createServiceUrl(context, endpointName, null, paramMap);
        // Only the action and sku are logged.
        LogWrapper.d(logTag, action + " operation for sku " + sku);
        return operation;
    }

    /**
     * Puts value under key unless it is null.
     */
    static void putParam(Map<String, String> paramMap, String key, String value) {
        // An empty string is still put; only null is skipped.
        if (value != null) {
            paramMap.put(key, value);
        }
    }
}
