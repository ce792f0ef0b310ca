package com.tellanix.drop;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Receives every alarm/notification-action PendingIntent fired by {@link ReminderAlarms}, and
 * BOOT_COMPLETED, after which the alarms that the reboot dropped are armed again.
 */
public class ReminderAlarmReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		if (Intent.ACTION_BOOT_COMPLETED.equals(intent.getAction())) {
			ReminderAlarms.rearm(context);
			return;
		}
		String payload = intent.getStringExtra(ReminderAlarms.EXTRA_REMINDER);
		// Broadcasts without a reminder payload are ignored.
		if (payload == null) return;
		try {
			JSONObject reminder = new JSONObject(payload);
			String action = intent.getAction();
			// Only the fire action rings. Every other action goes to handleAction, which queues
			// Done and Snooze and ignores the rest.
			if (ReminderAlarms.ACTION_FIRE.equals(action)) {
				ReminderAlarms.ring(context, reminder);
			} else {
				ReminderAlarms.handleAction(context, action, reminder);
			}
		} catch (JSONException ignored) {
			// Corrupt payload -> nothing to ring; never crash on an alarm.
		}
	}
}
