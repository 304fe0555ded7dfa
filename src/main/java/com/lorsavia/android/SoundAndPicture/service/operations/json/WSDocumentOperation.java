/*
 * Requests a document's details from the document endpoint, and a plain JSONServiceHandler parses
 * the reply into DocumentDetails.
 */
package com.lorsavia.android.SoundAndPicture.service.operations.json;

import android.app.Activity;
import android.content.Context;

import com.lorsavia.android.SoundAndPicture.service.ServiceDelegate;
import com.lorsavia.android.SoundAndPicture.service.LorsaviaService;
import com.lorsavia.android.SoundAndPicture.service.handlers.JSONServiceHandler;
import com.lorsavia.android.SoundAndPicture.service.operations.JSONServiceOperation;
import com.lorsavia.webreader.view.data.DocumentDetails;

public class WSDocumentOperation extends JSONServiceOperation {
    private static final String logTag = "DocumentOperation";
    
    private static final String endpointName = "WSDocument.json";
    
    private static final Class metadataClass = DocumentDetails.class;

    public WSDocumentOperation(Context context, LorsaviaService service, ServiceDelegate delegate, String url) {
        super(service, 13);
        this.handler = new JSONServiceHandler(delegate, metadataClass);
        // Reading from cache is allowed, and every request built by this constructor is marked
        // secure.
        setReadFromCache(true);
        setSecure(true);
    }
    
    public static WSDocumentOperation createDocumentOperation(Context context, LorsaviaService service, ServiceDelegate delegate, String docUrl, Activity myActivity) {
        WSDocumentOperation operation = new WSDocumentOperation(context, service, delegate, docUrl);
        // The document URL goes in as the third argument, alongside the operation's own parameter
        // map, which this factory adds nothing to.
        operation.url = operation.createServiceUrl(context, endpointName, docUrl, operation.getParamMap());
        return operation;
    } 

}
