/*
 * Runs the tab screen and the feeds screen under Robolectric and checks their behaviour: the
 * collection loads at launch and comes back after the application is created again, the feeds web
 * view loads its navigation page when online and a no-feeds view when offline, connectivity
 * broadcasts toggle the offline notice, back returns to the tabs, and the web chrome client logs
 * console output and grows storage quota. launch() runs before each test and blocks until the
 * collection is loaded, so every test body can read it. openFeeds and setConnected stand in for
 * the user's tab click and the system's network change; each drains the pending work before the
 * assertions run.
 */
package com.lorsavia.android.SoundAndPicture;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.view.View;
import android.webkit.ConsoleMessage;
import android.webkit.WebView;
import android.widget.TextView;

import com.lorsavia.android.SoundAndPicture.activities.FeedsActivity;
import com.lorsavia.android.SoundAndPicture.activities.LorsaviaTabActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowNetworkInfo;

@RunWith(RobolectricTestRunner.class)
public class FeedsScreenTest {
    /**
     * The application and tab activity set up by launch() and shared by every step of one test.
     */
    private LorsaviaApplication app;
    private LorsaviaTabActivity tabs;

    @Before
    public void launch() {
        // Must come before building the tab activity, so the service binding and the reset
        // singletons are in place when the activity starts.
        Host.install();
        app = (LorsaviaApplication) RuntimeEnvironment.getApplication();
        tabs = Robolectric.buildActivity(LorsaviaTabActivity.class).setup().get();
        // The collection arrives from a worker thread; the tests below dereference it without a
        // null check.
        Host.waitFor(() -> app.getCollection() != null);
    }

    private ActivityController<FeedsActivity> openFeeds() {
        tabs.findViewById(R.id.tab_feeds).performClick();
        // A tab click only records the start request, so the intent is taken from the shadow and
        // consumed here.
        Intent intent = shadowOf(tabs).getNextStartedActivity();
        assertEquals(FeedsActivity.class.getName(), intent.getComponent().getClassName());
        // setup() runs create, start and resume, so the web view's first load has already happened
        // when the controller is returned.
        return Robolectric.buildActivity(FeedsActivity.class, intent).setup();
    }

    private void setConnected(boolean connected) {
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // A null active network reads as offline; connected builds a Wi-Fi network info in the
        // CONNECTED state.
        shadowOf(cm).setActiveNetworkInfo(connected ? ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED) : null);
        // Receivers only see the new network when this broadcast arrives; setting the shadow alone
        // changes nothing on screen.
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        // settle() keeps the looper running for a short while, so asynchronous reactions to the
        // broadcast have landed before the caller asserts.
        Host.settle();
    }

    @Test
    public void launchLoadsCollectionThatSurvivesRestart() {
        String title = app.getCollection().getTitle();
        assertEquals(title, ((TextView) tabs.findViewById(R.id.collection_title)).getText().toString());
        assertNotNull(app.getSubscriberId());
        // Clearing both values before calling onCreate again means the asserted values can only
        // come from onCreate itself, not from the cleared fields.
        app.setCollection(null);
        app.setSubscriberId(null);
        app.onCreate();
        assertEquals(title, app.getCollection().getTitle());
        assertNotNull(app.getSubscriberId());
    }

    @Test
    public void onlineFeedsLoadNavigationPageWithStandardArguments() {
        FeedsActivity feeds = openFeeds().get();
        WebView webView = feeds.findViewById(R.id.webview_feeds);
        String url = shadowOf(webView).getLastLoadedUrl();
        // The page is the collection's navigation URL with "?os=android&appVersion=1.0" appended.
        assertEquals(app.getCollection().getFeedsNavigationUrl() + "?os=android&appVersion=1.0", url);
        assertEquals(View.VISIBLE, feeds.findViewById(R.id.loading_indicator).getVisibility());
        assertEquals(View.GONE, tabs.getAdView().getVisibility());
        // The shadowed web view never loads a page, so the client's finish callback is called by
        // hand; it is what hides the loading indicator.
        shadowOf(webView).getWebViewClient().onPageFinished(webView, url);
        assertEquals(View.GONE, feeds.findViewById(R.id.loading_indicator).getVisibility());
    }

    @Test
    public void offlineFeedsShowNoFeedsView() {
        // Going offline before the feeds open, so the activity sees no network while it is created
        // and never loads a URL.
        setConnected(false);
        FeedsActivity feeds = openFeeds().get();
        assertEquals(View.VISIBLE, feeds.findViewById(R.id.no_feeds).getVisibility());
        assertEquals(View.GONE, feeds.findViewById(R.id.webview_feeds).getVisibility());
        assertNull(shadowOf((WebView) feeds.findViewById(R.id.webview_feeds)).getLastLoadedUrl());
    }

    @Test
    public void connectivityChangesSwitchTabScreenOncePerChange() {
        openFeeds();
        View notice = tabs.findViewById(R.id.offline_notice);
        setConnected(false);
        assertEquals(View.VISIBLE, notice.getVisibility());
        // Hiding the notice by hand and repeating the same offline state shows whether the screen
        // reacts again; it must stay hidden because nothing changed.
        notice.setVisibility(View.GONE);
        setConnected(false);
        assertEquals("no second switch without a change", View.GONE, notice.getVisibility());
        // Made visible again so that the switch back online can be seen as the notice going away.
        notice.setVisibility(View.VISIBLE);
        setConnected(true);
        assertEquals(View.GONE, notice.getVisibility());
    }

    @Test
    public void backReturnsToFirstTabAndClosingShowsAd() {
        ActivityController<FeedsActivity> controller = openFeeds();
        controller.get().onBackPressed();
        // Back sets the current tab to 1, starts the tab activity and finishes the feeds screen.
        assertEquals(1, app.getCurrentTabId());
        assertEquals(LorsaviaTabActivity.class.getName(),
                shadowOf(controller.get()).getNextStartedActivity().getComponent().getClassName());
        assertTrue(controller.get().isFinishing());
        // The ad view is checked only after the feeds activity is destroyed, the point at which it
        // must be visible again.
        controller.pause().stop().destroy();
        assertEquals(View.VISIBLE, tabs.getAdView().getVisibility());
        // A new tab activity reads the stored tab id 1 and must open on the library tab.
        Robolectric.buildActivity(LorsaviaTabActivity.class).setup();
        assertTrue(((android.widget.RadioButton) app.getTabActivity().findViewById(R.id.tab_library)).isChecked());
    }

    @Test
    public void webConsoleIsLoggedAndQuotaDoubled() {
        FeedsActivity feeds = openFeeds().get();
        WebView webView = feeds.findViewById(R.id.webview_feeds);
        shadowOf(webView).getWebChromeClient().onConsoleMessage(
                new ConsoleMessage("hello", "feeds.js", 7, ConsoleMessage.MessageLevel.LOG));
        assertTrue(ShadowLog.getLogsForTag("FeedsActivity").stream()
                .anyMatch(log -> log.msg.equals("hello -- From line 7 of feeds.js")));
        // A one-element array lets the lambda record the granted quota, since a lambda can only
        // capture effectively final locals.
        long[] granted = new long[1];
        // The arguments give an estimated database size of 500 with zero current and total quota;
        // the granted 1000 is twice the estimate.
        shadowOf(webView).getWebChromeClient().onExceededDatabaseQuota("u", "db", 0, 500, 0, quota -> granted[0] = quota);
        assertEquals(1000, granted[0]);
    }
}
