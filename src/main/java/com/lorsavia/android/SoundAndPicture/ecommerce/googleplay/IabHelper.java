/*
 * Setup binds to the billing service and checks support inside the connection callback.
 * finishSetup records success or failure and then runs every action queued by runAfterSetup, so
 * setup listeners and inventory queries made early start once setup ends. A purchase flow is not
 * queued: launchFlow refuses it before setup, stores its listener and request code, and waits for
 * handleActivityResult. Inventory queries call the service on their own thread. Every listener is
 * delivered through onMain. dispose unbinds and drops queued actions and the pending purchase
 * listener.
 */
package com.lorsavia.android.SoundAndPicture.ecommerce.googleplay;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentSender;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.RemoteException;

import com.android.vending.billing.IInAppBillingService;
import com.lorsavia.android.SoundAndPicture.util.LogWrapper;

import org.json.JSONException;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

/**
 * Talks to Google Play's billing service: binds to it, checks that billing is supported, runs
 * purchase flows and inventory queries. Listeners are called on the main thread; inventory queries
 * run on a worker thread. Calls made before setup has finished wait for it.
 */
public class IabHelper {
    private static final String LOG_TAG = "IabHelper";

    private static final String BIND_ACTION = "com.android.vending.billing.InAppBillingService.BIND";
    private static final String PLAY_PACKAGE = "com.android.vending";
    /**
     * Passed as the API version on every call to the billing service.
     */
    private static final int API_VERSION = 3;
    private static final String ITEM_TYPE_INAPP = "inapp";
    private static final String ITEM_TYPE_SUBS = "subs";
    /** The most skus one details request may ask for. */
    private static final int SKU_BATCH = 20;

    // Keys of the billing service's bundles and intents
    private static final String RESPONSE_CODE = "RESPONSE_CODE";
    /**
     * Keys of the bundles and intent extras exchanged with the billing service.
     */
    private static final String BUY_INTENT = "BUY_INTENT";
    private static final String PURCHASE_DATA = "INAPP_PURCHASE_DATA";
    private static final String DATA_SIGNATURE = "INAPP_DATA_SIGNATURE";
    private static final String PURCHASE_DATA_LIST = "INAPP_PURCHASE_DATA_LIST";
    private static final String DATA_SIGNATURE_LIST = "INAPP_DATA_SIGNATURE_LIST";
    private static final String CONTINUATION_TOKEN = "INAPP_CONTINUATION_TOKEN";
    private static final String ITEM_ID_LIST = "ITEM_ID_LIST";
    private static final String DETAILS_LIST = "DETAILS_LIST";

    // Codes of the billing service
    private static final int RESPONSE_OK = 0;
    /**
     * Response codes from the billing service that this class branches on.
     */
    private static final int RESPONSE_BILLING_UNAVAILABLE = 3;
    private static final int RESPONSE_ITEM_ALREADY_OWNED = 7;

    // Codes this helper reports itself
    private static final int ERROR_REMOTE = -1001;
    /**
     * Negative, which keeps them apart from the non-negative codes the service returns;
     * getResponseDesc names both kinds.
     */
    private static final int ERROR_BAD_RESPONSE = -1002;
    private static final int ERROR_SEND_INTENT_FAILED = -1004;
    private static final int ERROR_USER_CANCELLED = -1005;
    private static final int ERROR_NOT_SET_UP = -1008;
    private static final int ERROR_SUBSCRIPTIONS_UNAVAILABLE = -1009;
    private static final int ERROR_ITEM_ALREADY_OWNED = -1011;

    public interface OnIabSetupFinishedListener {
        void onIabSetupFinished(IabResult result);
    }

    public interface OnIabPurchaseFinishedListener {
        void onIabPurchaseFinished(IabResult result, Purchase info);
    }

    public interface QueryInventoryFinishedListener {
        void onQueryInventoryFinished(IabResult result, Inventory inv);
    }

