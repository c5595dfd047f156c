/*
 * Robolectric tests of NodeListActivity and the dialogs and activities reached from it. Covered:
 * the header, sorted rows of found bases, adding and editing a base by IP address, the address
 * check, the info dialog, forgetting a base, the demo and settings entries, sending the log,
 * auto-connecting to the last base, and the empty-config extras. Every Base is made through the
 * base helper, so closeBases can shut each one after the test. The start helper brings the network
 * up before building the activity, so the service can reach the bases. The pair and pairAndRestart
 * helpers leave a paired base and a restarted service for the auto-connect tests.
 */
package pl.ixmevan.remote;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static pl.ixmevan.remote.TestApp.await;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Instrumentation;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.IBinder;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Field;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.concurrent.CountDownLatch;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowInstrumentation;
import org.robolectric.shadows.ShadowToast;

import pl.ixmevan.dea.ByteArray;
import pl.ixmevan.dea.DEAConnection;
import pl.ixmevan.dea.client.ConnectionManager;
import pl.ixmevan.dea.client.DEAClientConnectionState;
import pl.ixmevan.dea.client.DEAConnectionType;
import pl.ixmevan.dea.resource.DEAResource;
import pl.ixmevan.dea.session.DEASession;
import pl.ixmevan.remote.view.NodeView;
import pl.ixmevan.remote.view.dialog.EmptyConfigDialogFragment;
import pl.ixmevan.remote.view.dialog.NodeEditDialog;
import pl.ixmevan.service.DEAService;
import standin.Base;
import standin.Peer;

@RunWith(RobolectricTestRunner.class)
public class NodeListActivityTest {

    private final TestApp app = (TestApp) RuntimeEnvironment.getApplication();
    private final List<Base> bases = new ArrayList<>();

    @Before
    public void grantNotifications() {
        // Granted before each test so code that posts notifications runs as if the user had
        // allowed it.
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
    }

    @After
    public void closeBases() {
        // Runs even after a failed test, so no Base keeps port 44544 open into the next test.
        bases.forEach(Base::close);
    }

    /**
     * Each base uses port 44544 and PIN 1234, matching what the pair helper registers. Setting lan
     * to false keeps later searches from finding it, as the tests below rely on.
     */
    private Base base(String host, boolean lan) throws IOException {
        Base base = new Base(host, 44544, "1234", new File("src/main/assets"));
        base.lan = lan;
        bases.add(base);
        return base;
    }

    private NodeListActivity start(Intent intent) {
        app.networkUp(true);
        return Robolectric.buildActivity(NodeListActivity.class, intent).setup().get();
    }

    private static NodeView row(NodeListActivity activity, String id) {
        // Rows are tagged with their node id. The result is null when no row exists, which the
        // tests use to check that a base was removed.
        return activity.findViewById(R.id.list).findViewWithTag(id);
    }

    private static String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    /** Types the address into the open address dialog and presses OK. */
    private static AlertDialog enter(String address) {
        // Pending main-looper work runs first, so the address dialog opened by the previous click
        // is the latest dialog.
        shadowOf(Looper.getMainLooper()).idle();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        // The host field is the first child of the dialog's custom view.
        EditText host = (EditText) ((ViewGroup) dialog.findViewById(android.R.id.custom)).getChildAt(0);
        host.setText(address);
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Idling again lets the OK handler's follow-up work, such as a toast or dismissal, happen.
        // A dialog that is still showing therefore means the address was refused.
        shadowOf(Looper.getMainLooper()).idle();
        return dialog;
    }

    /** Picks the item (its place in menu node_item) from the row's context menu, as a long press shows it. */
    private static void contextMenu(NodeListActivity activity, NodeView row, int position) {
        activity.openContextMenu(row);
        // Robolectric shows the context menu as an AlertDialog with a list. The tests use item 0
        // to edit the address and item 1 to forget the base.
        ListView items = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        shadowOf(items).performItemClick(position);
    }

    /** Pairs with the base of the row by PIN, as its page does. */
    private static void pair(NodeListActivity activity, Base base) throws Exception {
        await("the base list", () -> row(activity, base.id()) != null);
        ConnectionManager node = row(activity, base.id()).getConnectionManager();
        // Goes through the row's ConnectionManager: connect, wait for CONNECTED_NEEDS_PAIRING,
        // register the base's PIN 1234, then wait for PAIRED.
        node.connect();
        await("the base list", () -> node.getState() == DEAClientConnectionState.CONNECTED_NEEDS_PAIRING);
        node.register("1234");
        await("the base list", () -> node.getState() == DEAClientConnectionState.PAIRED);
    }

