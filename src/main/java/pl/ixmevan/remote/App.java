package pl.ixmevan.remote;

import android.app.Application;
import android.content.Context;

import java.io.ByteArrayOutputStream;
import java.util.logging.Logger;
import java.util.logging.StreamHandler;

import pl.ixmevan.dea.client.NodeDetails;
import pl.ixmevan.dea.session.DEASession;
import pl.ixmevan.service.AndroidResourceCache;
import pl.ixmevan.util.LogFormatter;

/**
 * The application: owns the one registry and resource cache, and tracks whether an app screen is
 * in front.
 */
public class App extends Application {

    private static boolean deaActivityVisible;

    private static boolean nodeListActivityVisible;

    /**
     * The app's log records, formatted by LogFormatter, that SendLogActivity shares.
     */
    private static final ByteArrayOutputStream log = new ByteArrayOutputStream();

    private static StreamHandler logHandler;

    private AndroidRegistry registry;

    public AndroidResourceCache resourceCache;

    public static App getApp(Context context) {
        return (App) context.getApplicationContext();
    }

    @Override
    public void onCreate() {
        super.onCreate();
        startLog();
        registry = new AndroidRegistry(this);
        resourceCache = new AndroidResourceCache(this);
    }

    /**
     * Attaches the log handler to the root logger once per process.
     */
    private static synchronized void startLog() {
        if (logHandler == null) {
            logHandler = new StreamHandler(log, new LogFormatter());
            Logger.getLogger("").addHandler(logHandler);
        }
    }

    public static synchronized String getLog() {
        logHandler.flush();
        return log.toString();
    }

    public static boolean isDeaActivityVisible() {
        return deaActivityVisible;
    }

    public static void deaActivityResumed() {
        deaActivityVisible = true;
    }

    public static void deaActivityPaused() {
        deaActivityVisible = false;
    }

    public static void nodeListActivityResumed() {
        nodeListActivityVisible = true;
    }

    public static void nodeListActivityPaused() {
        nodeListActivityVisible = false;
    }

    public AndroidRegistry getRegistry() {
        return registry;
    }

    public String getVersionName() {
        return BuildConfig.VERSION_NAME;
    }

    public String getDeviceName() {
        return registry.getDeviceName();
    }

    /**
     * The label of the stored base with this pairing, or null when none is stored.
     */
    public String getNodeLabel(String pairing) {
        NodeDetails node = pairing != null ? registry.loadNodeByPairing(pairing) : null;
        return node != null ? node.label : null;
    }

    public String getNodeLabel(DEASession session) {
        return session != null ? getNodeLabel(session.getPairingString()) : null;
    }
}
