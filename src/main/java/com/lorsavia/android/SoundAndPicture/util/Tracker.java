package com.lorsavia.android.SoundAndPicture.util;

/**
 * Records screen views. Views are logged under this class's tag.
 */
public class Tracker {
    private static final String TAG = "Tracker";

    public static void trackFeedNavigatorScreen() {
        trackScreen("FeedNavigator");
    }

    public static void trackInAppPurchaseScreen() {
        trackScreen("InAppPurchase");
    }

    private static void trackScreen(String screen) {
        LogWrapper.i(TAG, "screen view: " + screen);
    }
}
