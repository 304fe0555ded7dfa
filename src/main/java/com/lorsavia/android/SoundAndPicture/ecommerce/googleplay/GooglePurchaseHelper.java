/*
 * Receives in-app billing callbacks from IabHelper and turns them into web-service operations
 * placed at the front of the activity's LorsaviaService queue. A finished purchase either queues
 * an error report, hands off to PurchaseHelper's Google restore when the response is -1011, or
 * queues a purchase operation built from the purchase's JSON, signature, SKU, token and order id.
 * A successful inventory query in restore mode queues restore operations for owned items and then
 * clears the flag. Otherwise it first drops product-map entries that Google has no details for,
 * then restores right away or records a restore request, depending on whether the app has a
 * subscriber id. Restoring can also queue a subscription cancel when no auto-renewing subscription
 * is owned.
 */
package com.lorsavia.android.SoundAndPicture.ecommerce.googleplay;

import com.lorsavia.android.SoundAndPicture.LorsaviaApplication;
import com.lorsavia.android.SoundAndPicture.activities.InAppPurchaseActivity;
import com.lorsavia.android.SoundAndPicture.activities.LorsaviaActivity;
import com.lorsavia.android.SoundAndPicture.auth.AuthenticationHelper;
import com.lorsavia.android.SoundAndPicture.ecommerce.PurchaseHelper;
import com.lorsavia.android.SoundAndPicture.service.LorsaviaService;
import com.lorsavia.android.SoundAndPicture.service.operations.json.WSInAppPurchaseErrorOperation;
import com.lorsavia.android.SoundAndPicture.service.operations.json.WSInAppPurchaseOperation;
import com.lorsavia.android.SoundAndPicture.util.ExceptionHandler;
import com.lorsavia.android.SoundAndPicture.util.LogWrapper;
import com.lorsavia.webreader.view.data.response.InAppProductData;

