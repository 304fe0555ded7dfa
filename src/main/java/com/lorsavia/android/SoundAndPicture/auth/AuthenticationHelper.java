/*
 * Static helpers that read the application through LorsaviaApplication.getAppContext, so they need
 * the application created first. getDeviceId supplies the id that getVerificationArgs adds to
 * request arguments along with the subscriber id. hasCurrentInAppSubscription asks the cached
 * collection rather than the device.
 */
package com.lorsavia.android.SoundAndPicture.auth;

import android.content.Context;
import android.content.SharedPreferences;
import android.provider.Settings;

import com.lorsavia.android.SoundAndPicture.LorsaviaApplication;
import com.lorsavia.webreader.view.data.response.CollectionMetadata;

import java.util.Map;
import java.util.UUID;

/**
 * Identifies this device and subscriber to the web service. Subscription state is only read from
 * what the server said in the collection.
 */
public class AuthenticationHelper {

    private static final String PREFS = "authentication";
    private static final String DEVICE_ID_KEY = "deviceId";

    /**
     * The device's ANDROID_ID, or an id made once for this install when the device has none.
     */
    public static synchronized String getDeviceId() {
        // The method is synchronized, so two first calls on a device without ANDROID_ID cannot
        // each store a different UUID.
        Context context = LorsaviaApplication.getAppContext();
        String id = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        // null and empty both fall back; the stored fallback keeps the id the same across calls
        // and restarts.
        if (id == null || id.length() == 0) {
            SharedPreferences prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
            id = prefs.getString(DEVICE_ID_KEY, null);
            if (id == null) {
                id = UUID.randomUUID().toString();
                prefs.edit().putString(DEVICE_ID_KEY, id).commit();
            }
        }
        return id;
    }

    /**
     * Adds the device id and, once known, the subscriber id to the map and returns it.
     */
    public static Map<String, String> getVerificationArgs(Map<String, String> map) {
        // The map is changed in place and returned; an existing "phoneId" entry is overwritten.
        map.put("phoneId", getDeviceId());
        String subscriberId = ((LorsaviaApplication) LorsaviaApplication.getAppContext()).getSubscriberId();
        // With no subscriber id, any "subscriberId" entry already in the map is left as it was.
        if (subscriberId != null) {
            map.put("subscriberId", subscriberId);
        }
        return map;
    }

    /**
     * True only when the server's collection says this subscriber has a current in-app
     * subscription.
     */
    public static boolean hasCurrentInAppSubscription() {
        CollectionMetadata collection = ((LorsaviaApplication) LorsaviaApplication.getAppContext()).getCollection();
        // Without a cached collection the answer is false.
        return collection != null && collection.isCurrentInAppSubscription();
    }
}
