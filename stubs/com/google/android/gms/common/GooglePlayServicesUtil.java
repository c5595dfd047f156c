/*
 * Stand-in for Google Play services' availability check (a cloud service that is not available
 * here). It reports "result": the system property play.services, else SUCCESS. A run or a test sets
 * SERVICE_MISSING (1, which the user can mend) or SERVICE_INVALID (9, which he can't) to see the
 * app's paths for a device without the services.
 */
package com.google.android.gms.common;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;

public class GooglePlayServicesUtil {

    public static int result = Integer.getInteger("play.services", ConnectionResult.SUCCESS);

    public static int isGooglePlayServicesAvailable(Context context) {
        return result;
    }

    public static boolean isUserRecoverableError(int errorCode) {
        return errorCode == ConnectionResult.SERVICE_MISSING;
    }

    public static Dialog getErrorDialog(int errorCode, Activity activity, int requestCode) {
        return new AlertDialog.Builder(activity)
                .setMessage("Google Play services are missing")
                .setPositiveButton(android.R.string.ok, null)
                .create();
    }
}
