/*
 * Builds an operation that sends the details of a failed purchase to the server; the caller starts
 * it. The factory starts from the operation's own parameter map and passes it through
 * AuthenticationHelper.getVerificationArgs. It then adds each non-null detail and the store name
 * to the map that call returns, and encodes that map into the operation's url with
 * createServiceUrl. The JSONServiceHandler set in the constructor decodes the answer as WSBase for
 * the delegate.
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

import java.util.Map;

/**
 * Reports a failed in-app purchase or inventory query to WSInAppPurchaseError.json. Null values
 * are left out.
 */
public class WSInAppPurchaseErrorOperation extends JSONServiceOperation {
    private static final String logTag = "WSInAppPurchaseErrorOperation";

    private static final String endpointName = "WSInAppPurchaseError.json";

    private static final Class<WSBase> metadataClass = WSBase.class;

    public WSInAppPurchaseErrorOperation(Context context, LorsaviaService service, ServiceDelegate delegate) {
        // 15 is the operationId given to the base; the sibling operations shown pass 14 and 12.
        super(service, 15);
        this.handler = new JSONServiceHandler(delegate, metadataClass);
        // With cache reading and writing both off, every report goes to the server and no answer
        // is kept for reuse.
        setReadFromCache(false);
        setCacheData(false);
    }

    public static WSInAppPurchaseErrorOperation createPurchaseErrorOperation(Context context,
            LorsaviaService service, ServiceDelegate delegate, String receipt, String signature,
            String sku, String token, String orderId, String account, String error) {
        WSInAppPurchaseErrorOperation operation = new WSInAppPurchaseErrorOperation(context, service, delegate);
        // Every parameter below is put into the map returned here.
        Map<String, String> paramMap = AuthenticationHelper.getVerificationArgs(operation.getParamMap());
        WSInAppPurchaseOperation.putParam(paramMap, "receipt", receipt);
        WSInAppPurchaseOperation.putParam(paramMap, "signature", signature);
        WSInAppPurchaseOperation.putParam(paramMap, "sku", sku);
        WSInAppPurchaseOperation.putParam(paramMap, "token", token);
        WSInAppPurchaseOperation.putParam(paramMap, "orderId", orderId);
        WSInAppPurchaseOperation.putParam(paramMap, "account", account);
        WSInAppPurchaseOperation.putParam(paramMap, "error", error);
        // store is always sent: "amazon" on an Amazon install, otherwise "google".
        WSInAppPurchaseOperation.putParam(paramMap, "store", LorsaviaApplication.isAmazonApp() ? "amazon" : "google");
        // The url must be set before the operation runs, since the request is built from it.
        operation.url = createServiceUrl(context, endpointName, null, paramMap);
        // Only the error text is logged, not the receipt, signature or token.
        LogWrapper.d(logTag, "purchase error: " + error);
        return operation;
    }
}