    /** Pairs with the base and keeps it as the last one, as its page does, then starts the app anew. */
    private void pairAndRestart(Base base) throws Exception {
        pair(start(null), base);
        // commit() writes synchronously, so lastNodeId is stored before the service restarts and
        // the next start(null) reads it.
        app.getSharedPreferences("sharedPreferences", 0).edit().putString("lastNodeId", base.id()).commit();
        app.restartService();
    }

    /** Records the activities that TaskStackBuilder starts together, as Robolectric does those started one by one. */
    @Implements(Instrumentation.class)
    public static class StackInstrumentation extends ShadowInstrumentation {
        @Implementation
        protected int execStartActivitiesAsUser(Context who, IBinder thread, IBinder token, Activity target, Intent[] intents, Bundle options, int user) {
            execStartActivities(who, thread, token, target, intents, options);
            return 0;
        }
    }

    @Test
    public void headerShowsVersionYearAndDeviceName() {
        NodeListActivity activity = Robolectric.buildActivity(NodeListActivity.class).setup().get();
        String version = ((TextView) activity.findViewById(R.id.version)).getText().toString();
        String year = ((TextView) activity.findViewById(R.id.copyright)).getText().toString();
        String device = ((TextView) activity.findViewById(R.id.deviceName)).getText().toString();
        assertTrue(version, version.contains(BuildConfig.VERSION_NAME));
        // The year is taken from the current calendar, so the check holds in any year.
        assertTrue(year, year.contains(Integer.toString(Calendar.getInstance().get(Calendar.YEAR))));
        assertTrue(device, device.contains(App.getApp(activity).getDeviceName()));
    }

    @Test
    public void foundBasesAreRowsWithNameAndStatusSortedByName() throws Exception {
        base("127.0.0.3", true);
        NodeListActivity activity = start(null);
        ViewGroup list = activity.findViewById(R.id.list);
        await("the base list", () -> list.getChildCount() == 1);
        // found later, it still goes first
        base("127.0.0.1", true);
        app.getService().search();
        await("the base list", () -> list.getChildCount() == 2);
        assertEquals("Base 127.0.0.1", text(list.getChildAt(0), R.id.label));
        assertEquals("Base 127.0.0.3", text(list.getChildAt(1), R.id.label));
        assertEquals("Needs pairing", text(list.getChildAt(0), R.id.status));
    }

    @Test
    public void addByIpShowsTheBaseAsDirectAndEditChangesItsHost() throws Exception {
        // Off the LAN, the base can only appear through the address typed into the dialog, which
        // is why its type must be DIRECT.
        Base base = base("127.0.0.1", false);
        NodeListActivity activity = start(null);
        shadowOf(activity).clickMenuItem(R.id.action_addDirect);
        // The dialog closing shows that the address was accepted, and the registry must then hold
        // it as directHost.
        assertFalse(enter("127.0.0.1").isShowing());
        await("the base list", () -> row(activity, base.id()) != null);
        assertEquals(DEAConnectionType.DIRECT, row(activity, base.id()).getConnectionManager().getType());
        assertEquals("127.0.0.1", app.getRegistry().loadNode(base.id()).directHost);

        // The same base moves to 127.0.0.3; at the next start of the app its address is edited.
        base.close();
        Base moved = base("127.0.0.3", false);
        // Copying the old identity into the new Base keeps base.id() the same, so the stored node
        // gets its host edited instead of a new node being added.
        Field identity = Peer.class.getField("identity");
        identity.setAccessible(true);
        identity.set(moved, base.identity);
        app.restartService();
        NodeListActivity again = start(null);
        await("the base list", () -> row(again, base.id()) != null);
        contextMenu(again, row(again, base.id()), 0);
        assertFalse(enter("127.0.0.3").isShowing());
        await("the base list", () -> "127.0.0.3".equals(app.getRegistry().loadNode(base.id()).directHost));
    }

    @Test
    public void addressDialogRefusesEmptyAndMalformedAddresses() {
        NodeListActivity activity = Robolectric.buildActivity(NodeListActivity.class).setup().get();
        List<String> sent = new ArrayList<>();
        // The service is replaced by one that only records hosts. A call to addDirectConnection is
        // the only sign that the dialog accepted an address.
        new NodeEditDialog(activity, new DEAService() {
            @Override
            public void addDirectConnection(String host, String port) {
                sent.add(host);
            }
        }, null).show();
        // An empty string, three parts instead of four, and a host name all keep the dialog open
        // with the invalid-value toast and send nothing.
        for (String address : new String[] {"", "127.0.0", "base.local"}) {
            assertTrue(address, enter(address).isShowing());
            assertEquals(activity.getString(R.string.frm_invalid_value), ShadowToast.getTextOfLatestToast());
        }
        assertTrue(sent.isEmpty());
        // Spaces around a valid address are trimmed before it is sent.
        assertFalse(enter(" 127.0.0.1 ").isShowing());
        assertEquals(List.of("127.0.0.1"), sent);
    }