    /**
     * The application context when there is one, so the binding does not keep an activity alive.
     */
    private final Context context;
    /**
     * Used by onMain to post listener calls from other threads.
     */
    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    /**
     * volatile because launchFlow and the inventory thread read these without the lock while the
     * connection callbacks write them.
     */
    private volatile IInAppBillingService service;
    private volatile boolean setupDone = false;
    private volatile boolean subscriptionsSupported = false;
    /**
     * Together with setupDone this gives three setup states: pending (neither set), succeeded, or
     * failed with this result.
     */
    private IabResult setupFailure;
    /**
     * Once true, startSetup binds nothing and runAfterSetup runs actions at once instead of
     * queuing them.
     */
    private boolean disposed = false;
    /**
     * Non-null once a bind has been tried; that makes startSetup bind at most once per helper.
     */
    private ServiceConnection connection;
    /** Actions waiting for setup to finish, run once it has (successfully or not). */
    private final List<Runnable> afterSetup = new ArrayList<Runnable>();

    // The purchase flow waiting for its activity result (main thread only)
    private OnIabPurchaseFinishedListener purchaseListener;
    /**
     * Compared in handleActivityResult to tell this flow's result from other activity results.
     */
    private int purchaseRequestCode;
    /**
     * Tags the Purchase built when the flow's result arrives.
     */
    private String purchaseItemType;

    /**
     * base64PublicKey is the app's Play public key, which the app does not give: purchase
     * signatures go to the server unchecked.
     */
    public IabHelper(Context context, String base64PublicKey) {
        // Falls back to the given context when it returns no application context.
        Context app = context.getApplicationContext();
        this.context = app != null ? app : context;
    }

    /**
     * Binds to the billing service and checks that in-app billing is supported. The listener hears
     * the outcome; a second call only hears it once the first setup has finished.
     */
    public void startSetup(final OnIabSetupFinishedListener listener) {
        // Queued before binding, so the listener hears the result whether this call binds or an
        // earlier call did. If setup has already ended, runAfterSetup runs it at once.
        runAfterSetup(new Runnable() {
            @Override
            public void run() {
                if (listener != null) {
                    // Example: after dispose, setupDone is false; if no failure was recorded, the
                    // listener hears ERROR_NOT_SET_UP, "Billing helper disposed".
                    final IabResult result = setupDone ? new IabResult(RESPONSE_OK, "Setup successful")
                            : setupFailure != null ? setupFailure
                            : new IabResult(ERROR_NOT_SET_UP, "Billing helper disposed");
                    onMain(new Runnable() {
                        @Override
                        public void run() {
                            listener.onIabSetupFinished(result);
                        }
                    });
                }
            }
        });

        ServiceConnection newConnection;
        synchronized (this) {
            // A second call, or one after dispose, returns here with its listener queued or
            // already answered.
            if (disposed || connection != null) {
                return;
            }
            // Assigned under the lock, so concurrent calls cannot both bind.
            newConnection = connection = new ServiceConnection() {
                @Override
                public void onServiceConnected(ComponentName name, IBinder binder) {
                    connected(IInAppBillingService.Stub.asInterface(binder));
                }

                @Override
                public void onServiceDisconnected(ComponentName name) {
                    LogWrapper.d(LOG_TAG, "billing service disconnected");
                    // Only the reference is cleared; setupDone stays true. launchFlow and
                    // startInventoryQuery report not set up until a reconnect runs connected
                    // again.
                    service = null;
                }
            };
        }

        // setPackage restricts the bind to the Play Store package, since Android rejects implicit
        // intents for binding a service.
        Intent intent = new Intent(BIND_ACTION).setPackage(PLAY_PACKAGE);
        boolean bound;
        try {
            // bindService returns false when nothing answers the intent; a SecurityException is
            // treated the same.
            bound = context.bindService(intent, newConnection, Context.BIND_AUTO_CREATE);
        } catch (SecurityException e) {
            LogWrapper.w(LOG_TAG, "not allowed to bind the billing service: " + e.getMessage());
            bound = false;
        }
        // Without a binding no callback comes, so setup fails here to release queued actions.
        // connection stays set, so later startSetup calls get this failure instead of binding
        // again.
        if (!bound) {
            finishSetup(new IabResult(RESPONSE_BILLING_UNAVAILABLE, "Billing service unavailable on device"));
        }
    }

