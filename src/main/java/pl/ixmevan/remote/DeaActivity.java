/*
 * Base activity that ties each screen to the background DEAService and to cloud messaging.
 * onCreate takes the node id from the launch URI host, and a host of "demo" switches the service
 * off. onStart starts and binds the service, and connectService and disconnectService add and
 * remove the node listeners under nodeId. The listeners only post to a Handler, so the overridable
 * onNodeDetails and onNodeStatus run on that handler's thread. When the service reports a network,
 * Play Services is checked and a messaging token is requested.
 */
package pl.ixmevan.remote;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.WindowManager;

import java.util.logging.Logger;

import pl.ixmevan.dea.client.ConnectionManager;
import pl.ixmevan.dea.client.DEANodeDetailsEvent;
import pl.ixmevan.dea.client.DEANodeStatusEvent;
import pl.ixmevan.dea.state.DEAStateEvent;
import pl.ixmevan.events.EventListener;
import pl.ixmevan.remote.view.ThemeUtils;
import pl.ixmevan.remote.view.dialog.GetGooglePlayServicesDialogFragment;
import pl.ixmevan.service.DEAService;
import pl.ixmevan.service.NodeConnection;

public abstract class DeaActivity extends Activity implements ServiceConnection, Handler.Callback {

    /**
     * Preferences key that NodeListActivity reads to find the node to auto-connect to.
     */
    public static final String PREFS_LAST_NODEID = "lastNodeId";
    public static final String ACTION_FROM_CLOUD_SERVICE = "actionFromCloudService";

    protected final Logger log = Logger.getLogger(getClass().getName());

    protected DEAService service;

    protected boolean isDemo;

    protected boolean isServiceBound = false;

    protected App app;

    /**
     * Cleared in onCreate for the demo node; when it is false, onStart and onStop never touch the
     * service.
     */
    protected boolean useDeaService = true;

    protected boolean isLandscape;

    /**
     * True by default, so connectService adds listeners under nodeId even when nodeId is null;
     * NodeListActivity clears nodeId before connecting for that purpose.
     */
    protected boolean registerForNodeEvents = true;

    protected String nodeId;

    private static final int EVENT_DETAILS = 1;
    private static final int EVENT_STATUS = 2;
    protected Handler handler;

