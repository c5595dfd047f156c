/*
 * Lists the nodes the service discovers and opens the page of a chosen one. After binding, it
 * clears the rows and starts a search. Each details event then adds a NodeView row, tagged with
 * the node id and placed in sorted order, or updates the existing row. Status events update rows
 * and drive auto-connect for the node remembered in preferences. Row and options menus edit,
 * forget or add nodes, and a receiver registered in onResume and removed in onStop shows cloud
 * alerts.
 */
package pl.ixmevan.remote;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

import pl.ixmevan.dea.client.ConnectionManager;
import pl.ixmevan.dea.client.DEAClientConnection;
import pl.ixmevan.dea.client.DEAClientConnectionState;
import pl.ixmevan.dea.client.DEAConnectionType;
import pl.ixmevan.dea.client.DEANodeStatusEvent;
import pl.ixmevan.dea.client.NodeDetails;
import pl.ixmevan.remote.view.NodeView;
import pl.ixmevan.remote.view.dialog.EmptyConfigDialogFragment;
import pl.ixmevan.remote.view.dialog.NodeEditDialog;

public class NodeListActivity extends DeaActivity {

    /**
     * Node to auto-connect to; null turns auto-connect off, and startPageActivity clears it so it
     * fires only once.
     */
    private String lastNodeId;

    /**
     * Holds the NodeView rows, each tagged with its node id; it is hidden when the last row is
     * forgotten.
     */
    private ViewGroup listView;

    /**
     * Together with NODE_ID, this tells onResume to delete that base and show the empty-config
     * dialog.
     */
    public static final String BASE_EMPTY_CONFIG = "base_empty_config";
    public static final String NODE_ID = "node_id";
    /**
     * When true in the launch extras, lastNodeId is not loaded, so nothing auto-connects.
     */
    public static final String DONT_AUTOCONNECT = "dontAutoConnect";
    private static String[] PERMISSION_NOTIFICATIONS = {Manifest.permission.POST_NOTIFICATIONS};


    /**
     * Attached to the icon inside a row, so it depends on the icon's direct parent being the
     * NodeView.
     */
    private View.OnClickListener infoOnClick = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            NodeView nodeView = (NodeView) v.getParent();
            ConnectionManager connectionManager = nodeView.getConnectionManager();
            DEAClientConnection connection = connectionManager.getCurrentConnection();
            NodeDetails details = connectionManager.getDetails();
            Activity activity = (Activity)v.getContext();
            final String nodeId = nodeView.getNodeId();
            Date pageDate = app.resourceCache.getLastModificationDate("remote.xml", connectionManager.getId());
            Date displayDate = app.resourceCache.getLastModificationDate("display.xml", connectionManager.getId());
            // Picks the later of the non-null cache dates. With page 10:00 and display 11:00 it
            // gives 11:00, with display null it gives the page date, and with page null it gives
            // the display date, which may also be null.
            Date lastUpdateDate = pageDate == null || (
                displayDate != null && displayDate.after(pageDate)
            ) ? displayDate : pageDate;

            View infoView = activity.getLayoutInflater().inflate(R.layout.node_info, null);

            ((TextView) infoView.findViewById(R.id.sn)).setText(details.serial);
            ((TextView) infoView.findViewById(R.id.name)).setText(details.name);
            ((TextView)infoView.findViewById(R.id.state)).setText(connectionManager.getState().toString());

            // Host and port are filled only for a non-SERVER connection; otherwise those fields
            // keep the layout's text.
            if (connection != null && !connection.type.equals(DEAConnectionType.SERVER)) {
                ((TextView)infoView.findViewById(R.id.ip)).setText(connection.connection.getHost());
                ((TextView)infoView.findViewById(R.id.port)).setText(Integer.toString(connection.connection.getPort()));
            }

            if (lastUpdateDate != null) {
                // Formatted in the device's default time zone.
                String text = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(lastUpdateDate);
                ((TextView)infoView.findViewById(R.id.lastUpdate)).setText(text);
            }

