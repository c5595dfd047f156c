/*
 * Tests the push side of the app: getting and storing a messaging token, the dialogs shown when
 * Google Play services are absent, and how a push message is shown. Each test gets a new TestApp,
 * and newProcess clears CloudProvider's cached instance so it binds to that app. The token test
 * starts a Base on loopback, waits for the registry to hold the token, pairs, then waits until the
 * Base has the token under the app's identity. The message test sends the same push twice, first
 * with NodeListActivity on screen, which gives an alert, then after stopping it, which gives a
 * notification that opens CloudMessageDialogActivity.
 */
package pl.ixmevan.remote;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.File;
import java.lang.reflect.Field;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.firebase.messaging.FirebaseMessaging;
import com.google.firebase.messaging.RemoteMessage;

import pl.ixmevan.dea.client.NodeDetails;
import pl.ixmevan.remote.view.dialog.GetGooglePlayServicesDialogFragment;
import pl.ixmevan.remote.view.dialog.UnsupportedDeviceDialogFragment;
import pl.ixmevan.service.MessagingService;
import standin.Base;

/** Push registration and push messages. */
@RunWith(RobolectricTestRunner.class)
public class PushTest {

    /**
     * Robolectric builds this application anew for each test, and it is a TestApp, which adds
     * networkUp, await and the bound DEAService.
     */
    private final TestApp app = (TestApp) RuntimeEnvironment.getApplication();
    /**
     * Only the token test starts a Base; tearDown closes it only when it is set.
     */
    private Base base;

    @Before
    public void newProcess() throws Exception {
        // CloudProvider keeps its first caller's context for the process; each test is a new app, as a new process
        Field instance = CloudProvider.class.getDeclaredField("instance");
        // The field is private and static, so reflection must open it and set it with a null
        // target.
        instance.setAccessible(true);
        instance.set(null, null);
    }

    @After
    public void tearDown() {
        // result is a static field that lives across tests in the JVM, so it is reset here even
        // when a test fails before restoring it.
        GooglePlayServicesUtil.result = ConnectionResult.SUCCESS;
        if (base != null) {
            base.close();
        }
    }

    @Test
    public void tokenIsStoredAndSentOnPairing() throws Exception {
        base = new Base("127.0.0.1", 44544, "1234", new File("src/main/assets"));
        // Marks the network connected and broadcasts CONNECTIVITY_ACTION, as Android does.
        app.networkUp(true);
        Robolectric.buildActivity(NodeListActivity.class).setup();
        // FirebaseMessaging keeps one instance per JVM, so this is the same token the app fetched;
        // the registry keeps it with the "gcm:" prefix.
        String token = "gcm:" + FirebaseMessaging.getInstance().getToken().getResult();
        // The token listener is posted to the main looper, so await must run the looper until the
        // registry holds it.
        TestApp.await("token stored", () -> token.equals(app.getRegistry().getRegistrationId()));
        NetworkTest.pair(base);
        // Base.tokens is keyed by the client identity in hex.
        String me = app.getRegistry().public_identity().toHex();
        TestApp.await("token at the base", () -> token.equals(base.tokens.get(me)));
    }

    @Test
    public void withoutPlayServicesTheDialogShows() throws Exception {
        // SERVICE_MISSING is the code isUserRecoverableError accepts, so the app offers to get the
        // services.
        GooglePlayServicesUtil.result = ConnectionResult.SERVICE_MISSING;
        app.networkUp(true);
        NodeListActivity list = Robolectric.buildActivity(NodeListActivity.class).setup().get();
        // Runs the posted work so the dialog fragment is added before the lookup.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(list.getFragmentManager().findFragmentByTag("getGooglePlayServices") instanceof GetGooglePlayServicesDialogFragment);
        assertNull(list.getFragmentManager().findFragmentByTag("unsupportedDevice"));
        assertNull(app.getRegistry().getRegistrationId());

        // SERVICE_INVALID is not recoverable, so a second activity shows the unsupported-device
        // dialog instead.
        GooglePlayServicesUtil.result = ConnectionResult.SERVICE_INVALID;
        NodeListActivity unsupported = Robolectric.buildActivity(NodeListActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(unsupported.getFragmentManager().findFragmentByTag("unsupportedDevice") instanceof UnsupportedDeviceDialogFragment);
    }

    /**
     * Calls onMessageReceived directly, as the push service would, with pairing id "0a0b0c" to
     * match the stored node; idling runs the UI work the service posts.
     */
    private void push(String alert) {
        Map<String, String> data = new HashMap<>();
        data.put("alert", alert);
        data.put("pairingid", "0a0b0c");
        Robolectric.buildService(MessagingService.class).create().get().onMessageReceived(new RemoteMessage(data));
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void messageIsAnAlertOnScreenElseANotification() throws Exception {
        // The node's pairing id matches the push, and its "Hall" becomes the title of what is
        // shown.
        app.getRegistry().storeNode(new NodeDetails("ab12", "Base 1", "Hall", "1.0", "SN-1", null, "0a0b0c"));
        NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // setup runs the activity through resume, so it counts as on screen for the first push.
        ActivityController<NodeListActivity> list = Robolectric.buildActivity(NodeListActivity.class).setup();
        push("Door open");
        AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Hall", shadowOf(alert).getTitle().toString());
        assertEquals("Door open", shadowOf(alert).getMessage().toString());
        Intent sent = shadowOf(app).getBroadcastIntents().stream()
                .filter(i -> "actionFromCloudService".equals(i.getAction())).findFirst().get();
        assertEquals(app.getPackageName(), sent.getPackage()); // for this app alone
        assertTrue(shadowOf(manager).getAllNotifications().isEmpty());

        // With the activity stopped, the next push takes the notification path.
        list.pause().stop();
        push("Window open");
        List<Notification> notifications = shadowOf(manager).getAllNotifications();
        assertEquals(1, notifications.size());
        assertEquals("default", notifications.get(0).getChannelId());
        // getSavedIntent gives the Intent wrapped in the notification's PendingIntent, which the
        // tap would send.
        Intent tap = shadowOf(notifications.get(0).contentIntent).getSavedIntent();
        assertEquals(CloudMessageDialogActivity.class.getName(), tap.getComponent().getClassName());
        ActivityController<CloudMessageDialogActivity> shown = Robolectric.buildActivity(CloudMessageDialogActivity.class, tap).setup();
        CloudMessageDialogActivity dialog = shown.get();
        assertEquals("Hall", ((TextView) dialog.findViewById(R.id.label)).getText().toString());
        assertEquals("Window open", ((TextView) dialog.findViewById(R.id.message)).getText().toString());
        ((ViewGroup) dialog.findViewById(R.id.message).getParent()).getChildAt(2).performClick();
        // Clicking the third child of the message's parent closes the dialog, so the activity is
        // finishing.
        assertTrue(dialog.isFinishing());
        shown.pause();
    }
}
