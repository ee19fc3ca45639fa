package com.google.firebase.messaging;

import java.util.Map;

/** Plain stand-in for the push service's message: a sender and a data map; it carries no notification. */
public class RemoteMessage {

    private final String from;
    private final Map<String, String> data;

    public RemoteMessage(String from, Map<String, String> data) {
        this.from = from;
        this.data = data;
    }

    public String getFrom() {
        return from;
    }

    public Map<String, String> getData() {
        return data;
    }

    public Notification getNotification() {
        return null;
    }

    public interface Notification {

        String getTitle();

        String getBody();
    }
}
