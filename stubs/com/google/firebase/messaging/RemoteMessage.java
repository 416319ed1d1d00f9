// Stand-in for Firebase Cloud Messaging (com.google.firebase.messaging.RemoteMessage): a push
// message handed to FirebaseMessagingService.onMessageReceived. It carries a data payload; whoever
// stands in for the push servers builds it from the data map.
package com.google.firebase.messaging;

import java.util.HashMap;
import java.util.Map;

public final class RemoteMessage {

    private final Map<String, String> data;

    public RemoteMessage(Map<String, String> data) {
        this.data = new HashMap<>(data);
    }

    public Map<String, String> getData() {
        return data;
    }
}
