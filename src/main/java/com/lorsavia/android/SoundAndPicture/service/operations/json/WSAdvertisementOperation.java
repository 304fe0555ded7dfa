/*
 * Builds requests to the advertisement endpoint, whose JSON replies a plain JSONServiceHandler
 * parses into AdvertisementMetadata for the delegate. The constructor sets up the handler and
 * turns off reading from cache, but it does not set url. Each static factory then fills the
 * parameter map and sets url, so callers should build operations through a factory rather than the
 * bare constructor. The three factories differ only in the query they send: a sponsored type, no
 * parameters, or a returntype of all.
 */
package com.lorsavia.android.SoundAndPicture.service.operations.json;

import android.content.Context;

import com.lorsavia.android.SoundAndPicture.service.ServiceDelegate;
import com.lorsavia.android.SoundAndPicture.service.LorsaviaService;
import com.lorsavia.android.SoundAndPicture.service.handlers.JSONServiceHandler;
import com.lorsavia.android.SoundAndPicture.service.operations.JSONServiceOperation;
import com.lorsavia.webreader.view.data.response.AdvertisementMetadata;

import java.util.Map;

public class WSAdvertisementOperation extends JSONServiceOperation {
    private static final String logTag = "AdvertisementOperation";
    
    private static final String endpointName = "WSAdvertisement.json";
    
    private static final Class metadataClass = AdvertisementMetadata.class;

    public WSAdvertisementOperation(Context context, LorsaviaService service, ServiceDelegate delegate) {
        super(service, 1);
        this.handler = new JSONServiceHandler(delegate, metadataClass);
        setReadFromCache(false);
    }
    
    /**
     * This is the only variant that reads from cache and updates in the background. It turns both
     * flags on after the constructor cleared read-from-cache, and its request carries
     * type=sponsored.
     */
    public static WSAdvertisementOperation createSponsoredAdvertisementOperation(Context context, LorsaviaService service, ServiceDelegate delegate) {
        WSAdvertisementOperation operation = new WSAdvertisementOperation(context, service, delegate);
        Map<String, String> paramMap = operation.getParamMap();
        paramMap.put("type", "sponsored");
        operation.url = operation.createServiceUrl(context, endpointName, null, paramMap);
        operation.setUpdateInBackground(true);
        operation.setReadFromCache(true);
        return operation;
    }
    
    public static WSAdvertisementOperation createAdvertisementOperation(Context context, LorsaviaService service, ServiceDelegate delegate) {
        WSAdvertisementOperation operation = new WSAdvertisementOperation(context, service, delegate);
        // Null is passed instead of the parameter map, so nothing from getParamMap goes into this
        // URL.
        operation.url = operation.createServiceUrl(context, endpointName, null, null);
        return operation;
    }
    
    public static WSAdvertisementOperation createAllAdvertisementOperation(Context context, LorsaviaService service, ServiceDelegate delegate) {
        WSAdvertisementOperation operation = new WSAdvertisementOperation(context, service, delegate);
        Map<String, String> paramMap = operation.getParamMap();
        paramMap.put("returntype", "all");
        operation.url = operation.createServiceUrl(context, endpointName, null, paramMap);
        return operation;
    }

}
