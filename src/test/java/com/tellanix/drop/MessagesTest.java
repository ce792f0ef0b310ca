/*
 * Checks the message path end to end: keys saved through the DropKeys plugin, pushes sealed with
 * AES-GCM the way the sender seals them, and the notifications the service posts from them. Each
 * test builds a fresh App first. Conversation notifications are looked up by the spaceId tag and
 * its hashCode, and the summary by id 1. Assertions read either those notifications or the web
 * layer's last reply.
 */
package com.tellanix.drop;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Notification;
import android.content.Intent;
import android.util.Base64;

import androidx.core.app.NotificationCompat;

import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.crypto.Cipher;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MessagesTest {
	/**
	 * Sixteen bytes, so AES-128; the same bytes seal every test message and are saved through
	 * saveKey, which is why sealing and opening agree.
	 */
	private static final byte[] KEY = new byte[16];
	private static final String KEY_B64 = Base64.encodeToString(KEY, Base64.NO_WRAP);
	private App app;

	@Before
	public void start() {
		app = new App();
	}

	/** Seals a message for a conversation the way the sender does. */
	private static Map<String, String> sealed(String spaceId, int version, String author, String text) throws Exception {
		// A fresh 12-byte nonce for each message, the usual length for GCM.
		byte[] iv = new byte[12];
		new SecureRandom().nextBytes(iv);
		Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
		cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(KEY, "AES"), new GCMParameterSpec(128, iv));
		// The conversation id is bound in as additional data, so a ciphertext opens only under the
		// same prefix and spaceId; the moved case below relies on this.
		cipher.updateAAD(("vaidik/msg/v1|" + spaceId).getBytes(StandardCharsets.UTF_8));
		Map<String, String> data = new HashMap<>();
		data.put("spaceId", spaceId);
		data.put("v", String.valueOf(version));
		data.put("authorName", author);
		data.put("iv", Base64.encodeToString(iv, Base64.NO_WRAP));
		// doFinal appends the 128-bit tag, so ct is the text plus 16 bytes: "hello" gives 5 + 16 =
		// 21 bytes.
		data.put("ct", Base64.encodeToString(cipher.doFinal(text.getBytes(StandardCharsets.UTF_8)), Base64.NO_WRAP));
		return data;
	}

	private JSONObject saveKey(String spaceId, int version) throws Exception {
		return app.call("DropKeys", "saveKey", new JSONObject().put("spaceId", spaceId).put("key", KEY_B64).put("version", version));
	}

	private Notification conversation(String spaceId) {
		// Each conversation's notification is posted with its spaceId as tag and
		// spaceId.hashCode() as id.
		return app.notifications.getNotification(spaceId, spaceId.hashCode());
	}

	private static List<NotificationCompat.MessagingStyle.Message> messages(Notification notification) {
		return NotificationCompat.MessagingStyle.extractMessagingStyleFromNotification(notification).getMessages();
	}

	private static String lastText(Notification notification) {
		List<NotificationCompat.MessagingStyle.Message> messages = messages(notification);
		// The newest message is last; this throws on a notification with no messages.
		return messages.get(messages.size() - 1).getText().toString();
	}

	@Test
	public void saveKeyStoresAConversationKey() throws Exception {
		assertTrue(saveKey("s1", 0).getBoolean("success"));
		Map<String, String> push = sealed("s1", 0, "Ann", "hello");
		// Opens directly through PushKeys with the same version the key was saved under.
		assertEquals("hello", PushKeys.open(app.context, "s1", 0, push.get("iv"), push.get("ct")));

		// No key and no version, so the plugin rejects the call.
		JSONObject refused = app.call("DropKeys", "saveKey", new JSONObject().put("spaceId", "s1"));
		assertFalse(refused.getBoolean("success"));
		assertEquals("A conversation key needs a conversation and a key.", refused.getJSONObject("error").getString("message"));
	}

	@Test
	public void pushShowsTheDecryptedTextByItsAuthor() throws Exception {
		saveKey("s1", 2);
		app.push(sealed("s1", 2, "Ann", "hello"));

		NotificationCompat.MessagingStyle.Message message = messages(conversation("s1")).get(0);
		assertEquals("hello", message.getText().toString());
		assertEquals("Ann", message.getPerson().getName().toString());
	}

	@Test
	public void unreadablePushShowsItsFallbackText() throws Exception {
		saveKey("s1", 1);
		// The key was saved as version 1 but the push claims 2, so it cannot be opened and the
		// push's own fallback text is shown.
		Map<String, String> otherVersion = sealed("s1", 2, "Ann", "hello");
		otherVersion.put("fallback", "New message");
		app.push(otherVersion);
		assertEquals("New message", lastText(conversation("s1")));

		Map<String, String> tampered = sealed("s1", 1, "Ann", "hello");
		// Twenty-one zero bytes match the length of sealed "hello", so only the tag check fails.
		// With no fallback field, the generic text appears.
		tampered.put("ct", Base64.encodeToString(new byte[21], Base64.NO_WRAP));
		app.push(tampered);
		assertEquals("Sent a message", lastText(conversation("s1")));

		// Sealed for another conversation under the same key: the additional data no longer matches.
		Map<String, String> moved = sealed("s2", 1, "Ann", "hello");
		moved.put("spaceId", "s1");
		app.push(moved);
		assertEquals("Sent a message", lastText(conversation("s1")));
	}

	@Test
	public void pushesStackPerConversationAndAreSummarisedAcrossChats() throws Exception {
		saveKey("s1", 0);
		// Eight pushes into one conversation.
		for (int i = 1; i <= 8; i++) app.push(sealed("s1", 0, "Ann", "line " + i));

		Notification stacked = conversation("s1");
		assertEquals("Ann · 8 new", NotificationCompat.MessagingStyle.extractMessagingStyleFromNotification(stacked).getConversationTitle().toString());
		assertEquals(6, messages(stacked).size());
		assertEquals("line 3", messages(stacked).get(0).getText().toString());
		assertEquals("line 8", lastText(stacked));
		// A summary is posted only once two or more chats have unread messages.
		assertNull("no summary for one chat", app.notifications.getNotification(1));

		app.push(sealed("s2", 0, "Bob", "hi"));
		Notification summary = app.notifications.getNotification(1);
		// 8 from s1 plus 1 from s2 gives 9. The notification total below is the two conversations
		// plus the summary.
		assertEquals("9 new messages", summary.extras.getString(Notification.EXTRA_TITLE));
		assertEquals("in 2 chats", summary.extras.getString(Notification.EXTRA_TEXT));
		assertEquals(3, app.notifications.size());
	}

	@Test
	public void pushWithoutConversationGetsThePushPluginsStockHandling() throws Exception {
		// The listener makes the push plugin forward pushes to the web layer. A push without
		// spaceId is not treated as a conversation message.
		app.call("PushNotifications", "addListener", new JSONObject().put("eventName", "pushNotificationReceived"));
		Map<String, String> data = new HashMap<>();
		data.put("kind", "invite");
		app.push(data);

		// The event's data field holds the push's own data map, hence the double data.
		assertEquals("invite", app.lastReply().getJSONObject("data").getJSONObject("data").getString("kind"));
		// Stock handling posts no notification of its own.
		assertEquals(0, app.notifications.size());
	}

	@Test
	public void clearKeysForgetsEveryKey() throws Exception {
		saveKey("s1", 0);
		app.call("DropKeys", "clearKeys", new JSONObject());
		app.push(sealed("s1", 0, "Ann", "hello"));
		assertEquals("Sent a message", lastText(conversation("s1")));
	}

	@Test
	public void clearBadgeRemovesMessagesAndTheSummary() throws Exception {
		// No key was saved, so these post as unreadable messages, yet they still count and
		// summarise.
		app.push(sealed("s1", 0, "Ann", "one"));
		app.push(sealed("s2", 0, "Bob", "two"));
		assertEquals(3, app.notifications.size());

		app.call("DropKeys", "clearBadge", new JSONObject());
		assertEquals(0, app.notifications.size());

		// The history went too: the next push starts the count again, alone and without a summary.
		app.push(sealed("s1", 0, "Ann", "three"));
		// The count restarts at one, so clearBadge dropped the stored history as well as the
		// visible notifications.
		assertEquals(1, messages(conversation("s1")).size());
		assertEquals(1, app.notifications.size());
	}

	@Test
	public void tapReportsMessageTapOnce() throws Exception {
		Map<String, String> push = sealed("s1", 0, "Ann", "hello");
		push.put("messageId", "m7");
		app.push(push);
		app.call("DropKeys", "addListener", new JSONObject().put("eventName", "messageTap"));

		Intent tap = app.tap(conversation("s1"));
		JSONObject event = app.lastReply().getJSONObject("data");
		assertEquals("s1", event.getString("spaceId"));
		assertEquals("m7", event.getString("messageId"));

		// clearKeys' reply becomes the last message. Redelivering the same tap intent must leave
		// it unchanged, which proves the second delivery reports no messageTap.
		JSONObject other = app.call("DropKeys", "clearKeys", new JSONObject());
		app.activity.newIntent(tap);
		assertEquals(other.toString(), app.lastReply().toString());
	}
}
