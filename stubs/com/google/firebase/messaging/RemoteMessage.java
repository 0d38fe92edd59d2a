// Stand-in for Firebase Messaging's RemoteMessage (com.google.firebase.messaging). Built from
// intent extras: keys starting with "notification." (notification.title, notification.body) make
// the notification part; all other keys are data.
package com.google.firebase.messaging;

import android.os.Bundle;

import java.util.HashMap;
import java.util.Map;

public class RemoteMessage {
    public static final String NOTIFICATION_PREFIX = "notification.";

    private final Map<String, String> data;
    private final Notification notification;

    private RemoteMessage(Map<String, String> data, Notification notification) {
        this.data = data;
        this.notification = notification;
    }

    public static RemoteMessage fromBundle(Bundle extras) {
        Map<String, String> data = new HashMap<>();
        Map<String, String> notification = new HashMap<>();
        if (extras != null) {
            for (String key : extras.keySet()) {
                Object value = extras.get(key);
                String text = value == null ? null : value.toString();
                if (key.startsWith(NOTIFICATION_PREFIX)) {
                    notification.put(key.substring(NOTIFICATION_PREFIX.length()), text);
                } else {
                    // Every other extra lands in data, while Firebase's getData leaves out its own
                    // reserved keys, such as those starting with "google." or "gcm.".
                    data.put(key, text);
                }
            }
        }
        return new RemoteMessage(data, notification.isEmpty() ? null
                : new Notification(notification.get("title"), notification.get("body")));
    }

    public Map<String, String> getData() {
        return data;
    }

    public Notification getNotification() {
        return notification;
    }

    public static class Notification {
        private final String title;
        private final String body;

        Notification(String title, String body) {
            this.title = title;
            this.body = body;
        }

        public String getTitle() {
            return title;
        }

        public String getBody() {
            return body;
        }
    }
}
