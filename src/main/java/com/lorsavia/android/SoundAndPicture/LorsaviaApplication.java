/*
 * Keeps process-wide state in one Application object. onCreate publishes it through a static
 * reference and reloads the subscriber id and the collection; savePrefs writes both back together,
 * with the collection as JSON through the shared mapper. The push token is never cached: each call
 * reads or writes preferences. The current tab, the tab activity and the restore request live only
 * in memory and start over with each process. getAppContext returns null until onCreate has run,
 * so the static helpers elsewhere that use it need the application created first.
 */
package com.lorsavia.android.SoundAndPicture;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.os.Build;
import android.os.Bundle;

import com.lorsavia.android.SoundAndPicture.activities.LorsaviaTabActivity;
import com.lorsavia.android.SoundAndPicture.service.handlers.JSONServiceHandler;
import com.lorsavia.android.SoundAndPicture.util.LogWrapper;
import com.lorsavia.webreader.view.data.response.CollectionMetadata;

/**
 * Holds the app-wide state: the collection and subscriber id (kept in preferences), the push
 * token, the current tab and the running tab activity.
 */
public class LorsaviaApplication extends Application {
    private static final String TAG = "LorsaviaApplication";
    private static final String PREFS = "lorsavia";
    private static final String COLLECTION_KEY = "collection";
    private static final String SUBSCRIBER_KEY = "subscriberId";
    private static final String PUSH_TOKEN_KEY = "pushToken";
    private static final String CHANNEL_ID = "issues";
    private static final String AMAZON_INSTALLER = "com.amazon.venezia";

    /**
     * Set in onCreate and read by the static methods. Before then, isAmazonApp's installer check
     * throws into its catch and yields false unless the manufacturer matches.
     */
    private static LorsaviaApplication instance;

    private CollectionMetadata collection;
    private String subscriberId;
    /**
     * Starts at 1, the value of LorsaviaTabActivity.LIBRARY_TAB, so the library tab is checked
     * until a tab button is clicked.
     */
    private int currentTabId = 1;
    private LorsaviaTabActivity tabActivity;
    /**
     * Read by LorsaviaTabActivity once a collection arrives with a subscriber id; it clears the
     * flag and starts a Google restore.
     */
    private boolean googleRestoreRequested = false;

    @Override
    public void onCreate() {
        super.onCreate();
        // Assigned before preferences are read, so getAppContext already works for code reached
        // during startup.
        instance = this;
        SharedPreferences prefs = getPrefs();
        subscriberId = prefs.getString(SUBSCRIBER_KEY, null);
        String json = prefs.getString(COLLECTION_KEY, null);
        if (json != null) {
            // A stored collection that no longer parses is only logged and leaves the field null,
            // so startup goes on as if none had been saved.
            try {
                collection = JSONServiceHandler.mapper.readValue(json, CollectionMetadata.class);
            } catch (Exception e) {
                LogWrapper.w(TAG, "stored collection unreadable: " + e.getMessage());
            }
        }
    }

    public static Context getAppContext() {
        return instance;
    }

    /**
     * True on an Amazon device or an install from Amazon's app store.
     */
    public static boolean isAmazonApp() {
        // The manufacturer test needs no package manager, so it runs first.
        if ("Amazon".equalsIgnoreCase(Build.MANUFACTURER)) {
            return true;
        }
        try {
            // The installer name is null for an install with no recorded installer; equals on the
            // constant then gives false. The catch turns any package manager failure into false.
            return AMAZON_INSTALLER.equals(instance.getPackageManager().getInstallerPackageName(instance.getPackageName()));
        } catch (Exception e) {
            return false;
        }
    }

    private SharedPreferences getPrefs() {
        return getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    /**
     * Stores the collection and the subscriber id together.
     */
    public void savePrefs() {
        SharedPreferences.Editor editor = getPrefs().edit();
        // Written even when null; in SharedPreferences, putString with null removes the key.
        editor.putString(SUBSCRIBER_KEY, subscriberId);
        try {
            // If serialisation throws, the subscriber id is still committed and the previously
            // stored collection is left unchanged.
            editor.putString(COLLECTION_KEY, collection == null ? null : JSONServiceHandler.mapper.writeValueAsString(collection));
        } catch (Exception e) {
            LogWrapper.w(TAG, "collection not saved: " + e.getMessage());
        }
        // commit writes synchronously, so the values are stored when savePrefs returns.
        editor.commit();
    }

    public CollectionMetadata getCollection() {
        return collection;
    }

    public void setCollection(CollectionMetadata collection) {
        this.collection = collection;
    }

    public String getSubscriberId() {
        return subscriberId;
    }

    public void setSubscriberId(String subscriberId) {
        this.subscriberId = subscriberId;
    }

    public String getPushToken() {
        // Read from preferences on every call, so a token stored through setPushToken is seen at
        // once.
        return getPrefs().getString(PUSH_TOKEN_KEY, null);
    }

    public void setPushToken(String pushToken) {
        getPrefs().edit().putString(PUSH_TOKEN_KEY, pushToken).commit();
    }

    public int getCurrentTabId() {
        return currentTabId;
    }

    public void setCurrentTabId(int currentTabId) {
        this.currentTabId = currentTabId;
    }

    public LorsaviaTabActivity getTabActivity() {
        return tabActivity;
    }

    public void setTabActivity(LorsaviaTabActivity tabActivity) {
        this.tabActivity = tabActivity;
    }

    public boolean isGoogleRestoreRequested() {
        return googleRestoreRequested;
    }

    public void setGoogleRestoreRequested(boolean googleRestoreRequested) {
        this.googleRestoreRequested = googleRestoreRequested;
    }

    public boolean isDebuggable() {
        // FLAG_DEBUGGABLE mirrors the installed build's debuggable setting.
        return (getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0;
    }

    /**
     * Posts a notification with the message's "default" text, or the default new-issue text, that
     * opens the tab screen.
     */
    public void sendNotification(Bundle extras) {
        // extras may be null; a null bundle or a missing "default" entry both fall back to the
        // string resource.
        String text = extras == null ? null : extras.getString("default");
        if (text == null) {
            text = getString(R.string.new_issue_default_message);
        }
        NotificationManager manager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        // Creating a channel whose id already exists does not add a second one, so this runs on
        // every notification.
        manager.createNotificationChannel(new NotificationChannel(CHANNEL_ID,
                getString(R.string.notification_channel), NotificationManager.IMPORTANCE_DEFAULT));
        Intent intent = new Intent(this, LorsaviaTabActivity.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        // Request code 0 with FLAG_UPDATE_CURRENT reuses one pending intent for the tab screen.
        // FLAG_IMMUTABLE keeps the receiver from altering the intent.
        PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, intent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        Notification notification = new Notification.Builder(this, CHANNEL_ID)
                .setSmallIcon(R.drawable.ic_notification)
                .setContentTitle(getString(R.string.app_name))
                .setContentText(text)
                .setContentIntent(pendingIntent)
                .setAutoCancel(true)
                .build();
        // Fixed id 1, so each new notification replaces the previous one instead of stacking.
        manager.notify(1, notification);
    }
}
