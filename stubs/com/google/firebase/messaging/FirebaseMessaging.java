/*
 * Stand-in for Firebase Cloud Messaging (a push service that needs Google's servers). It hands out
 * one messaging token made on this device, as the service would after registering it.
 */
package com.google.firebase.messaging;

import java.util.UUID;

import com.google.android.gms.tasks.Task;

public class FirebaseMessaging {

    private static FirebaseMessaging instance;

    private final String token = UUID.randomUUID().toString();

    public static synchronized FirebaseMessaging getInstance() {
        if (instance == null) {
            instance = new FirebaseMessaging();
        }
        return instance;
    }

    public Task<String> getToken() {
        return new Task<>(token);
    }
}
