/*
 * Fetches the collection for this device's id and records it in the application's state. The
 * factory sends the device id as phoneId. CollectionHandler lets the base class parse the reply
 * into CollectionMetadata, then stores it, together with any subscriber id, in LorsaviaApplication
 * and saves preferences. getDataFromCache runs cached JSON through the same handler, so loading
 * from cache updates the application in the same way a network reply does.
 */
package com.lorsavia.android.SoundAndPicture.service.operations.json;

import android.content.Context;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.lorsavia.android.SoundAndPicture.LorsaviaApplication;
import com.lorsavia.android.SoundAndPicture.auth.AuthenticationHelper;
import com.lorsavia.android.SoundAndPicture.service.ServiceDelegate;
import com.lorsavia.android.SoundAndPicture.service.LorsaviaService;
import com.lorsavia.android.SoundAndPicture.service.handlers.JSONServiceHandler;
import com.lorsavia.android.SoundAndPicture.service.operations.JSONServiceOperation;
import com.lorsavia.webreader.view.data.response.CollectionMetadata;
import com.lorsavia.webreader.view.data.response.WSBase;

import java.util.Map;

public class WSCollectionOperation extends JSONServiceOperation {
    private static final String logTag = "CollectionOperation";

    private static final String endpointName = "WSCollection.json";
    
    private static final Class<CollectionMetadata> metadataClass = CollectionMetadata.class;

    public WSCollectionOperation(Context context, LorsaviaService service, ServiceDelegate delegate) {
        super(service, 2);
        this.handler = new CollectionHandler(delegate, metadataClass);
        setReadFromCache(false);
    }
    
    public static WSCollectionOperation createCollectionOperation(Context context, LorsaviaService service, ServiceDelegate delegate) {
        WSCollectionOperation operation = new WSCollectionOperation(context, service, delegate);
        Map<String, String> paramMap = operation.getParamMap();
        paramMap.put("phoneId", AuthenticationHelper.getDeviceId());
        operation.url = operation.createServiceUrl(context, endpointName, null, paramMap);
        return operation;
    }
    
    /**
     * This is an inner, non-static class, so each handler belongs to the operation instance that
     * created it.
     */
    class CollectionHandler extends JSONServiceHandler {
        
        public CollectionHandler(ServiceDelegate delegate, Class<CollectionMetadata> type) {
            super(delegate, type);
        }
        
        @Override
        public WSBase populatePayload(String jsonData, ObjectMapper mapper) throws Exception {
            WSBase payload = super.populatePayload(jsonData, mapper);
            if (payload != null && payload instanceof CollectionMetadata) {
                // found a collection
                LorsaviaApplication app = (LorsaviaApplication)LorsaviaApplication.getAppContext();
                app.setCollection((CollectionMetadata)payload);
                String subscriberId = ((CollectionMetadata)payload).getSubscriberId();
                // A null subscriber id leaves the application's current one in place. The
                // collection itself is replaced every time a CollectionMetadata arrives, before
                // the preferences are saved.
                if (subscriberId != null) {
                    app.setSubscriberId(subscriberId);
                }
                app.savePrefs();
            }
            return payload;
            
        }
    }
    
    /**
     * url must already be set by the factory, because the cache file name is derived from url and
     * the parameter string. Returns null when nothing is cached or when reading or parsing throws;
     * the exception is only printed.
     */
    public CollectionMetadata getDataFromCache() {
        try {
            if (cacheFile == null) {
                cacheFile = getCacheFileName(url, getParamString());
            }
            String jsonStr = super.getCachedData();
            if (jsonStr != null) {
                return (CollectionMetadata) ((JSONServiceHandler) handler).populatePayload(jsonStr, JSONServiceHandler.mapper);
            }
        } catch (Exception e) {
           e.printStackTrace(); 
        }
        return null;
    }

}
