/*
 * Requests the in-app product list for the store this build targets, and a plain
 * JSONServiceHandler parses it into InAppProductsMetadata. The factory adds verification arguments
 * from AuthenticationHelper, then adds the store, and builds url from the resulting map.
 */
package com.lorsavia.android.SoundAndPicture.service.operations.json;

import android.content.Context;

import com.lorsavia.android.SoundAndPicture.LorsaviaApplication;
import com.lorsavia.android.SoundAndPicture.auth.AuthenticationHelper;
import com.lorsavia.android.SoundAndPicture.service.ServiceDelegate;
import com.lorsavia.android.SoundAndPicture.service.LorsaviaService;
import com.lorsavia.android.SoundAndPicture.service.handlers.JSONServiceHandler;
import com.lorsavia.android.SoundAndPicture.service.operations.JSONServiceOperation;
import com.lorsavia.webreader.view.data.response.InAppProductsMetadata;

import java.util.Map;

/**
 * Requests the list of in-app products for the current store.
 *
 */
public class WSInAppProductListOperation extends JSONServiceOperation {
    private static final String logTag = "WSInAppProductListOperation";

    private static final String endpointName = "WSInAppProductList.json";
    
    private static final Class metadataClass = InAppProductsMetadata.class;
    
    public WSInAppProductListOperation(Context context, LorsaviaService service, ServiceDelegate delegate) {
        super(service, 11);
        this.handler = new JSONServiceHandler(delegate, metadataClass);
        // The product list is not read from cache.
        setReadFromCache(false);
        // signed request, sent over a secure connection
        setSecure(true);
    }
    
    public static WSInAppProductListOperation createProductListOperation(Context context, LorsaviaService service, ServiceDelegate delegate) {
        WSInAppProductListOperation operation = new WSInAppProductListOperation(context, service, delegate);
        // getVerificationArgs receives the operation's parameter map. The map it returns is the
        // one that gets the store value and builds the URL.
        Map<String, String> paramMap = AuthenticationHelper.getVerificationArgs(operation.getParamMap());
        // The store value is picked by LorsaviaApplication.isAmazonApp(). Every request carries
        // exactly one store parameter.
        if (LorsaviaApplication.isAmazonApp()) {
            // For example, isAmazonApp() true gives store=amazon, and any other build sends
            // store=google.
            paramMap.put("store", "amazon");
        } else {
            paramMap.put("store", "google");
        }
        operation.url = operation.createServiceUrl(context, endpointName, null, paramMap);
        return operation;
    }

}
