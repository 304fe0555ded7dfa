package com.lorsavia.android.SoundAndPicture.util;

import android.os.Build;

/**
 * Describes the device for error reports.
 */
public class ExceptionHandler {

    /**
     * Manufacturer, model and Android version in one short line.
     */
    public static String getDeviceInfo() {
        return Build.MANUFACTURER + " " + Build.MODEL + ", Android " + Build.VERSION.RELEASE
                + " (SDK " + Build.VERSION.SDK_INT + ")";
    }
}