    private void connected(IInAppBillingService billing) {
        synchronized (this) {
            // After a failed setup, later connections are ignored and the failure stands.
            if (disposed || setupDone || setupFailure != null) {
                // A reconnection after setup: only the service reference changes.
                if (!disposed && setupDone) {
                    service = billing;
                }
                return;
            }
        }
        // billing is null when the connection delivered a null binder.
        if (billing == null) {
            finishSetup(new IabResult(RESPONSE_BILLING_UNAVAILABLE, "Billing service not reachable"));
            return;
        }
        try {
            String packageName = context.getPackageName();
            // In-app support is required; subscription support is only recorded and checked later
            // by launchFlow and queryInventory.
            int response = billing.isBillingSupported(API_VERSION, packageName, ITEM_TYPE_INAPP);
            if (response != RESPONSE_OK) {
                finishSetup(new IabResult(response, "In-app billing not supported"));
                return;
            }
            subscriptionsSupported =
                    billing.isBillingSupported(API_VERSION, packageName, ITEM_TYPE_SUBS) == RESPONSE_OK;
            // Stored before finishSetup, so queued inventory queries find the service.
            service = billing;
            finishSetup(new IabResult(RESPONSE_OK, "Setup successful"));
        } catch (RemoteException e) {
            finishSetup(new IabResult(ERROR_REMOTE, "Billing service failed during setup"));
        }
    }

    private void finishSetup(IabResult result) {
        List<Runnable> actions;
        // The result is recorded and the queue taken under the lock, but the actions run after it
        // is released, on the calling thread.
        synchronized (this) {
            if (result.isSuccess()) {
                setupDone = true;
            } else {
                setupFailure = result;
            }
            // Copied and cleared together, so each queued action runs only once.
            actions = new ArrayList<Runnable>(afterSetup);
            afterSetup.clear();
        }
        LogWrapper.d(LOG_TAG, "setup finished: " + result);
        for (Runnable action : actions) {
            action.run();
        }
    }

    private void runAfterSetup(Runnable action) {
        synchronized (this) {
            // Decided under the same lock as finishSetup: an action is queued before the queue is
            // taken, or it sees the finished state and runs now, so none is lost.
            if (!disposed && !setupDone && setupFailure == null) {
                afterSetup.add(action);
                return;
            }
        }
        // Runs on the caller's thread, outside the lock.
        action.run();
    }

    public boolean isSetupDone() {
        return setupDone;
    }

    /**
     * Unbinds from the billing service. Waiting calls and a running purchase flow are dropped.
     */
    public void dispose() {
        ServiceConnection bound;
        synchronized (this) {
            disposed = true;
            // setupDone is cleared too, so purchases and queries after dispose fail as not set up.
            setupDone = false;
            // Queued actions are dropped, so their listeners are never called.
            afterSetup.clear();
            bound = connection;
            connection = null;
        }
        service = null;
        // With the listener gone, handleActivityResult returns false for the flow that was
        // running.
        purchaseListener = null;
        if (bound != null) {
            try {
                context.unbindService(bound);
            } catch (IllegalArgumentException e) {
                // unbindService throws IllegalArgumentException for a connection it does not hold,
                // such as one whose bindService returned false.
                LogWrapper.w(LOG_TAG, "unbinding billing service: " + e.getMessage());
            }
        }
    }

    public void launchPurchaseFlow(Activity activity, String sku, int requestCode,
            OnIabPurchaseFinishedListener listener, String extraData) {
        launchFlow(activity, sku, ITEM_TYPE_INAPP, requestCode, listener, extraData);
    }

    public void launchSubscriptionPurchaseFlow(Activity activity, String sku, int requestCode,
            OnIabPurchaseFinishedListener listener, String extraData) {
        launchFlow(activity, sku, ITEM_TYPE_SUBS, requestCode, listener, extraData);
    }

