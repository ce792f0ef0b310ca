package com.tellanix.drop;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.AudioAttributes;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Build;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * On-device reminder alarms.
 *
 * The web layer computes every fire time and hands the concrete due times here,
 * where {@link android.app.AlarmManager} holds them until they fire. The alarm
 * notification plays the bundled reminder tone on a channel with
 * {@code USAGE_ALARM}, and offers Done and Snooze actions that are queued for
 * the web layer to collect.
 */
final class ReminderAlarms {
	private static final String TAG = "drop-reminder";
	private static final String CHANNEL = "reminder-alarm-v1";
	static final String ACTION_FIRE = "com.tellanix.drop.REMINDER_FIRE";
	static final String ACTION_DONE = "com.tellanix.drop.REMINDER_DONE";
	static final String ACTION_SNOOZE = "com.tellanix.drop.REMINDER_SNOOZE";
	static final String EXTRA_REMINDER = "dropReminder";
	static final String EXTRA_NOTE = "dropReminderNoteId";
	static final String EXTRA_ID = "dropReminderId";

	private static final String PREFS = "drop_reminder_alarms";
	/**
	 * 10 minutes, which is 600000 ms. The "Snooze 10 min" label and the queued minutes of 10
	 * assume this value.
	 */
	private static final long SNOOZE_MS = 10 * 60 * 1000;
	/** Stop ringing after this long, so an ignored alarm cannot ring forever. */
	private static final long RING_FOR_MS = 10 * 60 * 1000;
	/** Vibration pattern for the alarm channel and pre-O notifications. */
	private static final long[] VIBRATION = new long[] { 0, 500, 300, 500, 900 };

	private ReminderAlarms() {}

	private static SharedPreferences prefs(Context context) {
		return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
	}

	/** The bundled reminder_alarm tone, by URI. */
	private static Uri tone(Context context) {
		// The path uses the numeric resource id, which Android resolves inside this package.
		return Uri.parse("android.resource://" + context.getPackageName() + "/" + R.raw.reminder_alarm);
	}

	/**
	 * Replace the whole armed set: cancel every previously armed alarm, then arm
	 * the given reminders that are still in the future.
	 */
	static synchronized void replaceAll(Context context, JSONArray reminders) throws JSONException {
		AlarmManager alarms = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);

		JSONArray previous = new JSONArray(prefs(context).getString("armed", "[]"));
		for (int i = 0; i < previous.length(); i++) {
			// Cancelling matches by request code, action and target and ignores extras, so the
			// stored entry only needs the same id.
			alarms.cancel(firePending(context, previous.getJSONObject(i)));
		}

