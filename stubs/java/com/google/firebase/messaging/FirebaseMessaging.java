// Stand-in for Firebase Cloud Messaging's FirebaseMessaging: Google's push service can't be reached
// here. It holds only what the app calls: one instance, and this install's token, made once.
package com.google.firebase.messaging;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.UUID;

public class FirebaseMessaging {
    private static final FirebaseMessaging instance = new FirebaseMessaging();
    private final String token = UUID.randomUUID().toString();

    public static FirebaseMessaging getInstance() {
        return instance;
    }

    /**
     * Gives a ready random UUID; Firebase fetches a server-issued token.
     */
    public Task<String> getToken() {
        return Tasks.forResult(token);
    }
}