    @Test
    public void infoShowsSerialNameStateAddressAndLastConfigDate() throws Exception {
        Base base = base("127.0.0.1", true);
        // A session whose node identity is the base's id makes both cached resources count as that
        // base's configuration.
        DEASession session = new DEASession(new DEAConnection("127.0.0.1", 44544, false));
        session.node.public_identity = ByteArray.fromHex(base.id());
        for (String file : new String[] {"remote.xml", "display.xml"}) {
            DEAResource config = new DEAResource(file);
            // Timestamps are in seconds; remote.xml gets 1700000000 and display.xml 300 more.
            config.ts = file.equals("remote.xml") ? 1700000000 : 1700000300;
            app.resourceCache.addToCache(config, session);
        }
        NodeListActivity activity = start(null);
        await("the base list", () -> row(activity, base.id()) != null);
        // Tapping the row's icon opens the info dialog.
        row(activity, base.id()).findViewById(R.id.icon).performClick();
        View info = ShadowDialog.getLatestDialog().getWindow().getDecorView();
        // The serial is "SN-" followed by the first 8 characters of the base id.
        assertEquals("SN-" + base.id().substring(0, 8), text(info, R.id.sn));
        assertEquals("Base 127.0.0.1", text(info, R.id.name));
        assertEquals("Needs pairing", text(info, R.id.state));
        assertEquals("127.0.0.1", text(info, R.id.ip));
        assertEquals("44544", text(info, R.id.port));
        // The later of the two timestamps is shown: 1700000300 seconds times 1000 gives the
        // milliseconds passed to Date.
        assertEquals(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date(1700000300000L)), text(info, R.id.lastUpdate));
    }

    @Test
    public void forgetUnpairsDeletesAndRemovesTheBase() throws Exception {
        Base base = base("127.0.0.1", true);
        NodeListActivity activity = start(null);
        pair(activity, base);
        // Pairing leaves exactly one pairing recorded on the base side.
        assertEquals(1, base.pairings.size());
        // off the LAN now, so that the search after forgetting does not find it again
        base.lan = false;
        contextMenu(activity, row(activity, base.id()), 1);
        // The row is gone as soon as the menu item is handled. The base-side unpairing and the
        // registry deletion finish later, hence the waits.
        assertNull(row(activity, base.id()));
        await("the base list", () -> base.pairings.isEmpty());
        await("the base list", () -> app.getRegistry().loadNode(base.id()) == null);
    }

    @Test
    public void demoButtonOpensTheDemoPage() {
        NodeListActivity activity = Robolectric.buildActivity(NodeListActivity.class).setup().get();
        activity.findViewById(R.id.demo_button).performClick();
        Intent page = shadowOf(activity).getNextStartedActivity();
        assertEquals(PageFragmentActivity.class.getName(), page.getComponent().getClassName());
        assertEquals("ixmevan://demo", page.getDataString());
        assertTrue(activity.isFinishing());
    }

    @Test
    @Config(shadows = StackInstrumentation.class)
    public void settingsStoreChoicesAndANewThemeRebuildsTheActivities() {
        NodeListActivity list = Robolectric.buildActivity(NodeListActivity.class).setup().get();
        shadowOf(list).clickMenuItem(R.id.action_settings);
        Intent intent = shadowOf(list).getNextStartedActivity();
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class, intent).setup().get();
        ListView items = settings.getListView();
        // The settings list has three entries. Items 1 and 2 set the two checkboxes read back
        // below, and item 0 opens the theme choice.
        assertEquals(3, items.getCount());
        shadowOf(items).performItemClick(1);
        shadowOf(items).performItemClick(2);
        shadowOf(items).performItemClick(0);
        shadowOf(Looper.getMainLooper()).idle();
        // Choice 3 in the theme dialog stores theme "3", whose summary reads Blues.
        shadowOf(((AlertDialog) ShadowDialog.getLatestDialog()).getListView()).performItemClick(3);
        shadowOf(Looper.getMainLooper()).idle();
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);
        assertTrue(prefs.getBoolean("only_menu", false));
        assertTrue(prefs.getBoolean("keep_screen_on", false));
        assertEquals("3", prefs.getString("theme", null));
        assertEquals("Blues", text(items.getChildAt(0), android.R.id.summary));
        assertEquals("3", text(items.getChildAt(0), R.id.preference_value));
        // the stack anew: the list, then these settings
        assertEquals(intent.getComponent(), shadowOf(app).getNextStartedActivity().getComponent());
        Intent first = shadowOf(app).getNextStartedActivity();
        assertEquals(NodeListActivity.class.getName(), first.getComponent().getClassName());
        // A list built from the recorded intent uses Theme_Blues, the style for theme value "3".
        assertEquals(R.style.Theme_Blues, Robolectric.buildActivity(NodeListActivity.class, first).setup().get().getThemeResId());
    }

    @Test
    public void sendLogSharesTheAppLog() {
        NodeListActivity list = Robolectric.buildActivity(NodeListActivity.class).setup().get();
        shadowOf(list).clickMenuItem(R.id.action_sendlog);
        SendLogActivity send = Robolectric.buildActivity(SendLogActivity.class, shadowOf(list).getNextStartedActivity()).setup().get();
        // SendLogActivity immediately starts a chooser around an ACTION_SEND intent and then
        // finishes.
        Intent chooser = shadowOf(send).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, share.getAction());
        // The shared text is the app log, which includes lines from service.DEAService.
        assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).contains("service.DEAService"));
        assertTrue(send.isFinishing());
    }

    @Test
    public void lastBaseIsConnectedWhenOnlineAndItsPageOpenedWhenPaired() throws Exception {
        Base base = base("127.0.0.1", true);
        pairAndRestart(base);
        NodeListActivity activity = start(null);
        // Waiting with peek leaves the started intent in place for the assertion that follows.
        await("the base list", () -> shadowOf(activity).peekNextStartedActivity() != null);
        assertEquals("ixmevan://" + base.id(), shadowOf(activity).getNextStartedActivity().getDataString());
    }

    @Test
    public void dontAutoConnectLeavesTheLastBaseOnline() throws Exception {
        Base base = base("127.0.0.1", true);
        pairAndRestart(base);
        NodeListActivity activity = start(new Intent(app, NodeListActivity.class).putExtra(NodeListActivity.DONT_AUTOCONNECT, true));
        // The last base still goes Online, but it must not be paired or have its page opened.
        await("the base list", () -> row(activity, base.id()) != null && "Online".equals(text(row(activity, base.id()), R.id.status)));
        CountDownLatch handled = new CountDownLatch(1);
        // Posting to the service's background handler and waiting for the task to run means work
        // queued there earlier has finished before the state is checked.
        app.getService().getBackgroundHandler().post(handled::countDown);
        handled.await();
        assertEquals(DEAClientConnectionState.ONLINE, row(activity, base.id()).getConnectionManager().getState());
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void emptyConfigExtrasDeleteTheBaseAndShowTheDialog() throws Exception {
        Base base = base("127.0.0.1", true), other = base("127.0.0.3", true);
        NodeListActivity list = start(null);
        await("the base list", () -> row(list, base.id()) != null && row(list, other.id()) != null);
        // off the LAN now, so that the search after deleting does not find it again
        base.lan = false;
        // A file in the base's cache directory under the app's data directory, which handling the
        // empty-config extras must remove.
        File cached = new File(app.getDir("data", 0), base.id() + "/cache/remote.xml");
        cached.getParentFile().mkdirs();
        cached.createNewFile();
        // Starting the list with BASE_EMPTY_CONFIG and the base's NODE_ID shows the emptyConfig
        // dialog. The stored node and its cached file are deleted before the assertions run, so no
        // wait is needed.
        NodeListActivity activity = start(new Intent(app, NodeListActivity.class)
                .putExtra(NodeListActivity.BASE_EMPTY_CONFIG, true).putExtra(NodeListActivity.NODE_ID, base.id()));
        assertTrue(((EmptyConfigDialogFragment) activity.getFragmentManager().findFragmentByTag("emptyConfig")).getDialog().isShowing());
        assertNull(app.getRegistry().loadNode(base.id()));
        assertFalse(cached.exists());
        // The other base's row coming back after the search shows that only the named base was
        // dropped, both from the client's connection managers and from the list.
        await("the base list", () -> row(activity, other.id()) != null);
        assertNull(app.getService().getClient().getConnectionManager(base.id()));
        assertNull(row(activity, base.id()));
    }
}
