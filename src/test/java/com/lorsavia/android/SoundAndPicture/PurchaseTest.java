/*
 * Tests the purchase helper against PlayBillingStandIn and the content server, which records every
 * request to an endpoint as a map of its fields; rec and count read those records. catalogue loads
 * the product list through the service and hands it to the helper. screen builds the purchase
 * activity and waits for its service before loading the catalogue. buy starts a purchase, waits
 * until the activity launches a new purchase screen, and then returns the billing service's stored
 * answer to it. PlayBillingStandIn.setPaid and reset decide whether a purchase succeeds and what
 * Play reports as owned. Together these cover product lookup per document, Google purchases and
 * restores, inventory pruning, the restore button, the Amazon path and account hashing.
 */
package com.lorsavia.android.SoundAndPicture;

import static com.lorsavia.android.SoundAndPicture.ecommerce.PurchaseHelper.SINGLE_ISSUE;
import static com.lorsavia.android.SoundAndPicture.ecommerce.PurchaseHelper.SUBSCRIPTION;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Dialog;
import android.content.Intent;

import com.android.vending.billing.PlayBillingStandIn;
import com.lorsavia.android.SoundAndPicture.activities.InAppPurchaseActivity;
import com.lorsavia.android.SoundAndPicture.activities.LorsaviaTabActivity;
import com.lorsavia.android.SoundAndPicture.ecommerce.PurchaseHelper;
import com.lorsavia.android.SoundAndPicture.service.LorsaviaService;
import com.lorsavia.android.SoundAndPicture.service.operations.json.WSCollectionOperation;
import com.lorsavia.android.SoundAndPicture.util.ExceptionHandler;
import com.lorsavia.webreader.view.data.response.DocumentMetadata;
import com.lorsavia.webreader.view.data.response.InAppProductsMetadata;

import contentserver.ContentServer;

