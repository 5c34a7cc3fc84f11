/*
 * Stand-in for Firebase Cloud Messaging, which is not served for the support library here: it keeps
 * the topics this install is subscribed to; no push message is ever received.
 */
package com.google.firebase.messaging;

import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;

public final class FirebaseMessaging {
    private static final FirebaseMessaging INSTANCE = new FirebaseMessaging();
    private final Set<String> topics = new CopyOnWriteArraySet<>();

    public static FirebaseMessaging getInstance() {
        return INSTANCE;
    }

    public void subscribeToTopic(String topic) {
        topics.add(topic);
    }

    public void unsubscribeFromTopic(String topic) {
        topics.remove(topic);
    }

    /** The topics subscribed to now. */
    public Set<String> getTopics() {
        // Firebase offers no such getter; the live set itself is returned.
        return topics;
    }
}
