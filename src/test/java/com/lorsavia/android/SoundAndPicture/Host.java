/*
 * Plays the device's part in the app's tests. install() must run at the start of each test: it
 * resets the app's singletons, starts the content server and registers real service instances, so
 * that bindService calls from the app connect to them. Because Robolectric neither runs started
 * services nor drains the main looper on its own, waitFor alternates the two until a condition
 * holds. settle uses the same loop with a condition that only depends on time. document and
 * Recorder give the tests small metadata objects and a service callback that collects results.
 */
package com.lorsavia.android.SoundAndPicture;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;

import com.android.vending.billing.PlayBillingStandIn;
import com.lorsavia.android.SoundAndPicture.ecommerce.PurchaseHelper;
import com.lorsavia.android.SoundAndPicture.notification.adm.AdmHelper;
import com.lorsavia.android.SoundAndPicture.service.LorsaviaService;
import com.lorsavia.android.SoundAndPicture.service.ServiceDelegate;
import com.lorsavia.webreader.view.data.response.DocumentMetadata;
import com.lorsavia.webreader.view.data.response.WSBase;

import contentserver.ContentServer;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowApplication;

/**
 * The host's part, which a device would do: starts the content server, binds the app's service
 * and the Play Store stand-in, runs started services and finishes the purchase screen.
 */
public class Host {
    /**
     * The action the app binds with; install() registers the billing service under this action
     * together with the vending package.
     */
    public static final String BILLING_BIND = "com.android.vending.billing.InAppBillingService.BIND";

    public static LorsaviaService install() {
        // Started first, so that operations the app sends as soon as it binds already have a
        // server to answer them.
        ContentServer.start();
        // Cleared before any service or activity is created, so nothing cached by an earlier test
        // in the same JVM carries over.
        freshProcess(PurchaseHelper.class, AdmHelper.class);
        Application app = RuntimeEnvironment.getApplication();
        ShadowApplication shadow = shadowOf(app);
        LorsaviaService service = Robolectric.setupService(LorsaviaService.class);
        // Every bindService to LorsaviaService gets this instance's binder, so the app and the
        // returned service are the same object.
        shadow.setComponentNameAndServiceForBindService(new ComponentName(app, LorsaviaService.class), service.onBind(null));
        // Called before setting up the billing service, so each test starts from the state reset()
        // leaves behind, with nothing paid and nothing owned.
        PlayBillingStandIn.reset();
        PlayBillingStandIn play = Robolectric.setupService(PlayBillingStandIn.class);
        // Matched by action and package rather than by component, since the app's bind intent
        // names only those.
        shadow.setComponentNameAndServiceForBindServiceForIntent(new Intent(BILLING_BIND).setPackage("com.android.vending"),
                new ComponentName("com.android.vending", PlayBillingStandIn.class.getName()), play.onBind(null));
        return service;
    }

    /**
     * Each test is a new start of the app: its process-wide singletons begin empty.
     */
    private static void freshProcess(Class<?>... singletons) {
        try {
            for (Class<?> type : singletons) {
                // Every class passed in must declare a static field named instance; a missing
                // field fails the test through the AssertionError below.
                Field instance = type.getDeclaredField("instance");
                instance.setAccessible(true);
                // A null target is allowed because the field is static.
                instance.set(null, null);
            }
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    /**
     * Idles the main looper until the condition holds; operations answer from worker threads.
     */
    public static void waitFor(BooleanSupplier condition) {
        // Gives the app 10 seconds in all; the loop ends only by the condition holding or by a
        // timeout error.
        long end = System.currentTimeMillis() + 10000;
        while (true) {
            // Services are started before the looper is idled, so work they post is processed in
            // the same round and can satisfy the condition.
            runStartedServices();
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting");
            }
            try {
                // The short sleep gives worker threads time to answer before the next round.
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /**
     * Waits a short while for work that should not happen.
     */
    public static void settle() {
        // Waits 600 ms while still starting services and idling the looper, so an unwanted reply
        // would arrive now and be caught by the caller's next assertion.
        long end = System.currentTimeMillis() + 600;
        waitFor(() -> System.currentTimeMillis() > end);
    }

    /**
     * startService only records the call: starts each service that the app asked for.
     */
    @SuppressWarnings("unchecked")
    public static void runStartedServices() {
        ShadowApplication shadow = shadowOf(RuntimeEnvironment.getApplication());
        Intent intent;
        // Loops until the queue is empty; a service that starts another during startCommand is
        // picked up in the same pass.
        while ((intent = shadow.getNextStartedService()) != null) {
            if (intent.getComponent() == null) {
                continue; // a bind to the Play Store, which install() answers
            }
            try {
                Class<? extends Service> type = (Class<? extends Service>) Class.forName(intent.getComponent().getClassName());
                // Each service is created and started once, with no flags and start id 1.
                Robolectric.buildService(type, intent).create().startCommand(0, 1);
            } catch (ClassNotFoundException e) {
                throw new AssertionError(e);
            }
        }
    }

    /**
     * The Play Store's purchase screen: hands the stand-in's answer back to the activity.
     */
    public static void finishPurchaseScreen(Activity activity) {
        // The last request is the purchase screen the app launched; its request code routes the
        // billing service's stored result back to onActivityResult.
        ShadowActivity.IntentSenderRequest request = shadowOf(activity).getLastIntentSenderRequest();
        shadowOf(activity).callOnActivityResult(request.requestCode,
                PlayBillingStandIn.lastBuyResultCode(), PlayBillingStandIn.lastBuyResultData());
    }

    /**
     * Only the id and the URL are set, which is all the product lookups in the tests read.
     */
    public static DocumentMetadata document(long id, String url) {
        DocumentMetadata document = new DocumentMetadata();
        document.setDocumentId(id);
        document.setUrl(url);
        return document;
    }

    /**
     * A caller of the service layer that keeps what it is told.
     */
    public static class Recorder implements ServiceDelegate {
        /**
         * Public lists that tests poll from Host.waitFor; each reply is kept in the order it
         * arrived.
         */
        public final List<WSBase> finished = new ArrayList<WSBase>();
        public final List<WSBase> failed = new ArrayList<WSBase>();

        public void didFinishServiceOperation(WSBase result, int serviceId) {
            finished.add(result);
        }

        public void didFailServiceOperation(WSBase result, int serviceId) {
            failed.add(result);
        }

        public void serviceConnected() {
        }

        public void serviceDisconnected() {
        }

        /**
         * Total replies of both kinds.
         */
        public int count() {
            return finished.size() + failed.size();
        }
    }
}
