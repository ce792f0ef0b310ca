package com.tellanix.drop;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.service.notification.StatusBarNotification;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;
import androidx.core.app.Person;

import java.util.Iterator;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Decrypts a message push with a locally stored conversation key and turns it
 * into a grouped notification, keeping a short per-conversation history in
 * shared preferences.
 */
final class PushInbox {
	/**
	 * Also read by DropKeysPlugin from the tap intent, so renaming one side breaks tap delivery.
	 */
	static final String EXTRA_SPACE = "dropSpaceId";
	static final String EXTRA_MESSAGE = "dropMessageId";

	private static final String PREFS = "drop_push_inbox";
	private static final String GROUP = "drop-messages";
	/**
	 * The summary is posted without a tag. Conversations use their id as tag, so a conversation
	 * whose hashCode is 1 still does not replace the summary.
	 */
	private static final int SUMMARY_ID = 1;

	/** How many earlier lines we keep per chat so later pushes can add context. */
	private static final int KEEP_LINES = 6;

	private PushInbox() {}

	private static SharedPreferences prefs(Context context) {
		return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
	}

	private static String value(Map<String, String> data, String key, String fallback) {
		String v = data.get(key);
		// An empty value counts as missing.
		return (v == null || v.isEmpty()) ? fallback : v;
	}

	/** Decrypt and add to the conversation's rolling history, then repaint. */
	static synchronized void show(Context context, Map<String, String> data) {
		String conversationId = data.get("spaceId");
		if (conversationId == null) return;

		int keyVersion = 0;
		try {
			// A missing or non-numeric "v" looks up key version 0.
			keyVersion = Integer.parseInt(value(data, "v", "0"));
		} catch (NumberFormatException ignored) {}

		String author = value(data, "authorName", "Someone");
		String text = PushKeys.open(context, conversationId, keyVersion, data.get("iv"), data.get("ct"));
		// Null means no key for that version, a missing iv or ct, or a failed decryption.
		if (text == null) text = value(data, "fallback", "Sent a message");

		// Any JSONException, including one from a corrupt stored inbox, ends here and nothing is
		// posted.
		try {
			JSONObject inbox = new JSONObject(prefs(context).getString("inbox", "{}"));
			JSONObject convo = inbox.optJSONObject(conversationId);
			if (convo == null) convo = new JSONObject();

			convo.put("title", value(data, "title", author));
			// The count is not capped by KEEP_LINES. After 9 pushes it reads 9 while only the last
			// 6 lines are shown.
			convo.put("count", convo.optInt("count") + 1);

			JSONArray lines = convo.optJSONArray("lines");
			if (lines == null) lines = new JSONArray();
			JSONObject line = new JSONObject();
			line.put("who", author);
			line.put("said", text);
			line.put("at", System.currentTimeMillis());
			lines.put(line);
			// Trim the front, not the back — the most recent lines are the ones
			// worth keeping for context.
			while (lines.length() > KEEP_LINES) lines.remove(0);
			convo.put("lines", lines);

			inbox.put(conversationId, convo);
			prefs(context).edit().putString("inbox", inbox.toString()).apply();

			post(context, data, conversationId, convo);
			// Runs after the inbox is stored, so the summary counts the push just added.
			summarise(context, value(data, "channelId", "messages-drop1"), inbox);
		} catch (JSONException ignored) {}
	}

	/** One conversation, possibly with several messages stacked into it. */
	private static void post(Context context, Map<String, String> data, String conversationId, JSONObject convo)
			throws JSONException {
		String title = convo.optString("title", "Drop");
		int count = convo.optInt("count");
		JSONArray lines = convo.optJSONArray("lines");

		// "You" stands for the device user. Every stored line is shown as another participant.
		NotificationCompat.MessagingStyle style = new NotificationCompat.MessagingStyle(
			new Person.Builder().setName("You").build()
		)
			.setConversationTitle(count > 1 ? title + " · " + count + " new" : title)
			.setGroupConversation(true);
		for (int i = 0; lines != null && i < lines.length(); i++) {
			JSONObject l = lines.getJSONObject(i);
			style.addMessage(
				l.optString("said"),
				l.optLong("at"),
				new Person.Builder().setName(l.optString("who", "Someone")).build()
			);
		}

		NotificationCompat.Builder builder = new NotificationCompat.Builder(
			context,
			value(data, "channelId", "messages-drop1")
		)
			.setSmallIcon(R.drawable.ic_stat_drop)
			.setColor(0xFF1F6BFF)
			.setStyle(style)
			.setSubText(count > 1 ? count + " new" : null)
			.setNumber(count)
			.setGroup(GROUP)
			.setAutoCancel(true)
			.setCategory(NotificationCompat.CATEGORY_MESSAGE)
			// Hide the content on a secure lock screen.
			.setVisibility(NotificationCompat.VISIBILITY_PRIVATE)
			.setContentIntent(open(context, conversationId, data.get("messageId")));

		try {
			// The tag and id are both fixed per conversation, so each push replaces that
			// conversation's earlier notification instead of adding one.
			NotificationManagerCompat.from(context).notify(conversationId, conversationId.hashCode(), builder.build());
		} catch (SecurityException ignored) {
			// POST_NOTIFICATIONS not granted.
		}
	}