    /**
     * Asks Play for the buy intent and starts its screen; handleActivityResult finishes the flow.
     * extraData goes to Play as the developer payload.
     */
    private void launchFlow(Activity activity, String sku, String itemType, int requestCode,
            OnIabPurchaseFinishedListener listener, String extraData) {
        // A single read of the volatile field, so a disconnect cannot null it between the check
        // and the call.
        IInAppBillingService billing = service;
        // Unlike queryInventoryAsync, a purchase before setup ends is refused, not queued.
        if (!setupDone || billing == null) {
            purchaseFinished(listener, new IabResult(ERROR_NOT_SET_UP, "Billing is not set up"), null);
            return;
        }
        if (ITEM_TYPE_SUBS.equals(itemType) && !subscriptionsSupported) {
            purchaseFinished(listener, new IabResult(ERROR_SUBSCRIPTIONS_UNAVAILABLE, null), null);
            return;
        }
        LogWrapper.d(LOG_TAG, "launching purchase flow for " + sku + " (" + itemType + ")");
        try {
            Bundle buy = billing.getBuyIntent(API_VERSION, context.getPackageName(), sku, itemType, extraData);
            int response = responseCodeOf(buy);
            // Already-owned gets the helper's own code rather than the service's, so callers can
            // recognise it.
            if (response == RESPONSE_ITEM_ALREADY_OWNED) {
                purchaseFinished(listener, new IabResult(ERROR_ITEM_ALREADY_OWNED, "Already owned: " + sku), null);
                return;
            }
            if (response != RESPONSE_OK) {
                purchaseFinished(listener, new IabResult(response, "Could not buy " + sku), null);
                return;
            }
            PendingIntent pendingIntent = buy.getParcelable(BUY_INTENT);
            if (pendingIntent == null) {
                purchaseFinished(listener, new IabResult(ERROR_BAD_RESPONSE, "No buy intent for " + sku), null);
                return;
            }
            // Stored before the screen starts so the result can find it. Only one flow is tracked;
            // a second launch replaces the first listener.
            purchaseListener = listener;
            purchaseRequestCode = requestCode;
            purchaseItemType = itemType;
            activity.startIntentSenderForResult(pendingIntent.getIntentSender(), requestCode, new Intent(), 0, 0, 0);
        } catch (IntentSender.SendIntentException e) {
            // No result will come, so the stored listener is removed. A RemoteException happens
            // before it is stored, so that path has nothing to clear.
            purchaseListener = null;
            purchaseFinished(listener, new IabResult(ERROR_SEND_INTENT_FAILED, e.getMessage()), null);
        } catch (RemoteException e) {
            purchaseFinished(listener, new IabResult(ERROR_REMOTE, e.getMessage()), null);
        }
    }

    /**
     * Finishes the running purchase flow when requestCode is its own; the activity forwards its
     * onActivityResult here. Returns whether the result belonged to a purchase flow.
     */
    public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
        // These fields are used on the main thread only.
        OnIabPurchaseFinishedListener listener = purchaseListener;
        // A foreign request code returns false and leaves the running flow waiting.
        if (listener == null || requestCode != purchaseRequestCode) {
            return false;
        }
        // Cleared before any outcome is reported, so one flow is never finished twice.
        purchaseListener = null;