import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class GooglePurchaseHelper implements IabHelper.OnIabPurchaseFinishedListener,
                                             IabHelper.OnIabSetupFinishedListener, IabHelper.QueryInventoryFinishedListener {

    /**
     * Supplies the service, the app object and the context; the callbacks dereference it without a
     * null check, so it must be non-null when they run.
     */
    private LorsaviaActivity activity;

    private static final String logTag = "GooglePurchaseHelper";
    private String userId = null;

    private IabHelper billingHelper;

    /**
     * Decides which branch a successful onQueryInventoryFinished takes; it is reset to false after
     * one restore, so each setting covers only one inventory result.
     */
    private boolean restoreMode = false;

    public GooglePurchaseHelper(IabHelper billingHelper, LorsaviaActivity activity,
                                String authenticationServiceId) {
        this.billingHelper = billingHelper;
        this.activity = activity;
        this.userId = authenticationServiceId;
        LogWrapper.d(logTag, "GooglePlayListener created.");
    }

    public boolean isRestoreMode() {
        return restoreMode;
    }

    /**
     * Takes effect on the next successful onQueryInventoryFinished, which then restores purchases
     * instead of pruning the product map.
     */
    public void setRestoreMode(boolean mode) {
        restoreMode = mode;
    }

    /**
     * Only logs the outcome; neither success nor failure changes any state here.
     */
    @Override
    public void onIabSetupFinished(IabResult result) {
        if (result.isSuccess()) {
            LogWrapper.d(logTag, "In-app Billing set up" + result);
        } else {
            LogWrapper.d(logTag, "Problem setting up In-app Billing: " + result);
        }
    }

    @Override
    public void onIabPurchaseFinished(IabResult result, Purchase ownedItem) {
        LogWrapper.d(logTag, "finished purchasing ");
        LogWrapper.d(logTag, "result response: " +  result.getResponse());
        LogWrapper.d(logTag, "result message: " +  result.getMessage());

        // The service may be null; every enqueue below is guarded, so with no service the built
        // operation is simply dropped.
        LorsaviaService service = activity.getLorsaviaService();
        // -1011: item already owned
        if (result.isFailure()
                && result.getResponse() != -1011) {
            LogWrapper.d(logTag, "failed purchasing ");
            LogWrapper.d(logTag, result.toString());
            LogWrapper.d(logTag, "onIabPurchaseFinished failed");

            // No purchase data exists on failure, so every purchase field is null and only the
            // billing message plus device info is sent.
            WSInAppPurchaseErrorOperation wsInAppPurchaseOperation = WSInAppPurchaseErrorOperation
                    .createPurchaseErrorOperation(LorsaviaApplication.getAppContext(),
                            service, activity, null, null, null, null, null,
                            null, result.getMessage() + " " +  ExceptionHandler.getDeviceInfo());

            if (service != null) {
                service.addOperationToFrontOfQueue(wsInAppPurchaseOperation, this);
            }
        } else if (result.getResponse() == -1011) {
            LogWrapper.d(logTag,
                    "Item already owned - restoring google product - product id for this user");
            PurchaseHelper.getInstance().restoreGoogleProducts(activity);
        } else {
            // Reached only on success (response 0), because every failure is either the -1011 case
            // or the first branch.
            sendPurchaseOperation(ownedItem, service);
        }

    }

    /**
     * Requires a non-null ownedItem, which is dereferenced at once; it is reached only on a
     * successful purchase.
     */
    private void sendPurchaseOperation(Purchase ownedItem, LorsaviaService service) {
        // The end-user has successfully purchased the in-app product.
        LogWrapper.d(logTag, "Purchase succeeded:" + ownedItem.getSku());
        LogWrapper.d(logTag, "ownedItem.sku:" + ownedItem.getSku());
        LogWrapper.d(logTag, "ownedItem.developerpayload:" + ownedItem.getDeveloperPayload());
        LogWrapper.d(logTag, "ownedItem.orderid:" + ownedItem.getOrderId());
        LogWrapper.d(logTag, "ownedItem.originaljson:" + ownedItem.getOriginalJson());
        LogWrapper.d(logTag, "ownedItem.signature:" + ownedItem.getSignature());
        LogWrapper.d(logTag, "ownedItem.token:" + ownedItem.getToken());
        LogWrapper.d(logTag, "ownedItem.purchasestate:" + ownedItem.getPurchaseState());
        LogWrapper.d(logTag, "ownedItem.purchasetime:" + ownedItem.getPurchaseTime());

        // The operation is built with activity.getLorsaviaService(), while the queueing below uses
        // the service passed in; both come from the same activity call. It also carries the Google
        // account from PurchaseHelper.
        WSInAppPurchaseOperation wsInAppPurchaseOperation = WSInAppPurchaseOperation
                .createPurchaseOperation(activity.getApplicationContext(), activity
                        .getLorsaviaService(), activity, ownedItem.getOriginalJson(), ownedItem
                        .getSignature(), ownedItem.getSku(), ownedItem.getToken(), null, null,
                        ownedItem.getOrderId(), PurchaseHelper.getGoogleAccount());

        if (service != null) {
            service.addOperationToFrontOfQueue(wsInAppPurchaseOperation, this);
        }
    }

    @Override
    public void onQueryInventoryFinished(IabResult result, Inventory inv) {
        LorsaviaService service = activity.getLorsaviaService();
        // An inventory failure is reported the same way as a purchase failure: an error operation
        // with only the message and device info.
        if (result.isFailure()) {
            LogWrapper.d(logTag, "googlePlayInventoryFinishedListener failed");

            WSInAppPurchaseErrorOperation wsInAppPurchaseOperation = WSInAppPurchaseErrorOperation
                    .createPurchaseErrorOperation(LorsaviaApplication.getAppContext(),
                            service, activity, null, null, null, null, null,
                            null, result.getMessage() + " " + ExceptionHandler.getDeviceInfo());
            if (service != null) {
                service.addOperationToFrontOfQueue(wsInAppPurchaseOperation, this);
            }
        } else {
            if (restoreMode) {
                restorePurchases(inv);

                // Turn off restore mode because we've already done this
                restoreMode = false;
                // The restore dialog is hidden only when the activity is an InAppPurchaseActivity;
                // other activities are left as they are.
                if (activity != null && activity instanceof InAppPurchaseActivity) {
                    ((InAppPurchaseActivity) activity).hideRestoreDialog();
                }
            } else {
                /*
                 * Compare the product map with the products from google. If any products are not
                 * found in the google store, remove them from our map
                 */
                PurchaseHelper purchaseHelper = PurchaseHelper.getInstance();
                // The keys are copied into a separate set so that removeProductForId can change
                // the product map without altering the collection being iterated.
                Set<String> keys = new HashSet<String>();
                keys.addAll(purchaseHelper.getProductMap().keySet());

                for (String key : keys) {
                    // For example, with map keys A and B and inventory details only for A, B is
                    // removed and A stays.
                    if (!inv.hasDetails(key)) {
                        purchaseHelper.removeProductForId(key);
                        LogWrapper.d(logTag,
                                "Removing product not found in googleplay : productid " + key);
                    }
                }

                // With a subscriber id, restore runs now; without one, the request is only
                // recorded on the app object through setGoogleRestoreRequested(true).
                if (activity.getLorsaviaApp().getSubscriberId() != null) {
                    LogWrapper.d(logTag, "found subscriberid - calling restore cancel");
                    restorePurchases(inv);
                } else {
                    LogWrapper.d(logTag, "found subscriberid not found- restore later");
                    activity.getLorsaviaApp().setGoogleRestoreRequested(true);
                }

            }
        }
    }

    /**
     * Queues a restore operation for each owned purchase the rule below allows, then decides from
     * the first subscription found whether to queue a cancel.
     */
    private void restorePurchases(Inventory inv) {
        List<Purchase> ownedItems = inv.getAllPurchases();

        LorsaviaService service = activity.getLorsaviaService();
        Purchase subscription = null;

        for (Purchase ownedItem : ownedItems) {
            // test if subscription
            boolean isSubscription = false;
            String ownedItemType = ownedItem.getItemType();
            // Only an exact "subs" item type counts as a subscription; any other type is restored
            // as a one-off purchase.
            isSubscription = ownedItemType.equals("subs") ? true : false;
            LogWrapper.d(logTag, "owneditem is subscription:" + isSubscription);

            // Only the first subscription is kept, and the auto-renew check after the loop looks
            // at that one alone.
            if (subscription == null && isSubscription) {
                subscription = ownedItem;
            }

            LogWrapper.d(logTag, "ownedItem.sku:" + ownedItem.getSku());
            LogWrapper.d(logTag, "ownedItem.developerpayload:" + ownedItem.getDeveloperPayload());
            LogWrapper.d(logTag, "ownedItem.orderid:" + ownedItem.getOrderId());
            LogWrapper.d(logTag, "ownedItem.originaljson:" + ownedItem.getOriginalJson());
            LogWrapper.d(logTag, "ownedItem.signature:" + ownedItem.getSignature());
            LogWrapper.d(logTag, "ownedItem.token:" + ownedItem.getToken());
            LogWrapper.d(logTag, "ownedItem.purchasestate:" + ownedItem.getPurchaseState());
            LogWrapper.d(logTag, "ownedItem.purchasetime:" + ownedItem.getPurchaseTime());

            // purchasetime in ms - convert to Date
            Date purchaseDate = new Date(ownedItem.getPurchaseTime());

            /*
             * If this is a subscription check if we need to restore it. If we have an existing
             * subscription in the provider system, then we don't need to restore it.
             */
            if (!isSubscription
                    || (isSubscription && !(AuthenticationHelper.hasCurrentInAppSubscription()))) {
                // Restore operations pass the SKU, token, purchase date, developer payload and
                // order id, with the first two data fields null.
                WSInAppPurchaseOperation wsInAppPurchaseOperation = WSInAppPurchaseOperation
                        .createRestoreOperation(LorsaviaApplication.getAppContext(),
                                service, activity, null, null,
                                ownedItem.getSku(), ownedItem.getToken(), purchaseDate,
                                ownedItem.getDeveloperPayload(), ownedItem.getOrderId());
                if (service != null) {
                    service.addOperationToFrontOfQueue(wsInAppPurchaseOperation, this);
                }
            }
        }

        /*
         * If there is a subscription and it is set to autorenewing, then we don't want to cancel
         * what's in the provider system If there is no subscription or it's set to
         * non-autorenewing, we need to cancel what's on the provider system
         */
        if (subscription == null || !subscription.getAutoRenewing()) {
            cancelSubscription(service);
        }
    }

    /**
     * Queues a cancel only when a current in-app subscription exists and PurchaseHelper holds a
     * subscription product whose id names the SKU.
     */
    private void cancelSubscription(LorsaviaService service) {
        /*
         * If there's an existing subscription, then issue a cancel for it. In order to know which
         * Sku we're cancelling, get the product from the product map
         */
        if (AuthenticationHelper.hasCurrentInAppSubscription()) {
            InAppProductData subscriptionProduct = PurchaseHelper.getInstance()
                    .getSubscriptionProduct();
            // With no subscription product in the map, nothing is cancelled and nothing is logged.
            if (subscriptionProduct != null) {
                WSInAppPurchaseOperation wsInAppPurchaseOperation = WSInAppPurchaseOperation
                        .createCancelSubscriptionOperation(LorsaviaApplication.getAppContext(),
                                service, activity, null, null, subscriptionProduct.getProductId(),
                                null, null);
                if (service != null) {
                    service.addOperationToFrontOfQueue(wsInAppPurchaseOperation, this);
                }
            }
        }
    }
}
