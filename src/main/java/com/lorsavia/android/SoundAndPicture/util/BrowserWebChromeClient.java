/*
 * Routes a WebView's JavaScript console output to LogWrapper under a chosen tag. It also approves
 * storage quota requests from the page at twice the requested size.
 */
package com.lorsavia.android.SoundAndPicture.util;

import android.webkit.ConsoleMessage;
import android.webkit.WebChromeClient;
import android.webkit.WebStorage;

import com.lorsavia.android.SoundAndPicture.LorsaviaApplication;

public class BrowserWebChromeClient extends WebChromeClient {
    /**
     * Log tag used for every console message; the no-argument constructor uses the class name.
     */
    private final String tag;

    public BrowserWebChromeClient( String _tag ) {
        super();
        tag = _tag;
    }

    public BrowserWebChromeClient() {
        super();
        tag = "BrowserWebChromeClient";
    }

    @Override public boolean onConsoleMessage(ConsoleMessage consoleMessage) {
        LogWrapper.d( tag, consoleMessage.message() + " -- From line "
                    + consoleMessage.lineNumber() + " of "
                    + consoleMessage.sourceId() );
        // Returning true marks the message as handled.
        return true;
    }

    @Override public void onConsoleMessage(String message, int lineNumber, String sourceId) {
        // The older overload logs only in a debuggable build. The cast requires the application
        // context to be a LorsaviaApplication.
        if( ((LorsaviaApplication)LorsaviaApplication.getAppContext()).isDebuggable() ) {
            LogWrapper.d( tag, message + " -- From line "
                        + lineNumber + " of "
                        + sourceId );
        }
    }

    /**
     * The current quota is ignored. For example, requiredStorage 4 MB gives a quota of 8 MB.
     */
    @Override public void onReachedMaxAppCacheSize( long requiredStorage, long quota, WebStorage.QuotaUpdater quotaUpdater ) {
        // allow twice the required storage
        quotaUpdater.updateQuota( 2 * requiredStorage );
    }

    /**
     * currentQuota and totalUsedQuota are ignored. For example, estimatedSize 3 MB gives a quota
     * of 6 MB.
     */
    @Override public void onExceededDatabaseQuota( String url, String databaseIdentifier, long currentQuota, long estimatedSize, long totalUsedQuota, WebStorage.QuotaUpdater quotaUpdater ) {
        // allow twice the estimated size
        quotaUpdater.updateQuota(estimatedSize * 2);
    }

}