        // A cancel is reported as the helper's code whatever the intent holds.
        if (resultCode == Activity.RESULT_CANCELED) {
            purchaseFinished(listener, new IabResult(ERROR_USER_CANCELLED, null), null);
            return true;
        }
        if (resultCode != Activity.RESULT_OK || data == null) {
            purchaseFinished(listener, new IabResult(ERROR_BAD_RESPONSE, "Unexpected purchase result " + resultCode), null);
            return true;
        }
        // getExtras may return null; responseCodeOf then gives ERROR_BAD_RESPONSE.
        int response = responseCodeOf(data.getExtras());
        if (response != RESPONSE_OK) {
            purchaseFinished(listener, new IabResult(response, "Purchase failed"), null);
            return true;
        }
        String purchaseData = data.getStringExtra(PURCHASE_DATA);
        String signature = data.getStringExtra(DATA_SIGNATURE);
        if (purchaseData == null || signature == null) {
            purchaseFinished(listener, new IabResult(ERROR_BAD_RESPONSE, "Purchase data missing"), null);
            return true;
        }
        try {
            // Purchase parses the JSON. The signature is kept but not checked here.
            Purchase purchase = new Purchase(purchaseItemType, purchaseData, signature);
            purchaseFinished(listener, new IabResult(RESPONSE_OK, "Purchase successful"), purchase);
        } catch (JSONException e) {
            purchaseFinished(listener, new IabResult(ERROR_BAD_RESPONSE, "Unreadable purchase data"), null);
        }
        return true;
    }

    private void purchaseFinished(final OnIabPurchaseFinishedListener listener, final IabResult result,
            final Purchase purchase) {
        LogWrapper.d(LOG_TAG, "purchase finished: " + result);
        // With a null listener the outcome is only logged.
        if (listener != null) {
            onMain(new Runnable() {
                @Override
                public void run() {
                    listener.onIabPurchaseFinished(result, purchase);
                }
            });
        }
    }

    /**
     * Lists the owned items and, with querySkuDetails, the details of those and of moreSkus. Called
     * before setup has finished, the query starts once it has.
     */
    public void queryInventoryAsync(final boolean querySkuDetails, final List<String> moreSkus,
            final QueryInventoryFinishedListener listener) {
        // Queued until setup ends; after a failed setup the query reports the stored failure.
        runAfterSetup(new Runnable() {
            @Override
            public void run() {
                startInventoryQuery(querySkuDetails, moreSkus, listener);
            }
        });
    }

    private void startInventoryQuery(final boolean querySkuDetails, final List<String> moreSkus,
            final QueryInventoryFinishedListener listener) {
        final IInAppBillingService billing = service;
        if (!setupDone || billing == null) {
            // Example: setup succeeded but the service has since disconnected; setupFailure is
            // null, so the listener hears ERROR_NOT_SET_UP.
            IabResult failure = setupFailure != null ? setupFailure
                    : new IabResult(ERROR_NOT_SET_UP, "Billing is not set up");
            inventoryFinished(listener, failure, null);
            return;
        }
        // A new thread per query, since billing calls block; inventoryFinished posts the outcome
        // to the main thread.
        new Thread("IabHelper-inventory") {
            @Override
            public void run() {
                IabResult result;
                Inventory inventory = null;
                try {
                    // Uses the service captured when the query started, even if a reconnect
                    // replaces the field meanwhile.
                    inventory = queryInventory(billing, querySkuDetails, moreSkus);
                    result = new IabResult(RESPONSE_OK, "Inventory refreshed");
                } catch (IabException e) {
                    result = e.getResult();
                }
                inventoryFinished(listener, result, inventory);
            }
        }.start();
    }

    private void inventoryFinished(final QueryInventoryFinishedListener listener, final IabResult result,
            final Inventory inventory) {
        LogWrapper.d(LOG_TAG, "inventory query finished: " + result);
        if (listener != null) {
            onMain(new Runnable() {
                @Override
                public void run() {
                    listener.onQueryInventoryFinished(result, inventory);
                }
            });
        }
    }

    private Inventory queryInventory(IInAppBillingService billing, boolean querySkuDetails,
            List<String> moreSkus) throws IabException {
        // Order: in-app purchases, their details, then subscriptions only if setup found them
        // supported. Any failure discards the partial inventory, and the listener gets null.
        Inventory inventory = new Inventory();
        try {
            queryPurchases(billing, inventory, ITEM_TYPE_INAPP);
            if (querySkuDetails) {
                querySkuDetails(billing, inventory, ITEM_TYPE_INAPP, moreSkus);
            }
            if (subscriptionsSupported) {
                queryPurchases(billing, inventory, ITEM_TYPE_SUBS);
                if (querySkuDetails) {
                    querySkuDetails(billing, inventory, ITEM_TYPE_SUBS, moreSkus);
                }
            }
        } catch (RemoteException e) {
            throw new IabException(ERROR_REMOTE, "Billing service failed during the inventory query", e);
        } catch (JSONException e) {
            throw new IabException(ERROR_BAD_RESPONSE, "Unreadable inventory data", e);
        }
        return inventory;
    }

    private void queryPurchases(IInAppBillingService billing, Inventory inventory, String itemType)
            throws RemoteException, JSONException, IabException {
        String continuationToken = null;
        // Owned items come in pages: each response may carry a continuation token for the next
        // call. Example: two pages take two calls, the second passing the first's token, and a
        // null or empty token ends the loop.
        do {
            Bundle owned = billing.getPurchases(API_VERSION, context.getPackageName(), itemType, continuationToken);
            int response = responseCodeOf(owned);
            if (response != RESPONSE_OK) {
                throw new IabException(response, "Could not list owned items");
            }
            ArrayList<String> data = owned.getStringArrayList(PURCHASE_DATA_LIST);
            ArrayList<String> signatures = owned.getStringArrayList(DATA_SIGNATURE_LIST);
            // Purchases and signatures are paired by index, so the lists must match in length.
            if (data == null || signatures == null || data.size() != signatures.size()) {
                throw new IabException(ERROR_BAD_RESPONSE, "Owned items list incomplete");
            }
            for (int i = 0; i < data.size(); i++) {
                // A JSONException from one Purchase aborts the whole query.
                inventory.addPurchase(new Purchase(itemType, data.get(i), signatures.get(i)));
            }
            continuationToken = owned.getString(CONTINUATION_TOKEN);
        } while (continuationToken != null && continuationToken.length() > 0);
    }

    private void querySkuDetails(IInAppBillingService billing, Inventory inventory, String itemType,
            List<String> moreSkus) throws RemoteException, JSONException, IabException {
        // A LinkedHashSet drops skus found both as owned items and in moreSkus, and keeps their
        // first order.
        Set<String> skus = new LinkedHashSet<String>();
        for (Purchase purchase : inventory.getAllPurchases()) {
            // Only purchases of this item type: during the subscription pass the inventory also
            // holds the in-app purchases. moreSkus is added to both passes.
            if (itemType.equals(purchase.getItemType())) {
                skus.add(purchase.getSku());
            }
        }
        if (moreSkus != null) {
            skus.addAll(moreSkus);
        }
        List<String> all = new ArrayList<String>(skus);
        // Example: 45 skus go in three requests, [0,20), [20,40) and [40,45). With no skus no
        // request is made.
        for (int start = 0; start < all.size(); start += SKU_BATCH) {
            Bundle request = new Bundle();
            request.putStringArrayList(ITEM_ID_LIST,
                    new ArrayList<String>(all.subList(start, Math.min(all.size(), start + SKU_BATCH))));
            Bundle details = billing.getSkuDetails(API_VERSION, context.getPackageName(), itemType, request);
            int response = responseCodeOf(details);
            if (response != RESPONSE_OK) {
                throw new IabException(response, "Could not get product details");
            }
            ArrayList<String> list = details.getStringArrayList(DETAILS_LIST);
            if (list == null) {
                throw new IabException(ERROR_BAD_RESPONSE, "Product details missing");
            }
            for (String json : list) {
                inventory.addSkuDetails(new SkuDetails(itemType, json));
            }
        }
    }

    /**
     * The service's response code in b; a missing bundle, a missing code or one that is not a
     * number counts as a bad response.
     */
    private static int responseCodeOf(Bundle b) {
        // A null bundle or a missing code counts as a bad response; a Long code is narrowed to
        // int.
        Object code = b == null ? null : b.get(RESPONSE_CODE);
        if (code instanceof Integer) {
            return (Integer) code;
        }
        if (code instanceof Long) {
            return ((Long) code).intValue();
        }
        return ERROR_BAD_RESPONSE;
    }

    private void onMain(Runnable action) {
        // On the main thread the action runs at once, so a listener can be called before the
        // method that reported it returns.
        if (Looper.myLooper() == Looper.getMainLooper()) {
            action.run();
        } else {
            mainHandler.post(action);
        }
    }

    /**
     * Turns service and helper codes into text; any other code gives a message with its number.
     */
    public static String getResponseDesc(int code) {
        switch (code) {
            case 0: return "OK";
            case 1: return "User canceled";
            case 2: return "Service unavailable";
            case 3: return "Billing unavailable";
            case 4: return "Item unavailable";
            case 5: return "Developer error";
            case 6: return "Error";
            case 7: return "Item already owned";
            case 8: return "Item not owned";
            case ERROR_REMOTE: return "Billing service call failed";
            case ERROR_BAD_RESPONSE: return "Bad response from the billing service";
            case ERROR_SEND_INTENT_FAILED: return "Could not start the purchase screen";
            case ERROR_USER_CANCELLED: return "User cancelled";
            case ERROR_NOT_SET_UP: return "Billing helper not set up";
            case ERROR_SUBSCRIPTIONS_UNAVAILABLE: return "Subscriptions not available";
            case ERROR_ITEM_ALREADY_OWNED: return "Item already owned";
            default: return "Unknown response " + code;
        }
    }
}
