// Stand-in for Amazon Device Messaging's handler base: a service that dispatches each intent it
// is started with to onRegistered, onUnregistered, onRegistrationError or onMessage.
package com.amazon.device.messaging;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public abstract class ADMMessageHandlerBase extends Service {
    public static final String ACTION_RECEIVE = "com.amazon.device.messaging.intent.RECEIVE";
    public static final String EXTRA_UNREGISTERED = "unregistered";
    public static final String EXTRA_ERROR = "error";

    /**
     * The name is ignored and the callbacks run on the main thread inside onStartCommand, unlike
     * Amazon's class, an IntentService that runs them on a worker thread.
     */
    public ADMMessageHandlerBase(String className) {
    }

    protected abstract void onRegistered(String registrationId);

    protected abstract void onUnregistered(String registrationId);

    protected abstract void onRegistrationError(String errorId);

    protected abstract void onMessage(Intent intent);

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            if (ADM.ACTION_REGISTRATION.equals(intent.getAction())) {
                if (intent.hasExtra(EXTRA_ERROR)) {
                    onRegistrationError(intent.getStringExtra(EXTRA_ERROR));
                } else if (intent.hasExtra(EXTRA_UNREGISTERED)) {
                    onUnregistered(intent.getStringExtra(EXTRA_UNREGISTERED));
                } else {
                    onRegistered(intent.getStringExtra(ADM.EXTRA_REGISTRATION_ID));
                }
            } else if (ACTION_RECEIVE.equals(intent.getAction())) {
                onMessage(intent);
            }
        }
        stopSelf(startId);
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