import java.util.List;
import java.util.Map;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class PurchaseTest {
    private static final String SPRING = "com.example.issue.spring2026";
    private static final String YEARLY = "com.example.subscription.yearly";
    private static final String BUY = "WSInAppPurchase.json";
    private LorsaviaApplication app;
    private LorsaviaService service;
    private PurchaseHelper helper;
    /**
     * A document with id 101 and the spring issue's URL, which the catalogue maps to the SPRING
     * product.
     */
    private final DocumentMetadata spring = Host.document(101, "/issues/spring-2026");

    @Before
    public void setUp() throws Exception {
        service = Host.install();
        app = (LorsaviaApplication) RuntimeEnvironment.getApplication();
        // Cleared after install, so the records hold only requests made by this test.
        ContentServer.clearRecorded();
        helper = PurchaseHelper.getInstance();
    }

    private static List<Map<String, String>> rec(String endpoint) {
        return ContentServer.recorded(endpoint);
    }

    /** The catalogue, fetched from the store as the app does. */
    private void catalogue() {
        Host.Recorder answer = new Host.Recorder();
        helper.requestProductList(service, answer, app);
        Host.waitFor(() -> answer.finished.size() == 1);
        // The helper keeps the document products of the single reply.
        helper.setProductList(((InAppProductsMetadata) answer.finished.get(0)).getDocumentProducts());
    }

    private void loadCollection() {
        Host.Recorder answer = new Host.Recorder();
        service.addOperationToQueue(WSCollectionOperation.createCollectionOperation(app, service, answer), answer);
        Host.waitFor(() -> answer.finished.size() == 1);
    }

    private InAppPurchaseActivity screen() {
        InAppPurchaseActivity activity = Robolectric.buildActivity(InAppPurchaseActivity.class).setup().get();
        // The purchase calls below use the activity's bound service, which is set only after
        // binding completes.
        Host.waitFor(() -> activity.getLorsaviaService() != null);
        catalogue();
        return activity;
    }

    /** Starts a purchase and finishes Play's purchase screen once it shows. */
    private void buy(InAppPurchaseActivity activity, String type) {
        ShadowActivity shadow = shadowOf(activity);
        // The request object is compared by reference, since each launch records a new one; this
        // also works for the first buy, when the previous request is null.
        ShadowActivity.IntentSenderRequest before = shadow.getLastIntentSenderRequest();
        helper.initiatePurchase(activity, spring, type);
        // Waiting is needed because initiatePurchase reaches the purchase screen through the
        // service, not at once.
        Host.waitFor(() -> shadow.getLastIntentSenderRequest() != before);
        Host.finishPurchaseScreen(activity);
    }

    private static long count(String endpoint, String action, String sku) {
        // Counts one endpoint's records that carry both the given action and the given sku.
        return rec(endpoint).stream().filter(r -> action.equals(r.get("action")) && sku.equals(r.get("sku"))).count();
    }

    @Test
    public void catalogueMapsProductsAndFindsThemPerDocument() {
        catalogue();
        // Three products in all: the yearly subscription and two single issues.
        assertEquals(3, helper.getProductMap().size());
        assertEquals(YEARLY, helper.getSubscriptionProduct().getProductId());
        assertEquals(SPRING, helper.getProductId(spring, SINGLE_ISSUE));
        assertEquals("com.example.issue.summer2026", helper.getProductId(Host.document(102, "/issues/summer-2026"), SINGLE_ISSUE));
        // For a subscription the document does not matter; the subscription product comes back.
        assertEquals(YEARLY, helper.getProductId(spring, SUBSCRIPTION));
        helper.removeProductForId(SPRING);
        assertNull(helper.getProductForId(SPRING));
        // Removing a product also removes it from the list the catalogue came from, which leaves
        // one entry there.
        assertEquals(1, helper.getProductList().get(0).getProducts().size());
        assertNull(helper.getProductId(spring, SINGLE_ISSUE));
    }

    @Test
    public void singleIssueRulesNeedTheDocumentsIdAndUrl() {
        catalogue();
        // A single issue needs both the document id and the URL to match: a matching URL with id
        // 102 finds nothing.
        assertNull("same url, other document", helper.getProductId(Host.document(102, "/issues/spring-2026"), SINGLE_ISSUE));
        assertNull("no products", helper.getProductId(Host.document(101, "/issues/none"), SINGLE_ISSUE));
        assertNull(helper.getProductId(null, SINGLE_ISSUE));
        // The purchase type is compared without regard to case.
        assertEquals("any case", SPRING, helper.getProductId(spring, "SINGLE_ISSUE"));
    }

    @Test
    public void googlePurchaseReportsFailureThenPurchaseThenRestoresOwned() throws Exception {
        InAppPurchaseActivity activity = screen();
        // Not yet paid, so Play answers with a cancellation: one error record, and no purchase
        // record.
        buy(activity, SINGLE_ISSUE);
        Host.waitFor(() -> rec("WSInAppPurchaseError.json").size() == 1);
        // The error text is "User cancelled " followed by the device info.
        assertEquals("User cancelled " + ExceptionHandler.getDeviceInfo(), rec("WSInAppPurchaseError.json").get(0).get("error"));
        assertTrue(rec(BUY).isEmpty());

        // A Google account is added so that the purchase carries an account hash; setPaid makes
        // the next purchase succeed.
        shadowOf(AccountManager.get(app)).addAccount(new Account("reader@example.com", "com.google"));
        PlayBillingStandIn.setPaid(true);
        buy(activity, SUBSCRIPTION);
        Host.waitFor(() -> rec(BUY).size() == 1);
        Intent paid = PlayBillingStandIn.lastBuyResultData();
        JSONObject receipt = new JSONObject(paid.getStringExtra("INAPP_PURCHASE_DATA"));
        // Each field the server receives is checked against Play's answer: receipt JSON,
        // signature, token and order id, plus the hashed account.
        Map<String, String> sent = rec(BUY).get(0);
        assertEquals("purchase", sent.get("action"));
        assertEquals(YEARLY, sent.get("sku"));
        assertEquals(receipt.toString(), sent.get("receipt"));
        assertTrue("bought as a subscription", receipt.getBoolean("autoRenewing"));
        assertEquals(paid.getStringExtra("INAPP_DATA_SIGNATURE"), sent.get("signature"));
        assertEquals(receipt.getString("purchaseToken"), sent.get("token"));
        assertEquals(receipt.getString("orderId"), sent.get("orderId"));
        assertEquals(PurchaseHelper.getGoogleAccount(), sent.get("account"));

        // Buying the subscription again sends a restore instead of another purchase, without any
        // new purchase screen.
        helper.initiatePurchase(activity, spring, SUBSCRIPTION);
        Host.waitFor(() -> rec(BUY).size() == 2);
        assertEquals("restore", rec(BUY).get(1).get("action"));
        assertEquals(YEARLY, rec(BUY).get(1).get("sku"));
    }

    @Test
    public void inventoryPrunesCatalogueAndRestoresOnceSubscriberIsKnown() {
        InAppPurchaseActivity activity = screen();
        // Details are given only for the spring issue and the yearly subscription, so the
        // inventory drops the summer product from the catalogue.
        PlayBillingStandIn.addSkuDetails(SPRING, "inapp", "1.99", "Spring");
        PlayBillingStandIn.addSkuDetails(YEARLY, "subs", "9.99", "Yearly");
        PlayBillingStandIn.setPaid(true);
        buy(activity, SINGLE_ISSUE);
        Host.waitFor(() -> rec(BUY).size() == 1);

        helper.initiateGooglePlayInventory(activity);
        // The inventory finds the owned spring issue but has no subscriber id yet, so it only
        // marks a restore as requested.
        Host.waitFor(() -> app.isGoogleRestoreRequested());
        assertEquals(2, helper.getProductMap().size());
        assertNull(helper.getProductId(Host.document(102, "/issues/summer-2026"), SINGLE_ISSUE));
        Host.settle();
        assertEquals("no restore without a subscriber", 0, count(BUY, "restore", SPRING));

        // A tab screen obtains the subscriber id, sends the pending restore and clears the flag.
        Robolectric.buildActivity(LorsaviaTabActivity.class).setup();
        Host.waitFor(() -> count(BUY, "restore", SPRING) == 1);
        assertFalse(app.isGoogleRestoreRequested());
        // The second record is that restore, and it carries the subscriber id.
        assertEquals(app.getSubscriberId(), rec(BUY).get(1).get("subscriberId"));

        // Now that the subscriber is known, the inventory restores directly: exactly one more
        // restore, two in all.
        helper.initiateGooglePlayInventory(activity);
        Host.waitFor(() -> count(BUY, "restore", SPRING) == 2);
        Host.settle();
        assertEquals("restored once by the tab screen", 2, count(BUY, "restore", SPRING));
    }

    /**
     * Clicks the restore button, checks that the progress dialog is up, then waits until it closes
     * and the counts reach the expected numbers; settle catches any extra request.
     */
    private Dialog restore(InAppPurchaseActivity activity, long restores, long cancels) {
        activity.findViewById(R.id.restore_button).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        Host.waitFor(() -> !dialog.isShowing() && count(BUY, "restore", SPRING) == restores
                && count(BUY, "cancel", YEARLY) == cancels);
        Host.settle();
        return dialog;
    }

    @Test
    public void restoreButtonRestoresOwnedAndCancelsLapsedSubscription() {
        InAppPurchaseActivity activity = screen();
        PlayBillingStandIn.setPaid(true);
        buy(activity, SUBSCRIPTION);
        buy(activity, SINGLE_ISSUE);
        Host.waitFor(() -> rec(BUY).size() == 2);
        // Loading the collection tells the app that the subscription is current.
        loadCollection();
        assertTrue(app.getCollection().isCurrentInAppSubscription());

        // Only the owned issue is restored; the current subscription is neither restored nor
        // cancelled.
        restore(activity, 1, 0);
        assertEquals(app.getString(R.string.purchase_restoring),
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        assertEquals("current subscription not restored", 0, count(BUY, "restore", YEARLY));
        assertEquals(0, count(BUY, "cancel", YEARLY));

        // Play now reports nothing owned; the restore cancels the subscription and the spring
        // restore count stays at one.
        PlayBillingStandIn.reset(); // the subscription lapsed on Play: nothing owned
        restore(activity, 1, 1);
        // Two purchases, one restore and one cancel.
        assertEquals(4, rec(BUY).size());
    }

    @Test
    public void amazonPurchaseIsTrackedAndMappedToItsRequest() {
        // An Amazon manufacturer sends purchases down the Amazon path instead of Google Play.
        ShadowBuild.setManufacturer("Amazon");
        InAppPurchaseActivity activity = screen();
        long tracked = ShadowLog.getLogsForTag("Tracker").size();
        helper.initiatePurchase(activity, spring, SINGLE_ISSUE);
        assertEquals(tracked + 1, ShadowLog.getLogsForTag("Tracker").size());
        // The purchase logs one "screen view: InAppPurchase" entry under the Tracker tag and maps
        // its request id to the Amazon sku.
        assertEquals("screen view: InAppPurchase", ShadowLog.getLogsForTag("Tracker").get((int) tracked).msg);
        assertEquals(1, helper.requestIds.size());
        assertEquals("amzn.issue.spring2026", helper.requestIds.values().iterator().next());

        // A document with no product adds nothing: no request id, no tracking and no Play screen.
        helper.initiatePurchase(activity, Host.document(103, "/issues/none"), SINGLE_ISSUE);
        assertEquals(1, helper.requestIds.size());
        assertEquals(tracked + 1, ShadowLog.getLogsForTag("Tracker").size());
        assertNull(shadowOf(activity).getLastIntentSenderRequest());
    }

    @Test
    public void googleAccountIsSha1OfFirstGoogleAccount() {
        // With no account, or with only a non-Google account, there is no hash.
        assertNull(PurchaseHelper.getGoogleAccount());
        AccountManager accounts = AccountManager.get(app);
        shadowOf(accounts).addAccount(new Account("someone@example.com", "com.other"));
        assertNull(PurchaseHelper.getGoogleAccount());
        shadowOf(accounts).addAccount(new Account("reader@example.com", "com.google"));
        shadowOf(accounts).addAccount(new Account("second@example.com", "com.google"));
        // With two Google accounts, the hash comes from the first one added.
        assertEquals("1c229468375e8ca9d9d8ed054106ec5911944cd2", PurchaseHelper.getGoogleAccount());
    }
}
