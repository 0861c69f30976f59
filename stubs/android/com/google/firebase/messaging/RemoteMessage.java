// Stand-in for Firebase's RemoteMessage (not served by any registry here): a push message with a
// sender, a data payload and an optional notification payload, as the push server would deliver it.
package com.google.firebase.messaging;

import java.util.HashMap;
import java.util.Map;

public class RemoteMessage {
    private final String from;
    private final Map<String, String> data;
    private final Notification notification;

    public RemoteMessage(String from, Map<String, String> data, String notificationTitle) {
        this.from = from;
        this.data = data == null ? new HashMap<String, String>() : data;
        this.notification = notificationTitle == null ? null : new Notification(notificationTitle);
    }

    public String getFrom() {
        return from;
    }

    public Map<String, String> getData() {
        return data;
    }

    public Notification getNotification() {
        return notification;
    }

    public static class Notification {
        private final String title;

        Notification(String title) {
            this.title = title;
        }

        public String getTitle() {
            return title;
        }
    }
}