            new AlertDialog.Builder(v.getContext())
                    .setTitle("Base info")
                    .setView(infoView)
                    .setPositiveButton("OK", null)
                    .show();
        }

    };


    private View.OnClickListener nodeOnClick = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            // The tag read here is the node id set in onNodeDetails.
            if (v instanceof NodeView) {
                startPageActivity((String) v.getTag());
            }
        }

    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.domiqbaselist);
        String version = String.format(getResources().getString(R.string.sVersion), getApp().getVersionName());
        ((TextView) findViewById(R.id.version)).setText(version);
        String year = String.format(getResources().getString(R.string.sCopyright), Calendar.getInstance().get(Calendar.YEAR));
        ((TextView) findViewById(R.id.copyright)).setText(year);
        String deviceName = String.format(getResources().getString(R.string.sDeviceName), app.getDeviceName());
        ((TextView) findViewById(R.id.deviceName)).setText(deviceName);
        findViewById(R.id.demo_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startPageActivity("demo");
            }
        });
        listView = (ViewGroup) findViewById(R.id.list);
        Bundle extras = getIntent().getExtras();
        // Missing extras count as auto-connect allowed.
        if (extras == null || !extras.getBoolean(DONT_AUTOCONNECT)) {
            lastNodeId = getSharedPreferences().getString(PREFS_LAST_NODEID, null);
        }
        askNotificationPermission();
    }

    @Override
    protected void onPause() {
        super.onPause();
        App.nodeListActivityPaused();
    }

    @Override
    protected void onResume() {
        super.onResume();
        IntentFilter intentFilter = new IntentFilter(
                ACTION_FROM_CLOUD_SERVICE);
        // Not exported, so only broadcasts from inside this app reach the alert receiver.
        ContextCompat.registerReceiver(this, broadcastReceiver, intentFilter,
                ContextCompat.RECEIVER_NOT_EXPORTED);
        App.nodeListActivityResumed();
        Intent intent = getIntent();
        // The nodeId set here is the one onServiceConnected later resets. The extras are removed
        // so that a later onResume with the same intent does not delete the base and show the
        // dialog again.
        if (intent.getBooleanExtra(BASE_EMPTY_CONFIG, false)) {
            nodeId = intent.getStringExtra(NODE_ID);
            deleteBase(nodeId);
            EmptyConfigDialogFragment emptyConfigDialog = new EmptyConfigDialogFragment(
                    getResources().getString(R.string.company_name)
            );
            emptyConfigDialog.show(getFragmentManager(), "emptyConfig");
            intent.removeExtra(BASE_EMPTY_CONFIG);
            intent.removeExtra(NODE_ID);
        }
    }


    @Override
    protected void onStop() {
        super.onStop();
        unregisterReceiver(broadcastReceiver);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Request code 0 is the one startPageActivity uses, so a result from the page activity
        // closes the list.
        if (requestCode == 0) {
            finish();
        }
    }

    @Override
    public void onBackPressed() {
        finish();
    }


    @Override
    public void onCreateContextMenu(ContextMenu cm, View v, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(cm, v, menuInfo);
        if (v instanceof NodeView) {
            MenuInflater inflater = getMenuInflater();
            inflater.inflate(R.menu.node_item, cm);
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // Only node rows produce NodeViewMenuInfo; other items fall through to the default
        // handling.
        if (item.getMenuInfo() instanceof NodeView.NodeViewMenuInfo) {
            ConnectionManager connectionManager = ((NodeView.NodeViewMenuInfo) item.getMenuInfo()).getConnectionManager();
            switch (item.getItemId()) {
                case R.id.action_node_edit:
                    NodeEditDialog nodeEditDialog = new NodeEditDialog(this, getService(), connectionManager);
                    nodeEditDialog.show();
                    return true;
                case R.id.action_node_forget:
                    // Only the first row with that node id is removed before the loop stops, so
                    // the index shift after removal does not matter. The node state is reset even
                    // when no row matched.
                    for (int i=0; i<listView.getChildCount(); i++) {
                        View child = listView.getChildAt(i);
                        if (child instanceof NodeView && connectionManager.getId().equals(((NodeView)child).getNodeId())) {
                            listView.removeViewAt(i);
                            if (listView.getChildCount() == 0) {
                                listView.setVisibility(View.GONE);
                            }
                            break;
                        }
                    }
                    connectionManager.resetNodeState();
                    return true;
            }
        }
        return super.onContextItemSelected(item);
    }


    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.node_list, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.action_addDirect:
                // A null connection manager is passed when a node is added directly.
                NodeEditDialog nodeEditDialog = new NodeEditDialog(this, service, null);
                nodeEditDialog.show();
                return true;
            case R.id.action_settings:
                Intent settings = new Intent(this, SettingsActivity.class);
                startActivity(settings);
                return true;
            case R.id.action_sendlog:
                Intent log = new Intent(this, SendLogActivity.class);
                startActivity(log);
                return true;
            default:
                return false;
        }
    }


    @Override
    protected void onNodeDetails(ConnectionManager connectionManager) {
        final NodeDetails details = connectionManager.getDetails();
        NodeView nodeView = (NodeView) listView.findViewWithTag(connectionManager.getId());
        // Deleted nodes get no new row, and an existing row for them is not updated.
        if (connectionManager.getState() == DEAClientConnectionState.DELETED) {
            return;
        }
        if (nodeView == null) {
            if (listView.getVisibility() != View.VISIBLE) {
                listView.setVisibility(View.VISIBLE);
            }
            nodeView = (NodeView) getLayoutInflater().inflate(R.layout.baselist_item, listView, false);
            nodeView.setConnectionManager(connectionManager);
            nodeView.setOnClickListener(nodeOnClick);
            nodeView.setTag(connectionManager.getId());
            nodeView.findViewById(R.id.icon).setOnClickListener(infoOnClick);
            registerForContextMenu(nodeView);
            // keep the list sorted: insert before the first node that sorts after this one
            int j;
            // j stops at the first NodeView that sorts after the new one, or reaches the child
            // count to append. With rows A and C, inserting B stops at j = 1, giving A, B, C.
            for (j=0; j<listView.getChildCount(); j++) {
                View child = listView.getChildAt(j);
                if (child instanceof NodeView && nodeView.compareTo((NodeView) child) < 0) {
                    break;
                }
            }
            listView.addView(nodeView, j);
        }
        nodeView.update(details);
    }

    @Override
    protected void onNodeStatus(DEANodeStatusEvent event) {
        super.onNodeStatus(event);
        // Rows are looked up with the event's type as the tag; a status for a node without a row
        // is ignored.
        NodeView nodeView = (NodeView) listView.findViewWithTag(event.type);
        if (nodeView != null) {
            nodeView.update(event);
            // Auto-connect for the remembered node: ONLINE starts a connection, and PAIRED opens
            // its page.
            if (nodeView.getNodeId().equals(lastNodeId)) {
                switch (event.state) {
                    case ONLINE:
                        nodeView.getConnectionManager().connect();
                        break;
                    case PAIRED:
                        startPageActivity(lastNodeId);
                        break;
                    default:
                        break;
                }
            }
        }
    }

    @Override
    public void onServiceConnected(ComponentName componentName, IBinder iBinder) {
        // Cleared before super adds the listeners under nodeId, so the list hears every node.
        String resetNodeId = nodeId;
        this.nodeId = null;
        super.onServiceConnected(componentName, iBinder);
        // Rows are rebuilt through onNodeDetails as details events arrive after the search.
        listView.removeAllViews();
        service.search();
        // A nodeId set from the launch URI or by onResume for an emptied base has its state reset
        // once.
        if (resetNodeId != null) {
            service.getClient().getConnectionManager(resetNodeId).resetNodeState();
        }
    }

    public void startPageActivity(String nodeId) {
        // Clearing lastNodeId stops a second auto-open. This list then finishes, so it is not left
        // behind the page activity.
        this.lastNodeId = null;
        Intent intent = PageFragmentActivity.getIntent(nodeId);
        startActivityForResult(intent, 0);
        overridePendingTransition(R.anim.slide_left_in, R.anim.slide_left_out);
        finish();
    }

    private void deleteBase(String baseId) {
        // Removes both the registry entry and the cached resources for the base.
        app.getRegistry().deleteById(baseId);
        app.resourceCache.remove(baseId);
    }

    private void askNotificationPermission() {
        // POST_NOTIFICATIONS is a runtime permission only from Android 13, so older versions skip
        // the request, as do devices where it is already granted.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            if (ContextCompat.checkSelfPermission(this,
                    Manifest.permission.POST_NOTIFICATIONS) !=
                    PackageManager.PERMISSION_GRANTED) {

                ActivityCompat.requestPermissions(this,
                        PERMISSION_NOTIFICATIONS, 44544);
            }
        }
    }


}