		JSONArray armed = new JSONArray();
		long now = System.currentTimeMillis();
		for (int i = 0; i < reminders.length(); i++) {
			JSONObject r = reminders.getJSONObject(i);
			long at = r.getLong("at");
			// Reminders already due are neither rung nor kept in the stored set.
			if (at <= now) continue; // already due
			arm(context, alarms, r);
			armed.put(r);
		}
		// The stored set is what the next replaceAll cancels and what rearm restores.
		prefs(context).edit().putString("armed", armed.toString()).apply();
	}

	/** Re-arm from the persisted set. */
	static synchronized void rearm(Context context) {
		try {
			// Reminders that became due while unarmed are dropped by replaceAll, not rung.
			replaceAll(context, new JSONArray(prefs(context).getString("armed", "[]")));
		} catch (JSONException ignored) {}
	}

	/**
	 * Exact alarms can be denied on Android 12+. A reminder is better late than
	 * never, so fall back to an inexact alarm instead of throwing.
	 */
	private static void arm(Context context, AlarmManager alarms, JSONObject r) throws JSONException {
		long at = r.getLong("at");
		PendingIntent pending = firePending(context, r);
		// canScheduleExactAlarms exists only on Android 12 and later, hence the version check.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S && !alarms.canScheduleExactAlarms()) {
			alarms.setAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, at, pending);
		} else {
			alarms.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, at, pending);
		}
	}

	private static PendingIntent firePending(Context context, JSONObject r) {
		Intent intent = new Intent(context, ReminderAlarmReceiver.class)
			.setAction(ACTION_FIRE)
			.putExtra(EXTRA_REMINDER, r.toString());
		// The request code is the reminder id. Fire and action intents share it but differ in
		// action, so they stay separate PendingIntents.
		return PendingIntent.getBroadcast(context, r.optInt("id"), intent, pendingFlags());
	}

	private static PendingIntent actionPending(Context context, String action, JSONObject r) {
		Intent intent = new Intent(context, ReminderAlarmReceiver.class)
			.setAction(action)
			.putExtra(EXTRA_REMINDER, r.toString());
		return PendingIntent.getBroadcast(context, r.optInt("id"), intent, pendingFlags());
	}

	private static PendingIntent openPending(Context context, int id, String noteId) {
		Intent intent = new Intent(context, MainActivity.class)
			.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_NEW_TASK)
			.putExtra(EXTRA_NOTE, noteId)
			.putExtra(EXTRA_ID, id);
		return PendingIntent.getActivity(context, id, intent, pendingFlags());
	}

	private static int pendingFlags() {
		// FLAG_IMMUTABLE is required when targeting Android 12 and later. FLAG_UPDATE_CURRENT
		// refreshes extras such as a snoozed reminder's new time.
		return PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE;
	}

	/** Create the alarm channel and delete any older "reminders-" channels. */
	static void ensureChannel(Context context) {
		// Channels exist only from Android 8. Earlier versions set sound and vibration on the
		// notification in ring.
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return;
		NotificationManager nm = context.getSystemService(NotificationManager.class);
		for (NotificationChannel old : nm.getNotificationChannels()) {
			// The prefix does not match CHANNEL ("reminder-alarm-v1"), so the current channel
			// survives.
			if (old.getId().startsWith("reminders-")) nm.deleteNotificationChannel(old.getId());
		}
		// Sound and vibration settings of an existing channel cannot be changed by the app.
		// Changing them here needs a new channel id.
		if (nm.getNotificationChannel(CHANNEL) != null) return;
		NotificationChannel channel = new NotificationChannel(
			CHANNEL,
			"Reminder alarms",
			NotificationManager.IMPORTANCE_HIGH
		);
		channel.setDescription("Rings with the Drop alarm tone until you open, finish or snooze a reminder");
		channel.setSound(
			tone(context),
			new AudioAttributes.Builder()
				.setUsage(AudioAttributes.USAGE_ALARM)
				.setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
				.build()
		);
		channel.enableVibration(true);
		channel.setVibrationPattern(VIBRATION);
		channel.enableLights(true);
		channel.setLightColor(0xFF1F6BFF);
		// Keep reminder content off a secure lock screen.
		channel.setLockscreenVisibility(NotificationCompat.VISIBILITY_PRIVATE);
		nm.createNotificationChannel(channel);
	}

	/** Post the alarm notification (fire time reached) and drop it from the set. */
	static void ring(Context context, JSONObject r) throws JSONException {
		// An alarm can fire in a process where schedule never ran, so make sure the channel
		// exists.
		ensureChannel(context);
		// A missing id or noteId throws here. The receiver catches it, and nothing rings.
		int id = r.getInt("id");
		String noteId = r.getString("noteId");
		String body = r.optString("body", "");

		// Tapping, Done, Snooze or the timeout after RING_FOR_MS all end the ringing.
		NotificationCompat.Builder builder = new NotificationCompat.Builder(context, CHANNEL)
			.setSmallIcon(R.drawable.ic_stat_drop)
			.setColor(0xFF1F6BFF)
			.setContentTitle(r.optString("title", "Reminder"))
			.setContentText(body)
			.setStyle(new NotificationCompat.BigTextStyle().bigText(body))
			.setCategory(NotificationCompat.CATEGORY_ALARM)
			.setPriority(NotificationCompat.PRIORITY_MAX)
			.setVisibility(NotificationCompat.VISIBILITY_PRIVATE)
			.setContentIntent(openPending(context, id, noteId))
			.setFullScreenIntent(openPending(context, id, noteId), true)
			.setAutoCancel(true)
			.setOngoing(true)
			.setTimeoutAfter(RING_FOR_MS)
			.addAction(0, "Done", actionPending(context, ACTION_DONE, r))
			.addAction(0, "Snooze 10 min", actionPending(context, ACTION_SNOOZE, r));

		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
			// Pre-Android 8 there is no channel to carry the sound.
			builder.setSound(tone(context), AudioManager.STREAM_ALARM)
				.setVibrate(VIBRATION);
		}

		Notification notification = builder.build();
		// Keep repeating the sound until the notification goes away.
		notification.flags |= Notification.FLAG_INSISTENT;

		try {
			// Posted under TAG and id, the same pair stop cancels.
			NotificationManagerCompat.from(context).notify(TAG, id, notification);
		} catch (SecurityException ignored) {
			// POST_NOTIFICATIONS not granted.
		}
		// Removed from the stored set even if posting was refused, so rearm cannot fire it again.
		disarm(context, id);
	}

	/** Done / Snooze from the notification's action buttons. */
	static synchronized void handleAction(Context context, String action, JSONObject r) throws JSONException {
		// Silence the ringing notification first, whichever action came in.
		stop(context, r.getInt("id"));

		JSONObject queuedAction = new JSONObject().put("noteId", r.getString("noteId"));
		if (ACTION_SNOOZE.equals(action)) {
			// A copy with a new time but the same id, so it reuses the same fire PendingIntent.
			JSONObject snoozed = new JSONObject(r.toString()).put("at", System.currentTimeMillis() + SNOOZE_MS);
			AlarmManager alarms = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
			arm(context, alarms, snoozed);
			// The original entry already left the set when it rang, so this append does not
			// duplicate it.
			JSONArray armed = new JSONArray(prefs(context).getString("armed", "[]"));
			armed.put(snoozed);
			prefs(context).edit().putString("armed", armed.toString()).apply();
			queuedAction.put("type", "snooze").put("minutes", 10L);
		} else if (ACTION_DONE.equals(action)) {
			queuedAction.put("type", "done");
		} else {
			// Unknown actions stop the notification but queue nothing.
			return;
		}

		// Queue the action for the web layer in SharedPreferences, so it
		// survives the app being killed between tap and drain.
		JSONArray actions = new JSONArray(prefs(context).getString("actions", "[]")).put(queuedAction);
		prefs(context).edit().putString("actions", actions.toString()).apply();
	}

	/** Returns the queued Done/Snooze taps and clears the queue. */
	static synchronized String takeActions(Context context) {
		// Synchronized with handleAction, so a tap cannot land between reading and clearing the
		// queue.
		String queued = prefs(context).getString("actions", "[]");
		prefs(context).edit().remove("actions").apply();
		return queued;
	}

	static void stop(Context context, int id) {
		NotificationManagerCompat.from(context).cancel(TAG, id);
	}

	/**
	 * This only edits the stored set. The alarm with this id has already fired.
	 */
	private static synchronized void disarm(Context context, int id) {
		try {
			JSONArray armed = new JSONArray(prefs(context).getString("armed", "[]"));
			JSONArray rest = new JSONArray();
			for (int i = 0; i < armed.length(); i++) {
				// Entries without an id count as id 0.
				if (armed.getJSONObject(i).optInt("id") != id) rest.put(armed.getJSONObject(i));
			}
			prefs(context).edit().putString("armed", rest.toString()).apply();
		} catch (JSONException ignored) {}
	}
}
