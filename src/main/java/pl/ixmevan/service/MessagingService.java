/*
 * Handles incoming Firebase data messages once notifications are allowed. It reads the alert text
 * and pairing id, then posts a system notification that opens CloudMessageDialogActivity. If the
 * DEA activity or that dialog is already on screen, it instead broadcasts the same data to the
 * app's own receivers. A static counter gives each handled message its own notification id.
 */
package pl.ixmevan.service;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.provider.Settings;

import androidx.core.app.NotificationCompat;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import pl.ixmevan.remote.App;
import pl.ixmevan.remote.CloudMessageDialogActivity;
import pl.ixmevan.remote.NodeListActivity;
import pl.ixmevan.remote.R;

public class MessagingService extends FirebaseMessagingService {

    private static final String TAG = "MessagingService";

    private static final String CHANNEL_ID = "default";

    /**
     * Shared across messages and incremented after each handled one, so each notification gets a
     * distinct id and PendingIntent request code. Reusing one would replace the earlier
     * notification. Also, because FLAG_IMMUTABLE without FLAG_UPDATE_CURRENT returns a matching
     * existing PendingIntent, a reused code could open the dialog with an older alert.
     */
    public static int NOTIFICATION_ID = 1;

    private static final String ACTION_FROM_CLOUD_SERVICE = "actionFromCloudService";

    @Override
    public void onMessageReceived(RemoteMessage message) {

        // From Android 13, when the user has disabled this app's notifications, a message is
        // dropped entirely, with no broadcast and no counter increment.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            NotificationManager notificationManager = (NotificationManager) this.getSystemService(Context.NOTIFICATION_SERVICE);

            if (notificationManager.areNotificationsEnabled()) {
                handleNotification(message);
            }
        } else {
            handleNotification(message);
        }
    }

    private void handleNotification(RemoteMessage message) {
        // Both values come from the data payload and are null if their keys are missing; the node
        // id is used only to look up a label.
        String alert = message.getData().get( "alert" );
        String nodeId = message.getData().get( "pairingid" );

        if ( !App.isDeaActivityVisible() && !CloudMessageDialogActivity.isShown() ) {
            Intent resultIntent = new Intent( this, CloudMessageDialogActivity.class );
            resultIntent.putExtra( "alert", alert );
            resultIntent.putExtra( "label", App.getApp( this ).getNodeLabel( nodeId ) );
            resultIntent.putExtra( "notificationId", NOTIFICATION_ID );
            resultIntent.setFlags( Intent.FLAG_ACTIVITY_NO_ANIMATION );

            PendingIntent resultPendingIntent = PendingIntent.getActivity( this, NOTIFICATION_ID, resultIntent, PendingIntent.FLAG_IMMUTABLE );

            NotificationCompat.Builder mBuilder = new NotificationCompat.Builder( this, CHANNEL_ID )
                    .setSmallIcon( R.drawable.ic_logo )
                    .setContentTitle( getString( R.string.app_name ) )
                    .setStyle( new NotificationCompat.BigTextStyle().bigText( alert ) )
                    .setContentText( alert ).setAutoCancel( true ).setDefaults( Notification.DEFAULT_VIBRATE )
                    .setSound( Settings.System.DEFAULT_NOTIFICATION_URI )
                    .setContentIntent( resultPendingIntent );

            NotificationManager mNotificationManager;

            mNotificationManager = (NotificationManager) this.getSystemService( Context.NOTIFICATION_SERVICE );
            // On Android 8 and later a notification posted to a channel that does not exist is not
            // shown, so the channel is created before every notify; recreating an existing channel
            // id does not duplicate it.
            if ( Build.VERSION.SDK_INT >= Build.VERSION_CODES.O ) {
                NotificationChannel channel = new NotificationChannel( CHANNEL_ID,
                        "Acme Home", NotificationManager.IMPORTANCE_DEFAULT );
                channel.enableVibration( true );
                mNotificationManager.createNotificationChannel( channel );
            }
            mNotificationManager.notify( NOTIFICATION_ID, mBuilder.build() );
        } else {
            sendBroadcast( alert, App.getApp( this ).getNodeLabel( nodeId ), NOTIFICATION_ID );
        }
        NOTIFICATION_ID++;
    }

    /**
     * Broadcast to this app alone: only its receivers registered for this action receive it.
     */
    private void sendBroadcast(String alert, String label, int notificationId) {
        Intent intent = new Intent();
        intent.setAction( ACTION_FROM_CLOUD_SERVICE );
        intent.setPackage( getPackageName() );
        intent.putExtra( "alert", alert );
        intent.putExtra( "label", label );
        intent.putExtra( "notificationId", notificationId );
        // The three extras use the same keys as the notification's intent, so a receiver reads
        // alert, label and id the same way the dialog does.
        sendBroadcast( intent );
    }

}
