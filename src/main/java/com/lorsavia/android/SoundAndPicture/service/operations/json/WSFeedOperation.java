/*
 * Fetches a list of feeds from the feed endpoint and returns them in a FeedMetadata. The
 * constructor installs FeedHandler and clears both cache flags. The factories then set url, either
 * with no parameters or with a batchSize parameter. FeedHandler reads the reply as a map whose
 * linked-list key holds FeedData entries, and it parses their dates with a fixed pattern.
 */
package com.lorsavia.android.SoundAndPicture.service.operations.json;

import android.content.Context;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.type.CollectionType;
import com.fasterxml.jackson.databind.type.MapType;
import com.fasterxml.jackson.databind.type.TypeFactory;
import com.lorsavia.android.SoundAndPicture.service.ServiceDelegate;
import com.lorsavia.android.SoundAndPicture.service.LorsaviaService;
import com.lorsavia.android.SoundAndPicture.service.handlers.JSONServiceHandler;
import com.lorsavia.android.SoundAndPicture.service.operations.JSONServiceOperation;
import com.lorsavia.cms.data.FeedData;
import com.lorsavia.webreader.view.data.response.FeedMetadata;
import com.lorsavia.webreader.view.data.response.WSBase;

import java.text.SimpleDateFormat;
import java.util.LinkedList;
import java.util.Map;

public class WSFeedOperation extends JSONServiceOperation {
    private static final String logTag = "FeedOperation";

    private static final String endpointName = "WSFeed.json";
    
    public WSFeedOperation(Context context, LorsaviaService service, ServiceDelegate delegate) {
        super(service, 3);
        this.handler = new FeedHandler(delegate);
        // Both the cache-data flag and the read-from-cache flag are turned off here; the other
        // operations shown change only read-from-cache.
        setCacheData(false);
        setReadFromCache(false);
    }
    
    public static WSFeedOperation createFeedOperation(Context context, LorsaviaService service, ServiceDelegate delegate) {
        WSFeedOperation operation = new WSFeedOperation(context, service, delegate);
        operation.url = operation.createServiceUrl(context, endpointName, null, null);
        return operation;
    }
    
    public static WSFeedOperation createFeedOperationWithBatchSize(Context context, LorsaviaService service, ServiceDelegate delegate, int batchSize) {
        WSFeedOperation operation = new WSFeedOperation(context, service, delegate);
        Map<String, String> paramMap = operation.getParamMap();
        // The size is sent as its decimal text, so 20 becomes batchSize=20; no range check is made
        // here.
        paramMap.put("batchSize", ""+batchSize);
        operation.url = operation.createServiceUrl(context, endpointName, null, paramMap);
        return operation;
    }
    
    static class FeedHandler extends JSONServiceHandler {
        
        /**
         * The pattern is a four-digit year, month, day, 24-hour time, and a fraction of a second
         * after the dot.
         */
        private static final String dateFormatPattern = "yyyy-MM-dd HH:mm:ss.S";
        
        public FeedHandler(ServiceDelegate delegate) {
            super(delegate, FeedMetadata.class);
        }
        
        @Override
        public WSBase populatePayload(String jsonData, ObjectMapper mapper) throws Exception {
            
            // The mapper's own type factory is preferred, so the built types match that mapper.
            TypeFactory typeFactory = TypeFactory.defaultInstance();
            if (mapper != null) {
                typeFactory = mapper.getTypeFactory();
            }
            // The result holds a list of feeds, so 
            // create a map for the response holding a MapType...
            CollectionType listType = typeFactory.constructCollectionType(LinkedList.class, FeedData.class);
            MapType mapType = typeFactory.constructMapType(Map.class, typeFactory.uncheckedSimpleType(String.class), listType);
            
            // date pattern used by the feed's date fields
            mapper.setDateFormat(new SimpleDateFormat(dateFormatPattern));
            
            // read value into linked list
            Map<String, LinkedList<FeedData>> resultMap = mapper.readValue(jsonData, mapType);
            // A reply without the linked-list key leaves feeds null, and setFeeds receives that
            // null.
            LinkedList<FeedData> feeds = resultMap.get("linked-list");

            FeedMetadata feedMetadata = new FeedMetadata();
            feedMetadata.setFeeds(feeds);
            return feedMetadata;
        }

    }

}
