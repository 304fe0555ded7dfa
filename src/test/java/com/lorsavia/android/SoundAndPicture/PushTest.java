/*
 * Checks push registration and push messages. launch builds the tab screen and waits for a
 * subscriber id, and token uploads are found among the content server's records for
 * WSPushToken.json. The tests cover a Firebase token refresh, an ADM registration that is stored
 * on the app and sent only with a subscriber id, a registration that arrives before any screen and
 * is sent later by the tab screen, and ADM messages that post a notification.
 */
package com.lorsavia.android.SoundAndPicture;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import com.amazon.device.messaging.ADM;
import com.amazon.device.messaging.ADMMessageHandlerBase;
import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.iid.FirebaseInstanceIdService;
import com.lorsavia.android.SoundAndPicture.activities.LorsaviaTabActivity;
import com.lorsavia.android.SoundAndPicture.notification.fcm.FirebaseInstanceIdServiceImpl;

import contentserver.ContentServer;

import java.util.List;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBuild;

@RunWith(RobolectricTestRunner.class)
public class PushTest {
    private LorsaviaApplication app;

    @Before
    public void install() {
        Host.install();
        // Cleared after install, so only this test's token uploads are seen.
        ContentServer.clearRecorded();
        app = (LorsaviaApplication) RuntimeEnvironment.getApplication();
    }

    private void launch() {
        Robolectric.buildActivity(LorsaviaTabActivity.class).setup();
        // Tokens are sent with the subscriber id, so tests wait for it first.
        Host.waitFor(() -> app.getSubscriberId() != null);
    }

    private static boolean recordedToken(String token) {
        return ContentServer.recorded("WSPushToken.json").stream().anyMatch(r -> token.equals(r.get("token")));
    }

    @Test
    public void firebaseTokenRefreshReachesServer() {
        launch();
        // The refresh service is started directly, as the system would when the token changes.
        Robolectric.buildService(FirebaseInstanceIdServiceImpl.class,
                new Intent(FirebaseInstanceIdService.ACTION_TOKEN_REFRESH)).create().startCommand(0, 1);
        String token = FirebaseInstanceId.getInstance().getToken();
        Host.waitFor(() -> recordedToken(token));
        // Firebase tokens are sent with platform "fcm".
        assertEquals("fcm", ContentServer.recorded("WSPushToken.json").get(0).get("platform"));
    }

    @Test
    public void admRegistrationIsKeptAndSentOnceSubscriberKnown() {
        // An Amazon manufacturer makes the app register with ADM.
        ShadowBuild.setManufacturer("Amazon");
        launch();
        Host.waitFor(() -> app.getPushToken() != null);
        String registrationId = app.getPushToken();
        // The registration id is kept on the app; the test expects it to begin with "adm-".
        assertTrue(registrationId.startsWith("adm-"));
        Host.waitFor(() -> recordedToken(registrationId));
        // Every upload carries the current subscriber id, so none went out before it was known.
        for (Map<String, String> request : ContentServer.recorded("WSPushToken.json")) {
            assertEquals("sent only with a subscriber id", app.getSubscriberId(), request.get("subscriberId"));
        }
    }

    @Test
    public void admIdArrivingBeforeAnyScreenIsSentByTabScreen() {
        ShadowBuild.setManufacturer("Amazon");
        // Registration runs before any activity exists, so the id can only be stored; the tab
        // screen built later must send it.
        new ADM(app).startRegister();
        Host.waitFor(() -> app.getPushToken() != null);
        String registrationId = app.getPushToken();
        launch();
        Host.waitFor(() -> recordedToken(registrationId));
    }

    @Test
    public void admMessagePostsNotificationOpeningTabs() {
        Intent message = new Intent(ADMMessageHandlerBase.ACTION_RECEIVE).setPackage(app.getPackageName());
        // A copy carries the "default" text, so the "default" extra is not added to message
        // itself.
        app.sendBroadcast(new Intent(message).putExtra("default", "The summer issue is here"));
        Host.waitFor(() -> "The summer issue is here".equals(postedText()));
        // Now only "issue" is present, and the notification falls back to the new-issue string
        // resource.
        app.sendBroadcast(message.putExtra("issue", "102"));
        Host.waitFor(() -> app.getString(R.string.new_issue_default_message).equals(postedText()));
        Notification posted = shadowOf(notifications()).getAllNotifications().get(0);
        // Tapping the notification opens the tab activity.
        Intent tap = shadowOf(posted.contentIntent).getSavedIntent();
        assertEquals(LorsaviaTabActivity.class.getName(), tap.getComponent().getClassName());
    }

    private NotificationManager notifications() {
        return (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
    }

    private String postedText() {
        List<Notification> posted = shadowOf(notifications()).getAllNotifications();
        // The text of the first posted notification, or null while none has been posted.
        return posted.isEmpty() ? null : posted.get(0).extras.getString(Notification.EXTRA_TEXT);
    }
}
