/*
 * Robolectric tests for a base's page when the network goes down and comes back, and when the base
 * is reachable only through a relay. Each test creates a Base in the shared field, and tearDown
 * closes it. The relay field is set only by the relay test, hence the null check. The open helper
 * builds the page activity for a node id. The pair helper goes further: it answers the PIN prompt
 * and waits for PAIRED, so later steps start from a paired base.
 */
package pl.ixmevan.remote;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;
import static pl.ixmevan.remote.TestApp.await;

import android.app.AlertDialog;
import android.content.Intent;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import java.io.File;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import pl.ixmevan.dea.client.DEAClientConnectionState;
import pl.ixmevan.dea.client.DEAConnectionType;
import standin.Base;
import standin.Relay;

/** A base's page across network changes and through the relay server. */
@RunWith(RobolectricTestRunner.class)
public class NetworkTest {

    private final TestApp app = (TestApp) RuntimeEnvironment.getApplication();
    private Base base;
    private Relay relay;

    @After
    public void tearDown() {
        // Closing the base after every test frees port 44544 for the next test's Base.
        base.close();
        if (relay != null) {
            relay.close();
        }
    }

    static PageFragmentActivity open(String nodeId) {
        return Robolectric.buildActivity(PageFragmentActivity.class, PageFragmentActivity.getIntent(nodeId)).setup().get();
    }

    /** Opens the base's page and enters its PIN when asked. */
    static PageFragmentActivity pair(Base base) throws InterruptedException {
        PageFragmentActivity page = open(base.id());
        // getLatestAlertDialog is null until some dialog has been created, so it is checked before
        // isShowing.
        await("PIN prompt", () -> ShadowAlertDialog.getLatestAlertDialog() != null && ShadowAlertDialog.getLatestAlertDialog().isShowing());
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) shadowOf(dialog).getView()).setText(base.pin);
        // The PIN goes into the dialog's own view, and OK submits it. The wait then ends only when
        // the page's nodeState becomes PAIRED.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        await("paired", () -> page.nodeState == DEAClientConnectionState.PAIRED);
        return page;
    }

    @Test
    public void networkDownDisconnectsAndUpReconnects() throws Exception {
        base = new Base("127.0.0.1", 44544, "1234", new File("src/main/assets"));
        app.networkUp(true);
        PageFragmentActivity page = pair(base);
        // DONT_AUTOCONNECT keeps this list from starting the page itself, so only the row's status
        // text is observed.
        NodeListActivity list = Robolectric.buildActivity(NodeListActivity.class,
                new Intent().putExtra(NodeListActivity.DONT_AUTOCONNECT, true)).setup().get();
        await("row", () -> list.findViewById(R.id.status) != null);
        TextView status = list.findViewById(R.id.status);

        // With the network down, the row must read Disconnected and the page must be DISCONNECTED.
        // Bringing it up again must restore PAIRED on the page and Paired in the row, with no new
        // PIN prompt.
        app.networkUp(false);
        await("disconnected", () -> "Disconnected".equals(status.getText().toString()));
        assertEquals(DEAClientConnectionState.DISCONNECTED, page.nodeState);

        app.networkUp(true);
        await("reconnected", () -> page.nodeState == DEAClientConnectionState.PAIRED);
        await("row paired", () -> "Paired".equals(status.getText().toString()));
    }

    @Test
    public void pairedBaseOffTheLanIsReachedThroughRelay() throws Exception {
        base = new Base("127.0.0.1", 44544, "1234", new File("src/main/assets"));
        app.networkUp(true);
        // Pairing first, while the base is on the LAN, leaves a pairing that the later connection
        // through the relay reuses.
        pair(base);
        base.lan = false;
        relay = new Relay("127.0.0.2", 44544, base);
        // the app starts anew, away from the base's LAN
        app.restartService();
        app.networkUp(true);

        PageFragmentActivity page = open(base.id());
        await("paired through the relay", () -> page.nodeState == DEAClientConnectionState.PAIRED);
        // The connection type must be SERVER, not DIRECT, since the base is off the LAN.
        assertEquals(DEAConnectionType.SERVER, page.getConnection().getType());
        ViewGroup tiles = page.findViewById(R.id.tilesContent);
        await("menu", () -> tiles.getChildCount() > 0);
        // A command sent through the relay must come back as the output's new state, which reads
        // "100" after "on".
        page.getConnection().command("LCN.output.0.1.1", "on");
        await("command applied", () -> "100".equals(page.getConnection().getState("LCN.output.0.1.1")));
    }
}
