package com.lorsavia.android.SoundAndPicture.util;

import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.lorsavia.android.SoundAndPicture.activities.LorsaviaActivity;

/**
 * Loads pages in the web view itself and tells the activity when a page has finished.
 */
public class BrowserWebViewClient extends WebViewClient {
    private final LorsaviaActivity activity;

    public BrowserWebViewClient(LorsaviaActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onPageFinished(WebView view, String url) {
        super.onPageFinished(view, url);
        activity.pageFinishedCallback(view, url);
    }
}
