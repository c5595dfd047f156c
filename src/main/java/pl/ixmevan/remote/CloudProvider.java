/*
 * Links the app to cloud messaging through one shared instance. DeaActivity first calls
 * checkPlayServices and calls registerInBackground only when it returns true. registerInBackground
 * asks Firebase Messaging for a token on a background task, and its completion listener saves the
 * token through the app registry. getRegistrationId reads the saved token back from that registry,
 * while the registrationId field holds the pending token task.
 */
package pl.ixmevan.remote;

import android.app.Activity;
import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.messaging.FirebaseMessaging;

import pl.ixmevan.remote.view.dialog.UnsupportedDeviceDialogFragment;

/** Provides connection with cloud  */
public class CloudProvider {

    private static final String TAG = CloudProvider.class.getName();

    private static CloudProvider instance;

    private Context context;

    protected Task<String> registrationId;

    /**
     * Creates the instance lazily; the context from the first call is the one kept, and later
     * calls ignore their argument.
     */
    public static CloudProvider getInstance(Context context) {
        if (instance == null) {
            instance = new CloudProvider(context);
        }
        return instance;
    }

    private CloudProvider(Context context) {
        this.context = context;
     }

    /**
     * Returns true only when Play Services reports SUCCESS. Otherwise it shows Google's resolution
     * dialog when the user can fix the problem, or the unsupported-device dialog when not, and
     * returns false.
     */
    public boolean checkPlayServices(Activity activity) {
        final int resultCode = GooglePlayServicesUtil
                .isGooglePlayServicesAvailable(activity);
        if (resultCode != ConnectionResult.SUCCESS) {
            if (GooglePlayServicesUtil.isUserRecoverableError(resultCode)) {
                GooglePlayServicesUtil
                        .getErrorDialog(resultCode, activity,
                                CloudMetaData.PLAY_SERVICES_RESOLUTION_REQUEST)
                        .show();
            } else {
                Log.e(DeaActivity.class.getName(),
                        "This device is not supported.");
                UnsupportedDeviceDialogFragment.showUnsupportedDeviceDialog(activity);
            }
            return false;
        }
        return true;
    }

    public String getRegistrationId(){
        return App.getApp(context).getRegistry().getRegistrationId();
    }


    public void storeRegistrationId(String regId){
        App.getApp(context).getRegistry().storeRegistrationId(regId);
    }

    public void registerInBackground() {
        new AsyncTask<Void, Void, String>() {
            @Override
            protected String doInBackground(Void... params) {
                // A one-element array lets the anonymous completion listener set the message; it
                // starts empty.
                final String[] msg = {""};
                registrationId = FirebaseMessaging.getInstance().getToken()
                .addOnCompleteListener(new OnCompleteListener<String>() {
                    @Override
                    public void onComplete(Task<String> task) {
                        // A failed token request stores nothing and leaves the message unchanged.
                        if (!task.isSuccessful()) {
                            return;
                        }
                        String token = task.getResult();
                        msg[0] = "Device registered";
                        storeRegistrationId(token);
                    }
                });
                return msg[0];
            }

            @Override
            protected void onPostExecute(String msg) {
                // Messages that begin with Error go to the error log; all others, including an
                // empty one, are logged at debug level.
                if (msg.startsWith("Error")) {
                    Log.e(TAG, msg);
                } else {
                    Log.d(TAG, msg);
                }
            }
        }.execute(null, null, null);
    }

}
