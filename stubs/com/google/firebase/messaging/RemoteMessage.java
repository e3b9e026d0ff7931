/*
 * A plain stand-in for firebase-messaging's RemoteMessage, which the registry does not serve. It
 * is built from a Bundle: the keys "title" and "body" make the notification (none when both are
 * missing), and every other key is a data entry.
 */
package com.google.firebase.messaging;

import android.os.Bundle;

import java.util.HashMap;
import java.util.Map;

public class RemoteMessage {
    private final Bundle bundle;

    public RemoteMessage(Bundle bundle) {
        this.bundle = bundle;
    }

    public Notification getNotification() {
        if (!bundle.containsKey("title") && !bundle.containsKey("body")) {
            return null;
        }
        return new Notification(bundle.getString("title"), bundle.getString("body"));
    }

    public Map<String, String> getData() {
        Map<String, String> data = new HashMap<>();
        for (String key : bundle.keySet()) {
            if (!key.equals("title") && !key.equals("body")) {
                // A non-String value goes in as null here, where firebase-messaging leaves such
                // keys out.
                data.put(key, bundle.getString(key));
            }
        }
        return data;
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
