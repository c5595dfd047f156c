/*
 * Static helpers shared by the activities: emulator and demo detection, density unit conversion, a
 * local-network check, click sound and icon tint handling. All members are stateless apart from
 * constants computed once at class load.
 */
package pl.ixmevan.remote;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.view.SoundEffectConstants;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

public class Util {

    public static final int CHANNEL = 1;
    public static final String DEMO_HOST = "demo";
    public static final ViewGroup.LayoutParams LAYOUT_WRAP_BOTH = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
    /**
     * Evaluated once from Build.MODEL when the class loads.
     */
    public static final boolean isEmulator = ("google_sdk".equals(Build.MODEL) || "sdk".equals(Build.MODEL));

    public static final App app(Activity activity) {
        return (App) activity.getApplication();
    }

    public static boolean isEmulator() {
        return isEmulator;
    }

    /**
     * A demo intent is one whose data URI host is exactly "demo".
     */
    public static boolean isDemo(Intent intent) {
        return DEMO_HOST.equals(intent.getData().getHost());
    }

    public static int px(Context ctx, int dp) {
        final float scale = ctx.getResources().getDisplayMetrics().density;
        // Adding 0.5 before truncating rounds positive results to nearest, e.g. 10 dp at density
        // 1.5 gives 15.5, truncated to 15.
        return (int) (dp * scale + 0.5f);
    }

    public static int pt(Context ctx, int px) {
        final float scale = ctx.getResources().getDisplayMetrics().density;
        // Inverse of px with the same rounding, e.g. 15 px at density 1.5 gives 10.5, truncated to
        // 10.
        return (int) (px / scale + 0.5f);
    }

    // Ethernet counts as a local connection too
    public static boolean isWifiConnected(Context ctx) {
        ConnectivityManager conn = (ConnectivityManager) ctx.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = conn.getActiveNetworkInfo();
        boolean wifiConnected = false;
        // With no active network or one not connected, the result stays false.
        if (networkInfo != null && networkInfo.isConnected()) {
            wifiConnected |= networkInfo.getType() == ConnectivityManager.TYPE_ETHERNET;
            wifiConnected |= networkInfo.getType() == ConnectivityManager.TYPE_WIFI;
        }
        return wifiConnected;
    }

    public static void clickSound(View v) {
        v.playSoundEffect(SoundEffectConstants.CLICK);
    }

    public static void configureIconTint(ImageView v, String iconType) {
        // The tint is kept for types like "x/ixmevan_icon_a" and is left unchanged on null input.
        if (v != null && iconType != null && !iconType.matches("(.*/)?domiq_icon.*")) {
            // matches() needs the whole string to fit, so "x/domiq_icon_a" keeps its tint while
            // "x/other" has it cleared.
            v.setImageTintList(null);
        }
    }

}
