/*
 * Shared constants: the intent extra keys that carry a cloud notification's alert, label and id,
 * cloud messaging settings, and the request code for the Play Services error dialog.
 */
package pl.ixmevan.remote;

public class CloudMetaData {

    public static final String NOTIFICATION_ID = "notificationId";
    public static final String LABEL = "label";
    public static final String ALERT = "alert";
    public static final String PAIRING_ID = "pairingid";

    public static final String SENDER_ID = "YOUR_SENDER_ID";
    public static final String API_KEY = "YOUR_API_KEY";
    public static final int PLAY_SERVICES_RESOLUTION_REQUEST = 9000;

}
