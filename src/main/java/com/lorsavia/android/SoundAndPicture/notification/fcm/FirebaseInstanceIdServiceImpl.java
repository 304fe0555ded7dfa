/*
 * Takes FCM token refreshes and sends the new token to the backend as a push-token operation
 * placed at the front of the LorsaviaService queue. The instance method needs both a subscriber id
 * and the tab activity from the application; it uses that activity as delegate and the service
 * itself as requester. The static overload works from any LorsaviaActivity, uses a delegate that
 * only logs, takes the application as requester and skips a null token. In both, any exception
 * while building or queueing the operation is printed and dropped.
 */
package com.lorsavia.android.SoundAndPicture.notification.fcm;

import android.util.Log;

import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.iid.FirebaseInstanceIdService;
import com.lorsavia.android.SoundAndPicture.LorsaviaApplication;
import com.lorsavia.android.SoundAndPicture.activities.LorsaviaActivity;
import com.lorsavia.android.SoundAndPicture.activities.LorsaviaTabActivity;
import com.lorsavia.android.SoundAndPicture.service.ServiceConnectionHelper;
import com.lorsavia.android.SoundAndPicture.service.ServiceDelegate;
import com.lorsavia.android.SoundAndPicture.service.LorsaviaService;
import com.lorsavia.android.SoundAndPicture.service.operations.json.WSPushTokenOperation;
import com.lorsavia.webreader.view.data.response.WSBase;

/**
 * Receives FCM token refreshes and forwards them to the backend through the LorsaviaService
 * queue.
 */
public class FirebaseInstanceIdServiceImpl extends FirebaseInstanceIdService {
	
	private static final String logTag = "FirebaseIIDService";
	ServiceConnectionHelper serviceConnectionHelper;
	
    public FirebaseInstanceIdServiceImpl() {
		// must be default constructor
	}

	/**
	 * Called if InstanceID token is updated.
	 */
    @Override
    public void onTokenRefresh() {
        // Get updated InstanceID token.
        String refreshedToken = FirebaseInstanceId.getInstance().getToken();
        Log.d(logTag, "Refreshed token: " + refreshedToken);

        sendRegistrationToServer(refreshedToken);
    }

	/**
     * Sends the token to the server when a subscriber and tab activity are available.
     *
     * @param token The new token.
     */
    public void sendRegistrationToServer(String token)
	{
		Log.d(logTag, "Found regid = " + token);
		// The application object is cast directly, so this relies on the app's Application class
		// being LorsaviaApplication.
		LorsaviaApplication app = (LorsaviaApplication)this.getApplicationContext();
		String subscriberId = app.getSubscriberId();
		LorsaviaTabActivity activity = app.getTabActivity();
	 
        // If either is missing, the token is not sent and nothing is logged, unlike the static
        // overload.
        if( subscriberId != null && activity != null)
        {
        	try {
		        LorsaviaService service = activity.getLorsaviaService();    
				// The activity acts as delegate.
				WSPushTokenOperation operation = WSPushTokenOperation.
	            		createPushTokenOperation(
	            				app.getApplicationContext(), 
	            				service, activity, subscriberId, token);
	            // This service object is the requester; cancelRequests matches on its toString
	            // value.
	            service.addOperationToFrontOfQueue(operation, this);
        	} catch (Exception e) {
        		e.printStackTrace();
        	}
        }
	}

	public static void sendRegistrationToServer(String token,
			final LorsaviaActivity activity) {

		LorsaviaApplication app = activity.getLorsaviaApp();

		String subscriberId = app.getSubscriberId();
		Log.i(logTag, "regid " + subscriberId + " " + token);

        if( token != null && subscriberId != null)
        {
        	try {
		        LorsaviaService service = activity.getLorsaviaService();    
				// The anonymous delegate only logs each callback, so success or failure of the
				// upload changes nothing here.
				WSPushTokenOperation operation = WSPushTokenOperation.
	            		createPushTokenOperation(
	            				app.getApplicationContext(), 
	            				service, 
	            				new ServiceDelegate() {
									
									@Override
									public void serviceDisconnected() {
										Log.i(logTag, "disconnected");
										
									}
									
									@Override
									public void serviceConnected() {
										Log.i(logTag, "connected");
										
									}
									
									@Override
									public void didFinishServiceOperation(WSBase result,
											int serviceId) {
										Log.i(logTag, "finished");
										
									}
									
									@Override
									public void didFailServiceOperation(WSBase result,
											int serviceId) {
										Log.i(logTag, "failed");
										
									}
								}, subscriberId, token);
	            // With the application as requester, only cancelRequests called with the
	            // application object matches this operation.
	            service.addOperationToFrontOfQueue(operation, app);
        	} catch (Exception e) {
        		e.printStackTrace();
        	}
        } else {
			Log.w(logTag, "cannot send registration to server");
        }
	}

}
