/*
 * Holds the app's single store of in-app product data and routes purchases either to the Amazon
 * PurchasingService or to a lazily built Google Play IabHelper, chosen by
 * LorsaviaApplication.isAmazonApp(). The product list arrives through requestProductList and is
 * stored by setProductList, which rebuilds productMap and subscriptionProduct. Lookups
 * (getProductId, getProductForId) and Google inventory queries read that shared state, so they
 * only find products once a list has been set. Every Google operation first obtains the helper
 * through getGooglePlayHelper, which starts billing setup on first use and reuses it until
 * disposeGooglePlayHelper clears it.
 */
package com.lorsavia.android.SoundAndPicture.ecommerce;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Context;

import com.amazon.device.iap.PurchasingService;
import com.amazon.device.iap.model.RequestId;
import com.lorsavia.android.SoundAndPicture.LorsaviaApplication;
import com.lorsavia.android.SoundAndPicture.activities.LorsaviaActivity;
import com.lorsavia.android.SoundAndPicture.ecommerce.googleplay.GooglePurchaseHelper;
import com.lorsavia.android.SoundAndPicture.ecommerce.googleplay.IabHelper;
import com.lorsavia.android.SoundAndPicture.ecommerce.googleplay.IabResult;
import com.lorsavia.android.SoundAndPicture.service.ServiceDelegate;
import com.lorsavia.android.SoundAndPicture.service.LorsaviaService;
import com.lorsavia.android.SoundAndPicture.service.operations.ServiceOperation;
import com.lorsavia.android.SoundAndPicture.service.operations.json.WSInAppProductListOperation;
import com.lorsavia.android.SoundAndPicture.util.LogWrapper;
import com.lorsavia.android.SoundAndPicture.util.Tracker;
import com.lorsavia.webreader.view.data.response.DocumentMetadata;
import com.lorsavia.webreader.view.data.response.DocumentProductData;
import com.lorsavia.webreader.view.data.response.InAppProductData;
import com.lorsavia.webreader.view.data.response.InAppProductsMetadata;

