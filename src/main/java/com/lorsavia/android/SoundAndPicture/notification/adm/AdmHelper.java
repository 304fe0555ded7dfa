/*
 * Keeps the ADM client and registration id for the whole app. setup, called with an activity,
 * reads any id ADM already holds and starts registration when there is none; ADMIntentService
 * later sets the id and calls sendRegistrationIdToBackend. Once an activity is known, that call
 * records the id as the push token. When a subscriber id also exists, it queues a push-token
 * operation at the front of the LorsaviaService queue.
 */
package com.lorsavia.android.SoundAndPicture.notification.adm;

import android.content.Context;
import android.util.Log;

import com.amazon.device.messaging.ADM;
import com.lorsavia.android.SoundAndPicture.LorsaviaApplication;
import com.lorsavia.android.SoundAndPicture.activities.LorsaviaActivity;
import com.lorsavia.android.SoundAndPicture.service.LorsaviaService;
import com.lorsavia.android.SoundAndPicture.service.operations.json.WSPushTokenOperation;

/**
 * Lazily created singleton that holds ADM registration state. Before setup has run with an
 * activity, sendRegistrationIdToBackend only keeps the id as the app's push token.
 */
public class AdmHelper {
	
	String registrationId;
	LorsaviaActivity activity;
    Context context;
    private ADM admClient;

    
	private static final String logTag = "AdmHelper";
	
	private static AdmHelper instance;
	
	private AdmHelper(Context applicationContext) {
		context = applicationContext;
	}
	
	private AdmHelper() {
		
	}
	
	/**
	 * The first call creates the instance; every later call returns it with whatever state setup
	 * and setRegistrationId left.
	 */
	public static AdmHelper getInstance() {
		if (instance == null) {
			instance = new AdmHelper();
		}
		return instance;
	}
	
	/**
	 * Each call replaces the context and ADM client and resets registrationId to what ADM
	 * currently reports.
	 */
	public void setup (LorsaviaActivity contextActivity) {
		context = contextActivity.getLorsaviaApp().getApplicationContext();
		admClient = new ADM(context);

		registrationId = admClient.getRegistrationId();
		activity = contextActivity;
		// startRegister does not return the id; it arrives later through
		// ADMIntentService.onRegistered.
		if (registrationId == null || registrationId.isEmpty()) {
			Log.d(logTag, "No regid found - adm will startRegister.");
			admClient.startRegister();
		}		
	}

	/**
	 * Checks whether the ADM library class is present on this device.
	 */
	public boolean checkAdmAvailable()
	{
	  boolean bAvail = false;

	  try
	  {
	    // A missing ADM library makes this throw ClassNotFoundException, so the result is false on
	    // such devices.
	    Class.forName("com.amazon.device.messaging.ADM");
	    bAvail = true;
	  }
	  catch (ClassNotFoundException e) 
	  {
	    bAvail = false;
	  }
	  
	  return bAvail; 
	}
	
	public void sendRegistrationIdToBackend()
	{
		Log.d(logTag, "Found regid = " + registrationId);
		if (activity == null) {
			// The tab screen sends the kept token once the collection brings a subscriber id.
			((LorsaviaApplication) LorsaviaApplication.getAppContext()).setPushToken(registrationId);
			return;
		}
		// lastRegId holds the subscriber id, not an earlier registration id; with no subscriber
		// yet, only the push token is updated.
		String lastRegId = activity.getLorsaviaApp().getSubscriberId();
		activity.getLorsaviaApp().setPushToken(registrationId);
		
		LorsaviaService service = activity.getLorsaviaService();
	 
        if( lastRegId != null ) 
        {
            WSPushTokenOperation operation = WSPushTokenOperation.createPushTokenOperation(activity.getBaseContext(), service, activity, lastRegId, registrationId);
            // The helper is the requester, so cancelRequests called with this instance would also
            // cancel the operation.
            service.addOperationToFrontOfQueue(operation, this);
        }
	}

	public String getRegistrationId() {
		return registrationId;
	}

	public void setRegistrationId(String registrationId) {
		this.registrationId = registrationId;
	}
	
}
