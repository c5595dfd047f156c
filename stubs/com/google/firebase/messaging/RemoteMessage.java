/*
 * Stand-in for Firebase Cloud Messaging's message (a push service that needs Google's servers):
 * the data payload of one push message.
 */
package com.google.firebase.messaging;

import java.util.Map;

public class RemoteMessage {

    private final Map<String, String> data;

    public RemoteMessage(Map<String, String> data) {
        this.data = data;
    }

    public Map<String, String> getData() {
        return data;
    }
}