	/** Only worth showing when messages are split across more than one chat. */
	private static void summarise(Context context, String channelId, JSONObject inbox) throws JSONException {
		int totalMessages = 0;
		int totalConvos = 0;
		NotificationCompat.InboxStyle style = new NotificationCompat.InboxStyle();

		Iterator<String> ids = inbox.keys();
		while (ids.hasNext()) {
			JSONObject c = inbox.getJSONObject(ids.next());
			int n = c.optInt("count");
			// Conversations with no count are left out of both totals and the summary lines.
			if (n <= 0) continue;
			totalMessages += n;
			totalConvos++;
			style.addLine(c.optString("title", "Drop") + " · " + n + (n == 1 ? " message" : " messages"));
		}

		// A group of one collapses anyway — then it's just a second notification in the shade.
		if (totalConvos <= 1) {
			// With one conversation or none, any earlier summary is removed.
			NotificationManagerCompat.from(context).cancel(SUMMARY_ID);
			return;
		}

		// The tap intent has no conversation extras and request code 0, so it opens the app
		// without a messageTap event.
		NotificationCompat.Builder builder = new NotificationCompat.Builder(context, channelId)
			.setSmallIcon(R.drawable.ic_stat_drop)
			.setColor(0xFF1F6BFF)
			.setContentTitle(totalMessages + (totalMessages == 1 ? " new message" : " new messages"))
			.setContentText("in " + totalConvos + (totalConvos == 1 ? " chat" : " chats"))
			.setStyle(style)
			.setNumber(totalMessages)
			.setGroup(GROUP)
			.setGroupSummary(true)
			.setAutoCancel(true)
			.setContentIntent(open(context, null, null));

		try {
			NotificationManagerCompat.from(context).notify(SUMMARY_ID, builder.build());
		} catch (SecurityException ignored) {}
	}

	/**
	 * PendingIntents that differ only in extras count as equal. The per-conversation request code
	 * keeps them apart, and FLAG_UPDATE_CURRENT swaps in the latest messageId.
	 */
	private static PendingIntent open(Context context, String conversationId, String messageId) {
		Intent intent = new Intent(context, MainActivity.class).setFlags(
			Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_NEW_TASK
		);
		if (conversationId != null) intent.putExtra(EXTRA_SPACE, conversationId);
		if (messageId != null) intent.putExtra(EXTRA_MESSAGE, messageId);
		return PendingIntent.getActivity(
			context,
			conversationId == null ? 0 : conversationId.hashCode(),
			intent,
			PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE
		);
	}

	/** Forget every conversation's history and remove the summary. */
	static synchronized void clear(Context context) {
		// Dropping the whole inbox resets every conversation's count and history together.
		prefs(context).edit().remove("inbox").apply();
		NotificationManagerCompat nm = NotificationManagerCompat.from(context);
		nm.cancel(SUMMARY_ID);
		// Clear every posted conversation notification, not just the summary —
		// otherwise opening the app would leave yesterday's messages sitting in
		// the shade.
		try {
			// Matches by group, so the summary and every conversation notification go, each
			// cancelled by its own tag and id.
			for (StatusBarNotification sbn : nm.getActiveNotifications()) {
				if (GROUP.equals(sbn.getNotification().getGroup())) {
					nm.cancel(sbn.getTag(), sbn.getId());
				}
			}
		} catch (Exception ignored) {}
	}
}
