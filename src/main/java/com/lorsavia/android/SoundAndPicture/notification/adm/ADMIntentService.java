/*
 * Receives Amazon Device Messaging callbacks for the app. A new registration id is stored in the
 * AdmHelper singleton, which then passes it on as the push token. An incoming message hands its
 * intent extras to the application's sendNotification. Unregistration and registration errors do
 * nothing.
 */
package com.lorsavia.android.SoundAndPicture.notification.adm;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import com.amazon.device.messaging.ADMMessageHandlerBase;
import com.amazon.device.messaging.ADMMessageReceiver;
import com.lorsavia.android.SoundAndPicture.R;
import com.lorsavia.android.SoundAndPicture.LorsaviaApplication;

public class ADMIntentService extends ADMMessageHandlerBase {
	private static final String TAG = "ADMIntentService";
	
	/**
	 * ADM delivers broadcasts to this receiver, which forwards them to the handler class named in
	 * its constructor.
	 */
	public static class ADMReceiver extends ADMMessageReceiver{	    
	    public ADMReceiver() {
	        super(ADMIntentService.class);
	    }
	}

    public ADMIntentService() {
        super(ADMIntentService.class.getName());
    }

	@SuppressWarnings("unused")
	public ADMIntentService(String className) {
		super(className);
	}
	
	@Override
	protected void onRegistered(String registrationId) {
		Log.d(TAG, "adm returning registrationId");
		AdmHelper admHelper = AdmHelper.getInstance();
		// The id is stored first because sendRegistrationIdToBackend reads it from the helper's
		// field.
		admHelper.setRegistrationId(registrationId);
		admHelper.sendRegistrationIdToBackend();
	}
	
	@Override
	protected void onUnregistered(String registrationId) {
	    // Nothing to do on unregistration.
	}
	
	@Override
	protected void onRegistrationError(String errorId) {
	    // Registration errors are ignored.
	}
	
	@Override
	protected void onMessage(Intent intent) {
		Bundle extras = intent.getExtras();
		// The text lookup only feeds the warning below; the whole extras bundle goes to
		// sendNotification either way.
		String messageText = extras.getString("default", getString(R.string.new_issue_default_message));
		if (messageText == null) {
			Log.w(TAG, "AdmIntentService:onMessage Unable to extract message data.");
		}
        LorsaviaApplication app = (LorsaviaApplication) LorsaviaApplication.getAppContext();
        app.sendNotification(extras);
	}

}
