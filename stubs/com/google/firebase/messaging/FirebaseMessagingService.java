/*
 * Stand-in for Firebase Cloud Messaging's service base class (a push service that needs Google's
 * servers): a plain Service whose onMessageReceived the push service would call.
 */
package com.google.firebase.messaging;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public abstract class FirebaseMessagingService extends Service {

    public void onMessageReceived(RemoteMessage message) {
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
