/*
 * Registers itself with the application so other code can reach its ad view and offline notice. It
 * shows the cached collection's title at once. serviceConnected queues a collection request with
 * this activity as delegate and, under the isAmazonApp check, sets up AdmHelper.
 * didFinishServiceOperation shows the new title and, once a subscriber id exists, sends the push
 * token and starts any Google restore the application has pending. onResume re-checks the tab
 * button from the application's stored tab id.
 */
package com.lorsavia.android.SoundAndPicture.activities;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.RadioButton;
import android.widget.TextView;

import com.lorsavia.android.SoundAndPicture.LorsaviaApplication;
import com.lorsavia.android.SoundAndPicture.R;
import com.lorsavia.android.SoundAndPicture.ecommerce.PurchaseHelper;
import com.lorsavia.android.SoundAndPicture.notification.adm.AdmHelper;
import com.lorsavia.android.SoundAndPicture.notification.fcm.FirebaseInstanceIdServiceImpl;
import com.lorsavia.android.SoundAndPicture.service.operations.json.WSCollectionOperation;
import com.lorsavia.android.SoundAndPicture.widgets.AdvertisementView;
import com.lorsavia.webreader.view.data.response.CollectionMetadata;
import com.lorsavia.webreader.view.data.response.WSBase;

/**
 * The start screen: the tabs, the advertisement and an offline notice. Once the service is bound
 * it loads the collection, which the other screens need.
 */
public class LorsaviaTabActivity extends LorsaviaActivity {
    /**
     * Stored in the application's current tab id; LIBRARY_TAB equals that field's initial value.
     */
    public static final int LIBRARY_TAB = 1;
    public static final int FEEDS_TAB = 2;

    private AdvertisementView adView;
    private View offlineNotice;
    private TextView collectionTitle;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.tabs);
        // Registered before anything else so the application can hand this screen out while it
        // lives.
        getLorsaviaApp().setTabActivity(this);

        adView = findViewById(R.id.ad_view);
        offlineNotice = findViewById(R.id.offline_notice);
        collectionTitle = findViewById(R.id.collection_title);
        // The cached collection gives a title before the service reloads it; with none cached the
        // title is left as the layout sets it.
        showCollection(getLorsaviaApp().getCollection());

        findViewById(R.id.tab_library).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The library tab only records the choice and stays on this screen.
                getLorsaviaApp().setCurrentTabId(LIBRARY_TAB);
            }
        });
        findViewById(R.id.tab_feeds).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getLorsaviaApp().setCurrentTabId(FEEDS_TAB);
                // Feeds opens another activity; when this screen resumes, onResume checks the
                // button matching the stored id.
                startActivity(new Intent(LorsaviaTabActivity.this, FeedsActivity.class));
            }
        });

        doBindService();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Any stored id other than FEEDS_TAB checks the library button.
        int tab = getLorsaviaApp().getCurrentTabId() == FEEDS_TAB ? R.id.tab_feeds : R.id.tab_library;
        ((RadioButton) findViewById(tab)).setChecked(true);
    }

    @Override
    protected void onDestroy() {
        // Cleared only while this instance is still the registered one, since a newer tab activity
        // may have replaced it before this one is destroyed.
        if (getLorsaviaApp().getTabActivity() == this) {
            getLorsaviaApp().setTabActivity(null);
        }
        super.onDestroy();
    }

    @Override
    public void serviceConnected() {
        // This activity is both context and delegate, so the collection result arrives in
        // didFinishServiceOperation.
        getLorsaviaService().addOperationToQueue(
                WSCollectionOperation.createCollectionOperation(this, getLorsaviaService(), this), this);
        AdmHelper admHelper = AdmHelper.getInstance();
        // isAmazonApp is tested first, so checkAdmAvailable runs only when it is true.
        if (LorsaviaApplication.isAmazonApp() && admHelper.checkAdmAvailable()) {
            admHelper.setup(this);
        }
    }

    @Override
    public void didFinishServiceOperation(WSBase result, int serviceId) {
        // Results of other types are ignored.
        if (result instanceof CollectionMetadata) {
            showCollection((CollectionMetadata) result);
            LorsaviaApplication app = getLorsaviaApp();
            // Without a subscriber id nothing more happens, and a pending restore request stays
            // set for a later collection result.
            if (app.getSubscriberId() != null) {
                FirebaseInstanceIdServiceImpl.sendRegistrationToServer(app.getPushToken(), this);
                if (app.isGoogleRestoreRequested()) {
                    // Cleared before the restore starts, so a later collection result does not
                    // start a second one.
                    app.setGoogleRestoreRequested(false);
                    PurchaseHelper.getInstance().restoreGoogleProducts(this);
                }
            }
        }
    }

    private void showCollection(CollectionMetadata collection) {
        // A null collection leaves the current title.
        if (collection != null) {
            collectionTitle.setText(collection.getTitle());
        }
    }

    public AdvertisementView getAdView() {
        return adView;
    }

    public void setShowAd(boolean show) {
        adView.setVisibility(show ? View.VISIBLE : View.GONE);
    }

    public void switchToOnline() {
        offlineNotice.setVisibility(View.GONE);
    }

    public void switchToOffline() {
        offlineNotice.setVisibility(View.VISIBLE);
    }
}
