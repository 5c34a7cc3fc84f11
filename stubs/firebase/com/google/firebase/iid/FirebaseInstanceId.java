/*
 * Stand-in for Firebase Instance ID, which is not served for the support library here: it hands
 * out one random token per install (per process here, as nothing is stored).
 */
package com.google.firebase.iid;

import java.util.UUID;

public final class FirebaseInstanceId {
    private static final FirebaseInstanceId INSTANCE = new FirebaseInstanceId();
    private final String token = UUID.randomUUID().toString();

    public static FirebaseInstanceId getInstance() {
        return INSTANCE;
    }

    /**
     * Never null here, unlike Firebase's, which may return null.
     */
    public String getToken() {
        return token;
    }
}
