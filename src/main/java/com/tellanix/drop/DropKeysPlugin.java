package com.tellanix.drop;

import android.content.Intent;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

/**
 * Bridge between message pushes and the web layer. The web side hands over
 * per-conversation keys so pushes can be decrypted natively, and this plugin
 * reports taps on message notifications back to the web layer.
 */
@CapacitorPlugin(name = "DropKeys")
public class DropKeysPlugin extends Plugin {

    @Override
    public void load() {
        // Started by a tap: the data payload arrives here, not via handleOnNewIntent.
        deliverTap(getActivity().getIntent());
    }

    @Override
    protected void handleOnNewIntent(Intent intent) {
        super.handleOnNewIntent(intent);
        deliverTap(intent);
    }

    /** Hand a notification tap to the web layer, once, using the original payload keys. */
    private void deliverTap(Intent intent) {
        if (intent == null) return;
        String conversationId = intent.getStringExtra(PushInbox.EXTRA_SPACE);
        if (conversationId == null) return;

        JSObject data = new JSObject();
        data.put("spaceId", conversationId);
        String messageId = intent.getStringExtra(PushInbox.EXTRA_MESSAGE);
        if (messageId != null) data.put("messageId", messageId);

        // Remove the extra so the same intent delivered again, for example after the activity is
        // recreated, fails the null check above and reports no second tap.
        intent.removeExtra(PushInbox.EXTRA_SPACE);
        // The final true keeps the event until a web listener attaches, so a tap that started the
        // app is not lost while the page loads.
        notifyListeners("messageTap", data, true);
    }

    @PluginMethod
    public void saveKey(PluginCall call) {
        String conversationId = call.getString("spaceId");
        String key = call.getString("key");
        if (conversationId == null || key == null) {
            call.reject("A conversation key needs a conversation and a key.");
            return;
        }
        // A missing version is stored as 0, the same default PushInbox uses when a push has no
        // "v".
        PushKeys.save(getContext(), conversationId, call.getInt("version", 0), key);
        call.resolve();
    }

    @PluginMethod
    public void clearKeys(PluginCall call) {
        PushKeys.clear(getContext());
        call.resolve();
    }

    @PluginMethod
    public void clearBadge(PluginCall call) {
        PushInbox.clear(getContext());
        call.resolve();
    }
}
