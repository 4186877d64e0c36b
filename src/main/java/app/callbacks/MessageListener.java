package app.callbacks;

import com.google.firebase.messaging.RemoteMessage;

/** Receives a push message handed on by the messaging service. */
public interface MessageListener {
    void onMessage(RemoteMessage message);
}
