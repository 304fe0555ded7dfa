/*
 * Screens share the binding through a ServiceConnectionHelper that is given the activity itself;
 * the service reference is whatever setLorsaviaService last stored, and it is null before that.
 * registerConnectivityReceiver keeps at most one receiver and re-reads network state on each
 * broadcast. onActivityResult forwards every result to the Google Play helper so a purchase flow
 * can finish. onDestroy releases the receiver and the binding before the platform teardown. The
 * ServiceDelegate callbacks are empty defaults for subclasses to override.
 */
package com.lorsavia.android.SoundAndPicture.activities;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.ProgressBar;

import com.lorsavia.android.SoundAndPicture.LorsaviaApplication;
import com.lorsavia.android.SoundAndPicture.R;
import com.lorsavia.android.SoundAndPicture.ecommerce.PurchaseHelper;
import com.lorsavia.android.SoundAndPicture.service.LorsaviaService;
import com.lorsavia.android.SoundAndPicture.service.ServiceConnectionHelper;
import com.lorsavia.android.SoundAndPicture.service.ServiceDelegate;
import com.lorsavia.webreader.view.data.response.WSBase;

/**
 * Base of the app's screens: binds LorsaviaService, watches connectivity and shows a loading
 * indicator. Subclasses override the ServiceDelegate callbacks they need.
 */
public class LorsaviaActivity extends Activity implements ServiceDelegate {

    /**
     * Receivers registered without a handler run on the main thread, so both methods are called
     * there.
     */
    public interface ConnectivityListener {
        public void onConnected();
        public void onDisconnected();
    }

    protected WebView webView;
    /**
     * Built with this activity so the helper can call back into it. doBindService and onDestroy's
     * doUnbindService are its only uses in this class.
     */
    private final ServiceConnectionHelper serviceConnectionHelper = new ServiceConnectionHelper(this);
    /**
     * Stays null until setLorsaviaService is called; LorsaviaTabActivity reads it in
     * serviceConnected.
     */
    private LorsaviaService lorsaviaService;
    private BroadcastReceiver connectivityReceiver;
    private ProgressBar loadingView;

    public LorsaviaApplication getLorsaviaApp() {
        return (LorsaviaApplication) getApplication();
    }

    public LorsaviaService getLorsaviaService() {
        return lorsaviaService;
    }

    public void setLorsaviaService(LorsaviaService lorsaviaService) {
        this.lorsaviaService = lorsaviaService;
    }

    public void doBindService() {
        serviceConnectionHelper.doBindService();
    }

    public boolean isOffline() {
        ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        // getActiveNetworkInfo returns null when there is no active network, which counts as
        // offline. So does a network that exists but is not yet connected.
        NetworkInfo info = cm.getActiveNetworkInfo();
        return info == null || !info.isConnected();
    }

    /**
     * Calls the listener on each connectivity broadcast. A new listener replaces the one before.
     */
    public void registerConnectivityReceiver(final ConnectivityListener listener) {
        // Removing the earlier receiver first means only the newest listener is called and no
        // receiver stays registered once it is replaced.
        unregisterConnectivityReceiver();
        connectivityReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // The broadcast's extras are ignored; the state is read again from
                // ConnectivityManager through isOffline.
                if (isOffline()) {
                    listener.onDisconnected();
                } else {
                    listener.onConnected();
                }
            }
        };
        registerReceiver(connectivityReceiver, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
    }

    private void unregisterConnectivityReceiver() {
        if (connectivityReceiver != null) {
            unregisterReceiver(connectivityReceiver);
            connectivityReceiver = null;
        }
    }

    /**
     * Shows or hides a progress indicator over the screen's content.
     */
    public void setLoading(boolean loading) {
        // Created on first use and added centred to the content frame; later calls only change its
        // visibility.
        if (loadingView == null) {
            loadingView = new ProgressBar(this);
            loadingView.setId(R.id.loading_indicator);
            ((ViewGroup) findViewById(android.R.id.content)).addView(loadingView,
                    new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.CENTER));
        }
        loadingView.setVisibility(loading ? View.VISIBLE : View.GONE);
    }

    /**
     * Goes back to the tab screen, which shows the application's current tab.
     */
    public void openTabs() {
        // CLEAR_TOP with SINGLE_TOP brings an existing LorsaviaTabActivity forward, finishing the
        // activities above it, instead of starting a new one. finish also closes this screen.
        startActivity(new Intent(this, LorsaviaTabActivity.class)
                .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP));
        finish();
    }

    /**
     * Empty hook for subclasses that show a WebView.
     */
    public void pageFinishedCallback(WebView view, String url) {
    }

    /**
     * A Google Play purchase flow ends here.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Runs for every result, including unrelated request codes. handleActivityResult returns
        // false and changes nothing when the code is not the running purchase flow's.
        PurchaseHelper.getInstance().getGooglePlayHelper().handleActivityResult(requestCode, resultCode, data);
    }

    @Override
    protected void onDestroy() {
        // The receiver and the binding are released before super.onDestroy.
        unregisterConnectivityReceiver();
        serviceConnectionHelper.doUnbindService();
        super.onDestroy();
    }

    /**
     * Default ServiceDelegate callbacks do nothing.
     */
    @Override
    public void didFinishServiceOperation(WSBase result, int serviceId) {
    }

    @Override
    public void didFailServiceOperation(WSBase result, int serviceId) {
    }

    @Override
    public void serviceConnected() {
    }

    @Override
    public void serviceDisconnected() {
    }
}
