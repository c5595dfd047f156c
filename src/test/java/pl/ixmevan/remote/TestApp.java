package pl.ixmevan.remote;

import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.provider.Settings;

import java.lang.reflect.Method;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.TestLifecycleApplication;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowNetworkInfo;

import pl.ixmevan.service.DEAService;

/**
 * The host's part, as Android does it: Robolectric takes this Test-prefixed class in place of App.
 * The device has an ANDROID_ID (AndroidRegistry reads it), DEAService is created and bound to
 * whoever binds it, unbinding calls no onServiceDisconnected, and the service is destroyed after
 * each test. networkUp reports the network as Android does.
 */
public class TestApp extends App implements TestLifecycleApplication {

    private ServiceController<DEAService> service;

    @Override
    public void onCreate() {
        Settings.Secure.putString(getContentResolver(), Settings.Secure.ANDROID_ID, "5e3c9a0d1b2f4c6e");
        super.onCreate();
        // Android calls onServiceDisconnected only when the service dies, not on unbindService.
        shadowOf(this).setUnbindServiceCallsOnServiceDisconnected(false);
        createService();
    }

    private void createService() {
        service = Robolectric.buildService(DEAService.class).create();
        shadowOf(this).setComponentNameAndServiceForBindService(
                new ComponentName(this, DEAService.class), service.get().onBind(null));
    }

    public DEAService getService() {
        return service.get();
    }

    /** Destroys DEAService and creates it anew, as the next start of the app does. */
    public void restartService() {
        service.destroy();
        createService();
    }

    public void networkUp(boolean up) {
        ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(
                up ? NetworkInfo.DetailedState.CONNECTED : NetworkInfo.DetailedState.DISCONNECTED,
                ConnectivityManager.TYPE_ETHERNET, 0, true, up));
        sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
    }

    /** Runs the main looper (its clock too) until the condition holds, for up to 15 s. */
    public static void await(String what, BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 15000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting for " + what);
            }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    @Override
    public void beforeTest(Method method) {
    }

    @Override
    public void prepareTest(Object test) {
    }

    @Override
    public void afterTest(Method method) {
        service.destroy();
    }
}
