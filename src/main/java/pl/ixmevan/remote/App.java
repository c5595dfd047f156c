package pl.ixmevan.remote;

import android.app.Application;
import android.content.Context;

import pl.ixmevan.dea.client.NodeDetails;
import pl.ixmevan.dea.session.DEASession;
import pl.ixmevan.service.AndroidResourceCache;

/**
 * The application: owns the one registry and resource cache, and tracks whether an app screen is
 * in front.
 */
public class App extends Application {

    private static boolean deaActivityVisible;

    private static boolean nodeListActivityVisible;

    private AndroidRegistry registry;

    public AndroidResourceCache resourceCache;

    public static App getApp(Context context) {
        return (App) context.getApplicationContext();
    }

    @Override
    public void onCreate() {
        super.onCreate();
        registry = new AndroidRegistry(this);
        resourceCache = new AndroidResourceCache(this);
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
