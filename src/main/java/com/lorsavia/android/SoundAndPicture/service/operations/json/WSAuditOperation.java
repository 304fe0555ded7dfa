/*
 * Reports a document access to the audit endpoint and, when the reply succeeds, tells AuditsHelper
 * to update or delete the local audit row that recorded it. The factory puts the access time and
 * the device id into the parameter map and builds url from the document URL. The row id and the
 * helper travel into the AuditHandler, which reads the status from the reply message. A row id
 * below zero never settles a row.
 */
package com.lorsavia.android.SoundAndPicture.service.operations.json;

import android.content.Context;
import android.os.Bundle;
import android.os.Message;

import com.lorsavia.android.SoundAndPicture.auth.AuthenticationHelper;
import com.lorsavia.android.SoundAndPicture.service.ServiceDelegate;
import com.lorsavia.android.SoundAndPicture.service.LorsaviaService;
import com.lorsavia.android.SoundAndPicture.service.handlers.JSONServiceHandler;
import com.lorsavia.android.SoundAndPicture.service.operations.JSONServiceOperation;
import com.lorsavia.android.SoundAndPicture.util.AuditsHelper;
import com.lorsavia.android.SoundAndPicture.util.LogWrapper;
import com.lorsavia.webreader.view.data.response.WSBase;

import java.util.Map;

public class WSAuditOperation extends JSONServiceOperation {
    private static final String logTag = "WSAuditOperation";
    
    private static final String endpointName = "WSAudit.json";
    
    private static final Class<WSBase> metadataClass = WSBase.class;

    public WSAuditOperation(Context context, LorsaviaService service, ServiceDelegate delegate, AuditsHelper auditHelper, long rowId) {
        super(service, 10);
        // The handler keeps the helper and the row id, so each audit row needs its own operation.
        this.handler = new AuditHandler(delegate, metadataClass, auditHelper, rowId);
        LogWrapper.d(logTag, "Creating handler");
        setReadFromCache(false);
    }
    
    public static WSAuditOperation createAuditOperation(Context context, LorsaviaService service, String docUrl, String accessedTime, ServiceDelegate delegate, AuditsHelper auditHelper, long rowId) {
        LogWrapper.d(logTag, "createAuditOperation: row_id: " + rowId + " doc_url: " + docUrl);
        
        WSAuditOperation operation = new WSAuditOperation(context, service, delegate, auditHelper, rowId);
        Map<String, String> paramMap = operation.getParamMap();
        paramMap.put("accessedTime", accessedTime);
        // The device id is taken from AuthenticationHelper when the operation is built, and it is
        // sent as phoneId next to accessedTime.
        paramMap.put("phoneId", AuthenticationHelper.getDeviceId());
        operation.url = operation.createServiceUrl(context, endpointName, docUrl, paramMap);
        return operation;
    }

    static class AuditHandler extends JSONServiceHandler {
        
        private AuditsHelper auditsHelper;
        private long rowId;
        
        public AuditHandler(ServiceDelegate delegate, Class clazz, AuditsHelper auditHelper, long rowId) {
            super(delegate, clazz);
            LogWrapper.d(logTag, "AuditServiceHandler delegate=" + delegate + " row_id=" + rowId);
            this.rowId = rowId;
            this.auditsHelper = auditHelper;
        }
        
        @Override
        public void handleMessage(Message msg) {
            // The base handler runs first, before the row is updated or deleted.
            super.handleMessage(msg);
            
            LogWrapper.d(logTag, "AuditServiceHandler.handleMessage " + msg + " row_id=" + rowId);
            
            // Starts at ERROR, so a message with no data counts as failed and the row stays in place.
            int status = ERROR;
            String payload = null;
            Bundle data = msg.getData();
            if (data != null) {
                // The status comes from the Bundle under STATUS_MESSAGE_KEY. For example, SUCCESS
                // with rowId 7 calls updateOrDeleteAudit(7), while SUCCESS with rowId -1 leaves
                // storage untouched.
                status = data.getInt(STATUS_MESSAGE_KEY);
                payload = data.getString(PAYLOAD_MESSAGE_KEY);
                if (payload != null) {
                    payload = payload.trim();
                }
            }
            
            // Only a SUCCESS status together with a real row id settles the row.
            if (status == SUCCESS && rowId > -1) {
                // Successful services result
                auditsHelper.updateOrDeleteAudit(rowId);
            }
            
            // The helper reference is dropped once the message has been handled.
            auditsHelper = null;
        }
        
    }

}
