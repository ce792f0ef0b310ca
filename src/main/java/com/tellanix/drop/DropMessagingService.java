package com.tellanix.drop;

import com.capacitorjs.plugins.pushnotifications.MessagingService;
import com.google.firebase.messaging.RemoteMessage;

import java.util.Map;

/**
 * Native handling for message pushes.
 *
 * <p>Pushes carrying a {@code spaceId} are decrypted and shown natively; anything
 * else falls through to the plugin's stock handling.</p>
 */
public class DropMessagingService extends MessagingService {

    @Override
    public void onMessageReceived(RemoteMessage message) {
        Map<String, String> data = message.getData();
        // Pushes with spaceId get their own notification from PushInbox and skip the stock
        // handler. Everything else keeps the plugin's usual behaviour.
        if (data.containsKey("spaceId")) {
            PushInbox.show(this, data);
        } else {
            super.onMessageReceived(message);
        }
    }
}