    /**
     * Shows the alert and label in a dialog. It cancels the notification with the given id (0 when
     * the extra is missing) only while App reports a DeaActivity visible, then strips the three
     * extras from the received intent.
     */
    public BroadcastReceiver broadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String alert = intent.getStringExtra(CloudMetaData.ALERT);
            String label = intent.getStringExtra(CloudMetaData.LABEL);
            int notId = intent.getIntExtra(CloudMetaData.NOTIFICATION_ID, 0);
            showNotificationAlert(alert, label);
            if (App.isDeaActivityVisible()) {
                NotificationManager manager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
                manager.cancel(notId);
            }
            intent.removeExtra(CloudMetaData.ALERT);
            intent.removeExtra(CloudMetaData.LABEL);
            intent.removeExtra(CloudMetaData.NOTIFICATION_ID);
        }
    };

    public void showNotificationAlert(String alert, String label) {
        new AlertDialog.Builder(this).setTitle(label).setMessage(alert)
                .setPositiveButton("OK", null).show();
    }

    /**
     * Only records the flag and id; listeners are added in connectService, so this has to run
     * before the service binds to take effect.
     */
    protected void registerForNodeEvents(String deviceId) {
        registerForNodeEvents = true;
        this.nodeId = deviceId;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        log.fine("onCreate " + getIntent().getData());
        super.onCreate(savedInstanceState);
        ThemeUtils.setActivityTheme(this);

        Uri data = getIntent().getData();
        // Without URI data, nodeId stays null and the service is used.
        if (data != null) {
            nodeId = data.getHost();
            isDemo = "demo".equals(nodeId);
            useDeaService = !this.isDemo;
        }
        Configuration config = getResources().getConfiguration();
        isLandscape = config.orientation == Configuration.ORIENTATION_LANDSCAPE;
        this.app = App.getApp(this);
        // Built on the thread that runs onCreate, with this activity as callback, so node events
        // are handled on that thread.
        handler = new Handler(this);
        resetFontScale();
    }

    private void resetFontScale() {
        // reset font scale to default
        Configuration configuration = getResources().getConfiguration();
        DisplayMetrics metrics = getResources().getDisplayMetrics();

        WindowManager wm = (WindowManager) this.getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        display.getMetrics(metrics);

        // Forcing fontScale to 1 makes text ignore the system font size setting; the current
        // display metrics are applied with it.
        configuration.fontScale = 1;
        this.getResources().updateConfiguration(configuration, metrics);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        Configuration config = getResources().getConfiguration();
        isLandscape = config.orientation == Configuration.ORIENTATION_LANDSCAPE;
    }

    public App getApp() {
        return this.app;
    }

    @Override
    protected void onStart() {
        log.fine("onStart");
        super.onStart();
        if (useDeaService) {
            try {
                Intent serviceIntent = new Intent();
                serviceIntent.setClass(this, DEAService.class);
                // The service is started as well as bound, so it keeps running after unbind. A
                // failure here is only logged, and the activity carries on without a service.
                startService(serviceIntent);
                bindService(serviceIntent, this, Context.BIND_AUTO_CREATE);
            } catch (Exception e) {
                log.severe("ONSTART Exception: " +e);
            }
        }
    }

    protected final void onStateChange(DEAStateEvent event) {
    }

    @Override
    protected void onStop() {
        log.fine("onStop");
        if (useDeaService) {
            // onServiceDisconnected does not fire for an ordinary unbind, so the listeners are
            // removed here directly.
            unbindService(this);
            disconnectService();
        }
        super.onStop();
    }

    @Override
    protected void onPause() {
        log.fine("onPause");
        App.deaActivityPaused();
        super.onPause();
    }

    @Override
    protected void onResume() {
        log.fine("onResume");
        App.deaActivityResumed();
        super.onResume();
    }

    @Override
    protected void onRestart() {
        log.fine("onRestart");
        super.onRestart();
    }

    @Override
    protected void onDestroy() {
        log.fine("onDestroy");
        super.onDestroy();
    }

    @Override
    public void onServiceConnected(ComponentName componentName, IBinder iBinder) {
        log.fine("onServiceConnected");
        connectService(DEAService.get(iBinder));
    }

    /**
     * Listeners are added under the current nodeId. The application context is passed on, so it is
     * the one the CloudProvider singleton keeps if the singleton is created here.
     */
    public void connectService(DEAService service) {
        this.service = service;
        if (registerForNodeEvents) {
            service.addDetailsEventListener(nodeId, nodeDetailsListener);
            service.addEventListener(nodeId, nodeStatusEventListener);
        }
        if (service.isNetworkAvailable()) {
            registerRemote(this.getApplicationContext());
        }
    }

    @Override
    public void onServiceDisconnected(ComponentName componentName) {
        disconnectService();
    }

    public void disconnectService() {
        // A null service makes this a no-op, so a repeat call does nothing. nodeId must still
        // equal the value used when the listeners were added, or they stay registered.
        if (service != null) {
            isServiceBound = false;
            log.fine("onServiceDisconnected");
            if (registerForNodeEvents) {
                service.removeDetailsEventListener(nodeId, nodeDetailsListener);
                service.removeEventListener(nodeId, nodeStatusEventListener);
            }
            service = null;
        }
    }

    /**
     * Both listeners only post the event to handler, so the subclass hooks run on the handler's
     * thread, not on the caller's.
     */
    private EventListener<DEANodeDetailsEvent> nodeDetailsListener = new EventListener<DEANodeDetailsEvent>() {
        @Override
        public void onEvent(DEANodeDetailsEvent event) {
            handler.sendMessage(handler.obtainMessage(EVENT_DETAILS, event));
        }
    };

    private EventListener<DEANodeStatusEvent> nodeStatusEventListener = new EventListener<DEANodeStatusEvent>() {
        @Override
        public void onEvent(DEANodeStatusEvent event) {
            handler.sendMessage(handler.obtainMessage(EVENT_STATUS, event));
        }
    };

    @Override
    public boolean handleMessage(Message msg) {
        switch (msg.what) {
            case EVENT_DETAILS:
                DEANodeDetailsEvent event = (DEANodeDetailsEvent) msg.obj;
                // A details event that arrives after disconnect is dropped. Otherwise subclasses
                // get a NodeConnection that combines the event's manager with the service's
                // background looper and this handler's looper.
                if (service != null) {
                    onNodeDetails(new NodeConnection(
                            event.getConnectionManager(),
                            service.getBackgroundHandler().getLooper(),
                            handler.getLooper()
                    ));
                }
                return true;
            case EVENT_STATUS:
                onNodeStatus((DEANodeStatusEvent) msg.obj);
                return true;
        }
        // Unknown message codes return false, so the Handler treats them as unhandled.
        return false;
    }

    public DEAService getService() {
        return this.service;
    }

    /**
     * The default hooks only log; subclasses override them.
     */
    protected void onNodeStatus(DEANodeStatusEvent event) {
        log.fine("onNodeStatus " + event);
    }

    protected void onNodeDetails(ConnectionManager connectionManager) {
        log.fine("onNodeDetails " + connectionManager.getType());
    }

    /**
     * On failure, checkPlayServices has already shown its own dialog, and this shows the
     * get-Play-Services dialog as well.
     */
    private void registerRemote(Context context) {
        CloudProvider cloudProvider = CloudProvider.getInstance(context);
        if (cloudProvider.checkPlayServices(this)) {
            cloudProvider.registerInBackground();
        } else {
            GetGooglePlayServicesDialogFragment.showGetGooglePlayServicesDialog(this);
        }
    }

    protected SharedPreferences getSharedPreferences() {
        // One fixed private file, so every subclass reads and writes the same preferences.
        return getSharedPreferences("sharedPreferences", Context.MODE_PRIVATE);
    }

    public Handler getHandler() {
        return handler;
    }
}
