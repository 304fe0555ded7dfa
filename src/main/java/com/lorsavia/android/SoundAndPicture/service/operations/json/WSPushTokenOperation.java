/*
 * Builds the push-token registration request. The factory starts from the verification arguments
 * and adds the subscriber id when one is given, then the token and the platform name. It stores
 * the encoded URL on the operation, whose answer is decoded as WSBase without reading or writing
 * the cache.
 */
package com.lorsavia.android.SoundAndPicture.service.operations.json;

import android.content.Context;

import com.lorsavia.android.SoundAndPicture.LorsaviaApplication;
import com.lorsavia.android.SoundAndPicture.auth.AuthenticationHelper;
import com.lorsavia.android.SoundAndPicture.service.ServiceDelegate;
import com.lorsavia.android.SoundAndPicture.service.LorsaviaService;
import com.lorsavia.android.SoundAndPicture.service.handlers.JSONServiceHandler;
import com.lorsavia.android.SoundAndPicture.service.operations.JSONServiceOperation;
import com.lorsavia.webreader.view.data.response.WSBase;

import java.util.Map;

/**
 * Registers this device's push token (Firebase, or ADM on an Amazon install) with WSPushToken.json.
 */
public class WSPushTokenOperation extends JSONServiceOperation {
    private static final String logTag = "WSPushTokenOperation";

    private static final String endpointName = "WSPushToken.json";

    private static final Class<WSBase> metadataClass = WSBase.class;

    public WSPushTokenOperation(Context context, LorsaviaService service, ServiceDelegate delegate) {
        // 12 is the operationId given to the base.
        super(service, 12);
        this.handler = new JSONServiceHandler(delegate, metadataClass);
        setReadFromCache(false);
        setCacheData(false);
    }

    /**
     * A null subscriberId sends the one the application knows, if any.
     */
    public static WSPushTokenOperation createPushTokenOperation(Context context, LorsaviaService service, ServiceDelegate delegate, String subscriberId, String token) {
        WSPushTokenOperation operation = new WSPushTokenOperation(context, service, delegate);
        Map<String, String> paramMap = AuthenticationHelper.getVerificationArgs(operation.getParamMap());
        if (subscriberId != null) {
            paramMap.put("subscriberId", subscriberId);
        }
        // Unlike subscriberId, token and platform are put without a null check.
        paramMap.put("token", token);
        // "adm" on an Amazon install, otherwise "fcm".
        paramMap.put("platform", LorsaviaApplication.isAmazonApp() ? "adm" : "fcm");
        operation.url = operation.createServiceUrl(context, endpointName, null, paramMap);
        return operation;
    }

}
