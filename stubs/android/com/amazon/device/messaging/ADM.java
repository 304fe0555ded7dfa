// Stand-in for Amazon Device Messaging, which no registry here serves: startRegister() makes a
// registration id, keeps it, and delivers it to the app's ADM receiver.
package com.amazon.device.messaging;

import android.content.Context;
import android.content.Intent;

import java.util.UUID;

public class ADM {
    public static final String ACTION_REGISTRATION = "com.amazon.device.messaging.intent.REGISTRATION";
    public static final String EXTRA_REGISTRATION_ID = "registration_id";
    private final Context context;

    public ADM(Context context) {
        this.context = context;
    }

    /**
     * The id kept for this install, or null before the first registration.
     */
    public String getRegistrationId() {
        return context.getSharedPreferences("adm", Context.MODE_PRIVATE).getString(EXTRA_REGISTRATION_ID, null);
    }

    public void startRegister() {
        // The id is made locally and registration never fails, whereas real ADM obtains the id
        // from Amazon and can report errors through onRegistrationError.
        String registrationId = "adm-" + UUID.randomUUID();
        context.getSharedPreferences("adm", Context.MODE_PRIVATE).edit().putString(EXTRA_REGISTRATION_ID, registrationId).commit();
        context.sendBroadcast(new Intent(ACTION_REGISTRATION)
                .setPackage(context.getPackageName())
                .putExtra(EXTRA_REGISTRATION_ID, registrationId));
    }
}