import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class PurchaseHelper {

    public static final String SUBSCRIPTION = "subscription";
    public static final String SINGLE_ISSUE = "single_issue";
    private static final String LOG_TAG = "PurchaseHelper";
    private static final String GOOGLE_ACCOUNT_TYPE = "com.google";
    /**
     * Created lazily by getInstance and never reset, so every caller shares the product list, map
     * and billing helper held below.
     */
    private static PurchaseHelper instance;

    // used for storing information about the entire set of In-App products
    private InAppProductsMetadata productMetadata;


    /**
     * Stays null until setProductList receives a non-null list; hasProductList and
     * requestProductList use that null as the not-loaded-yet signal.
     */
    private List<DocumentProductData> productList;
    /**
     * Keyed by product id and rebuilt from productList on every setProductList, so it mirrors the
     * list except after removeProductForId trims both.
     */
    private HashMap<String, InAppProductData> productMap;
    /**
     * Points at the last product of type SUBSCRIPTION seen by setProductList, or whatever
     * setSubscriptionProduct stored.
     */
    private InAppProductData subscriptionProduct;
    private long requestTimeStamp;
    private long expiryTimeStamp;
    private ServiceDelegate baseDelegate = null;
    /**
     * Built and set up on first use by getGooglePlayHelper and cleared by disposeGooglePlayHelper.
     */
    private IabHelper googlePlayHelper;
    // a map of request ids to product ids
    public Map<RequestId, String> requestIds = new HashMap<>();

    public Map<String, List<String>> restoredProductList = new HashMap<>();


    private PurchaseHelper() {
    }

    /**
     * The first call creates the instance and later calls return the same object, so state
     * survives across activities.
     */
    public static PurchaseHelper getInstance() {
        if (instance == null) {
            instance = new PurchaseHelper();
        }
        return instance;
    }

    /**
     * Initiate an in-app purchase for a given document and product type.
     *
     * @param activity
     * @param document
     * @param productType
     */
    public void initiatePurchase(LorsaviaActivity activity, DocumentMetadata document, String productType) {
        // figue out the product id from inapp products list
        String productId = getProductId(document, productType);
        LogWrapper.d(LOG_TAG, "initiatePurchase for productId: " + productId);

        // Amazon needs a resolved id and skips the call when none matched, while the Google branch
        // is reached even when getProductId returned null.
        if (LorsaviaApplication.isAmazonApp()) {
            if (productId != null) {
                initiateAmazonPurchase(productId);
            } else {
                LogWrapper.w(LOG_TAG, "not calling initiateAmazonPurchase: productId is null");
            }
        } else {
            initiateGooglePurchase(activity, productId, productType);
        }
    }

    /**
     * Initiate an in-app purchase for a given product.
     *
     * @param productId
     * @param isSubscription
     */
    public void initiatePurchase(LorsaviaActivity activity, String productId, boolean isSubscription) {
        // Maps the flag onto the same type strings that getProductId compares against, so both
        // overloads reach initiateGooglePurchase with a consistent productType.
        String productType = isSubscription ? SUBSCRIPTION : SINGLE_ISSUE;
        if (productId == null) {
            LogWrapper.w(LOG_TAG, "Not initiating purchase: productId is null!");
        } else {
            LogWrapper.d(LOG_TAG, "initiating purchase for productId: " + productId + " isSubscription: " + isSubscription);
            if (LorsaviaApplication.isAmazonApp()) {
                initiateAmazonPurchase(productId);
            } else {
                initiateGooglePurchase(activity, productId, productType);
            }
        }
    }

    private void initiateGooglePurchase(final LorsaviaActivity activity, final String productId, final String productType) {
        LogWrapper.d(LOG_TAG, "initiateGooglePurchase for " + productId);
        // Calling getGooglePlayHelper() here creates the helper and starts setup if none exists
        // yet, so the listener call below finds a non-null helper.
        final GooglePurchaseHelper googlePurchaseHelper = new GooglePurchaseHelper(getGooglePlayHelper(), activity, productId);

        // Both branches wait for setup through a listener and differ only in the launch call:
        // subscription flow versus one-time purchase flow, each with request code 0 and the hashed
        // account from getGoogleAccount.
        if (productType.equals(SUBSCRIPTION)) {
            getGooglePlayHelper(new IabHelper.OnIabSetupFinishedListener() {
                @Override
                public void onIabSetupFinished(IabResult result) {
                    if (result.isSuccess()) {
                        getGooglePlayHelper().launchSubscriptionPurchaseFlow(activity, productId, 0, googlePurchaseHelper, getGoogleAccount());
                    } else {
                        LogWrapper.w(LOG_TAG, "IapSetup ERROR");
                    }
                }
            });
        } else {
            getGooglePlayHelper(new IabHelper.OnIabSetupFinishedListener() {
                @Override
                public void onIabSetupFinished(IabResult result) {
                    if (result.isSuccess()) {
                        getGooglePlayHelper().launchPurchaseFlow(activity, productId, 0, googlePurchaseHelper, getGoogleAccount());
                    } else {
                        LogWrapper.w(LOG_TAG, "IapSetup ERROR");
                    }
                }
            });
        }
    }

    /**
     * Initiate an InAppPurchase request of Amazon
     */
    public void initiateAmazonPurchase(String productId) {
        LogWrapper.d(LOG_TAG, "initiateAmazonPurchase for " + productId);
        // Tracking runs before the null check, so a null productId is still counted as a purchase
        // screen.
        Tracker.trackInAppPurchaseScreen();

        if (productId != null) {
            // The RequestId returned by the Amazon service is stored against the product id so
            // that a later response carrying that id can be tied back to the product requested.
            RequestId requestId = PurchasingService.purchase(productId);
            LogWrapper.d(LOG_TAG, "initiateAmazonPurchase received requestId " + requestId);

            requestIds.put(requestId, productId);
        } else {
            LogWrapper.e(LOG_TAG, "Null productId!");
        }
    }

    public Map getProductMap() {
        return productMap;
    }

    /**
     * Set the list of products and create the productMap.
     *
     * @param aList list of DocumentProductData
     */
    public synchronized void setProductList(List<DocumentProductData> aList) {
        // A null list is ignored and leaves the previous list, map and subscription product
        // untouched.
        if (aList != null) {
            this.productList = aList;
            // setup the product map
            this.productMap = new HashMap<>();
            // Duplicate product ids across documents overwrite earlier map entries, so the last
            // one wins; subscriptionProduct is only replaced when a subscription is found, keeping
            // an older value otherwise.
            for (DocumentProductData documentProductData : this.productList) {
                List<InAppProductData> products = documentProductData.getProducts();
                for (InAppProductData inAppProductData : products) {
                    productMap.put(inAppProductData.getProductId(), inAppProductData);
                    // Case-sensitive here, unlike getProductId, which compares types with
                    // equalsIgnoreCase.
                    if (inAppProductData.getProductType().equals(SUBSCRIPTION)) {
                        subscriptionProduct = inAppProductData;
                    }
                }
            }
        }
    }

    /**
     * Return the product list
     *
     * @return - the list of all InAppProducts for the series.
     */
    public List<DocumentProductData> getProductList() {
        return productList;
    }

    /**
     * Initiate the inventory query request to Google Play.
     */
    public void initiateGooglePlayInventory(LorsaviaActivity activity) {
        LogWrapper.d(LOG_TAG, "initiateGooglePlayInventory");
        ArrayList<String> productIds = new ArrayList<String>();
        // Every product id known from the loaded list is sent, so the inventory reflects only
        // products set through setProductList.
        productIds.addAll(productMap.keySet());
        // Failures while building the helper or starting the query are printed and swallowed, so
        // the caller gets no signal that no inventory will arrive.
        try {
            GooglePurchaseHelper purchaseHelper = new GooglePurchaseHelper(getGooglePlayHelper(), activity, null);
            getGooglePlayHelper().queryInventoryAsync(true, productIds, purchaseHelper);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Are there any products in the list?
     *
     * @return true if list is non-null; false otherwise.
     */
    public boolean hasProductList() {
        return productList != null;
    }


    /**
     * Helper method to request the product list
     *
     * @param centralService
     * @param serviceDelegate
     * @param context
     */
    public void requestProductList(LorsaviaService centralService, ServiceDelegate serviceDelegate, Context context) {
        // Only fires while no list is stored; calls made before the response arrives each queue
        // another operation, placed at the front so the list loads ahead of pending work.
        if (productList == null) {
            //create the operation
            ServiceOperation operation = WSInAppProductListOperation.createProductListOperation(context, centralService, serviceDelegate);
            LogWrapper.d(LOG_TAG, "requestProdcutList: adding " + operation.getUrl());
            //add operation to the central service
            centralService.addOperationToFrontOfQueue(operation, this);
        }
    }

    /**
     * Look up inapp product data.
     *
     * @param productId
     * @return InAppProductData for the given product id.
     */
    public InAppProductData getProductForId(String productId) {
        InAppProductData result = null;
        // Returns null both when the list is not loaded and when the id is unknown, so callers
        // cannot tell those cases apart.
        if ((productMap != null) && (productId != null)) {
            result = productMap.get(productId);
        }
        return result;
    }

    /**
     * Removes product for id, so it isn't used again
     *
     * @param productId
     */
    public synchronized void removeProductForId(String productId) {
        if ((productMap != null) && (productId != null)) {
            // The product is dropped from the map first, then from the first document entry whose
            // URL equals the removed product's URL; subscriptionProduct is not touched.
            InAppProductData productToRemove = productMap.remove(productId);


            Iterator<DocumentProductData> iterator = productList.iterator();

            while (iterator.hasNext()) {
                DocumentProductData dp = iterator.next();
                // Stops at the first matching document URL, so if several entries share a URL only
                // the first one's product list is searched.
                if (dp.getDocumentUrl().equals(productToRemove.getDocumentUrl())) {
                    List<InAppProductData> products = dp.getProducts();
                    LogWrapper.d(LOG_TAG, "removing invalid product id: " + productToRemove.getProductId());
                    products.remove(productToRemove);
                    break;
                }

            }
        }
    }

    /**
     * This method returns a productId for the given document
     * and productType.  It is intended to be used when the Sound and
     * Picture application is initiating a purchase operation.
     *
     * @param document
     * @param productType
     * @return productId suitable for making an in-app purchase request.
     */
    public String getProductId(DocumentMetadata document, String productType) {
        String result = null;

        if ((productList != null) && (document != null) && (productType != null)) {
            // look for a matching product
            for (DocumentProductData documentProductData : productList) {
                // Documents are matched by URL; a single issue must also have the same documentId
                // (compared with ==), while any subscription product of that document matches. For
                // example a document at URL u with products [subscription A, single_issue B for
                // documentId 7] returns A for "SUBSCRIPTION" and B for "single_issue" with
                // documentId 7.
                if (documentProductData.getDocumentUrl().equals(document.getUrl())) {
                    for (InAppProductData inAppProductData : documentProductData.getProducts()) {
                        LogWrapper.d(LOG_TAG, "Found productId " + inAppProductData.getProductId() + " with productType " + inAppProductData.getProductType());
                        // is this the product we're looking for?
                        if ((productType.equalsIgnoreCase(SINGLE_ISSUE)
                                && (inAppProductData.getDocumentId() == document.getDocumentId())
                                && inAppProductData.getProductType().equalsIgnoreCase(productType))
                                || (productType.equalsIgnoreCase(SUBSCRIPTION)
                                && inAppProductData.getProductType().equalsIgnoreCase(productType))) {
                            LogWrapper.d(LOG_TAG, "Returning productId " + inAppProductData.getProductId() + " for productType " + productType);
                            result = inAppProductData.getProductId();
                            break;
                        }
                    }
                    // The outer loop stops at the first document that yields a match; a matching
                    // URL with no suitable product lets the search continue to later entries.
                    if (result != null) {
                        break;
                    }
                }
            }
        }
        // A null result is logged and returned as is, including when the list, document or type
        // was null.
        if (result == null) {
            LogWrapper.w(LOG_TAG, "getProductId: could not get productId for document: " + document + " productType: " + productType);
        }
        return result;
    }

    public ServiceDelegate getBaseDelegate() {
        LogWrapper.d(LOG_TAG, "getBaseDelegate: " + baseDelegate);
        return baseDelegate;
    }

    /**
     * Save a reference to delegate for later re-use.
     *
     * @param baseDelegate
     */
    public void setBaseDelegate(ServiceDelegate baseDelegate) {
        LogWrapper.d(LOG_TAG, "setBaseDelegate: " + baseDelegate);
        this.baseDelegate = baseDelegate;
    }

    /**
     * This method adds the test products to the list of InAppProducts.
     * Useful for confirming the basic functionality of the in-app purchase
     * billing.
     *
     * @param productList
     */

    private void addTestProducts(List<InAppProductData> productList) {
        // Each entry uses the same string for id and basename; these products are only added to
        // the list the caller passes in, not to productMap.
        InAppProductData testProduct = new InAppProductData();
        testProduct.setProductId("com.lorsavia.android.SoundAndPicture.subscription.year1");
        testProduct.setBasename("com.lorsavia.android.SoundAndPicture.subscription.year1");
        testProduct.setProductType("com.lorsavia.android.SoundAndPicture");
        productList.add(testProduct);

        testProduct = new InAppProductData();
        testProduct.setProductId("android.test.purchased");
        testProduct.setBasename("android.test.purchased");
        testProduct.setProductType("static-test");
        productList.add(testProduct);

        testProduct = new InAppProductData();
        testProduct.setProductId("android.test.canceled");
        testProduct.setBasename("android.test.canceled");
        testProduct.setProductType("static-test");
        productList.add(testProduct);

        testProduct = new InAppProductData();
        testProduct.setProductId("android.test.item unavailable");
        testProduct.setBasename("android.test.item unavailable");
        testProduct.setProductType("static-test");
        productList.add(testProduct);

        testProduct = new InAppProductData();
        testProduct.setProductId("android.test.refunded");
        testProduct.setBasename("android.test.refunded");
        testProduct.setProductType("static-test");
        productList.add(testProduct);

    }


    public InAppProductData getSubscriptionProduct() {
        return subscriptionProduct;
    }

    public void setSubscriptionProduct(InAppProductData subscriptionProduct) {
        this.subscriptionProduct = subscriptionProduct;
    }

    /**
     * The first branch runs only when no helper exists: it creates one and starts setup with
     * either the caller's listener or a default that just logs the outcome.
     */
    public IabHelper getGooglePlayHelper(IabHelper.OnIabSetupFinishedListener listener) {
        if (googlePlayHelper == null) {
            synchronized (PurchaseHelper.this) {
                // Setup needs a listener, so a logging-only one is used when the caller gives
                // none, as getGooglePlayHelper() always does.
                if (listener == null) {
                    listener = new IabHelper.OnIabSetupFinishedListener() {
                        @Override
                        public void onIabSetupFinished(IabResult result) {
                            if (!result.isSuccess()) {
                                LogWrapper.d(LOG_TAG, "In-app Billing setup failed: " + result);
                            } else {
                                LogWrapper.d(LOG_TAG, "In-app Billing is set up OK");
                            }
                        }
                    };
                }

                // Built from the application context rather than an activity, so the helper can
                // outlive the activity that first requested it.
                googlePlayHelper = new IabHelper(LorsaviaApplication.getAppContext(), null);
                googlePlayHelper.startSetup(listener);
            }
        } else {
            // For an existing helper, a finished setup is reported to the listener right away with
            // a result built from code 0 and "all set" instead of rerunning setup; with no
            // listener nothing happens beyond returning the helper.
            if (googlePlayHelper.isSetupDone() && (listener != null)) {
                listener.onIabSetupFinished(new IabResult(0, "all set"));
            } else if (listener != null) {
                // Setup is still running: the listener hears its outcome when it ends.
                googlePlayHelper.startSetup(listener);
            }
        }
        return googlePlayHelper;
    }

    public IabHelper getGooglePlayHelper() {
        // With a null listener this only creates and starts the helper on first use; on later
        // calls it returns the existing helper without notifying anything.
        return getGooglePlayHelper(null);
    }

    public void disposeGooglePlayHelper() {
        if (googlePlayHelper != null) {
            googlePlayHelper.dispose();
        }
        // Cleared even when already null, so the next getGooglePlayHelper call builds a fresh
        // helper and runs setup again.
        googlePlayHelper = null;
    }

    public void restoreGoogleProducts(final LorsaviaActivity activity) {
        LogWrapper.d(LOG_TAG, "restoring google products");
        GooglePurchaseHelper purchaseHelper = new GooglePurchaseHelper(getGooglePlayHelper(), activity, null);
        purchaseHelper.setRestoreMode(true);
        // Unlike initiateGooglePlayInventory, this query passes false and no product id list, and
        // the helper is in restore mode before the query starts.
        getGooglePlayHelper().queryInventoryAsync(false, null, purchaseHelper);
    }

    public static String getGoogleAccount() {
        String result = null;
        try {
            String possibleEmail = null;
            // Only the first account of the Google type is used; with no such account the method
            // returns null.
            Account[] accounts = AccountManager.get(LorsaviaApplication.getAppContext()).getAccountsByType(GOOGLE_ACCOUNT_TYPE);
            if (accounts != null && accounts.length > 0) {
                possibleEmail = accounts[0].name;
                LogWrapper.d(LOG_TAG, "Account found:" + possibleEmail);
            }
            if (possibleEmail != null) {
                // The account name is not returned as is: its SHA1 digest, written as lowercase
                // hex, becomes the value passed to the launch flows; any failure is logged and
                // yields null.
                MessageDigest digest = MessageDigest.getInstance("SHA1");
                digest.reset();
                digest.update(possibleEmail.getBytes());
                byte[] hash = digest.digest();

                String hex = "";
                for (int j = 0; j < hash.length; j++) {
                    // Adding 0x100 forces three hex digits and substring(1) drops the leading "1",
                    // giving exactly two digits per byte: 0x0A gives 266, "10a", then "0a"; a byte
                    // of -1 gives 255 + 256 = 511, "1ff", then "ff". A 20-byte digest therefore
                    // yields 40 characters.
                    hex = hex + Integer.toString((hash[j] & 0xFF) + 0x100, 16).substring(1);
                }
                result = hex;
            }
        } catch (Exception e) {
            LogWrapper.d(LOG_TAG, "failed to fetch account:" + e.getMessage());
            e.printStackTrace();
        }
        return result;
    }


    public InAppProductsMetadata getProductMetadata() {
        return productMetadata;
    }

    public void setProductMetadata(InAppProductsMetadata productsMetadata) {
        this.productMetadata = productsMetadata;
    }
}
