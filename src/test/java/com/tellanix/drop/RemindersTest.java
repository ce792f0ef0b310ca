/*
 * Checks the reminder path through the ReminderAlarm plugin. schedule arms AlarmManager alarms,
 * and firing one posts a ringing notification. Its Done and Snooze actions queue entries that
 * takeActions drains, and a boot broadcast rearms what is still ahead. Each alarm is identified by
 * the reminder JSON saved in its PendingIntent. Every step that hands work to a receiver or the
 * plugin thread is followed by app.idle, so its effects can be read.
 */
package com.tellanix.drop;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Notification;
import android.content.Intent;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;

@RunWith(RobolectricTestRunner.class)
public class RemindersTest {
	/**
	 * One hour in milliseconds.
	 */
	private static final long HOUR = 3_600_000;
	private App app;
	private AlarmManager manager;
	private ShadowAlarmManager alarms;

	@Before
	public void start() {
		app = new App();
		manager = app.context.getSystemService(AlarmManager.class);
		alarms = shadowOf(manager);
	}

	private static JSONObject reminder(int id, long fromNow) throws Exception {
		// at is an absolute wall-clock time fixed when the JSON is built, so a negative fromNow
		// gives a reminder already past.
		return new JSONObject().put("id", id).put("noteId", "n" + id).put("title", "Title " + id)
			.put("body", "Body " + id).put("at", System.currentTimeMillis() + fromNow);
	}

	private JSONObject schedule(JSONObject... reminders) throws Exception {
		return app.call("ReminderAlarm", "schedule", new JSONObject().put("reminders", new JSONArray(Arrays.asList(reminders))));
	}

	private static JSONObject payload(ScheduledAlarm alarm) throws Exception {
		// Reads back the reminder JSON that the alarm's PendingIntent carries, which tells which
		// reminder the alarm belongs to.
		return new JSONObject(shadowOf(alarm.operation).getSavedIntent().getStringExtra(ReminderAlarms.EXTRA_REMINDER));
	}

	/** The ids of the reminders whose alarms are armed. */
	private List<Integer> armed() throws Exception {
		List<Integer> ids = new ArrayList<>();
		for (ScheduledAlarm alarm : alarms.getScheduledAlarms()) ids.add(payload(alarm).getInt("id"));
		// Natural order, so the comparison does not depend on the order AlarmManager reports
		// alarms in.
		ids.sort(null);
		return ids;
	}

	/** The alarm of that reminder fires; returns its ringing notification. */
	private Notification ring(int id) throws Exception {
		for (ScheduledAlarm alarm : alarms.getScheduledAlarms()) {
			// Fires every armed alarm for that id; the receiver it reaches runs only when idle
			// lets it.
			if (payload(alarm).getInt("id") == id) alarms.fireAlarm(alarm);
		}
		app.idle();
		return ringing(id);
	}

	private Notification ringing(int id) {
		return app.notifications.getNotification("drop-reminder", id);
	}

	/** The device restarts: the system forgets every alarm and tells the app it booted. */
	private void reboot() {
		// Cancelling by each PendingIntent empties the armed set, so only what the boot receiver
		// arms again is left.
		for (ScheduledAlarm alarm : alarms.getScheduledAlarms()) manager.cancel(alarm.operation);
		app.context.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
		app.idle();
	}

	private JSONArray takeActions() throws Exception {
		return app.call("ReminderAlarm", "takeActions", new JSONObject()).getJSONObject("data").getJSONArray("actions");
	}

	@Test
	public void scheduleReplacesTheArmedSetWithTheFutureReminders() throws Exception {
		// Reminder 2 lies an hour in the past and is not armed.
		assertTrue(schedule(reminder(1, HOUR), reminder(2, -HOUR)).getBoolean("success"));
		assertEquals(List.of(1), armed());

		// A second schedule replaces the first: reminder 1 is no longer armed.
		schedule(reminder(3, 2 * HOUR), reminder(4, 3 * HOUR));
		assertEquals(List.of(3, 4), armed());

		// Reminder 6 has no title, body or at, so the whole call fails.
		JSONObject refused = schedule(reminder(5, HOUR), new JSONObject().put("id", 6).put("noteId", "n6"));
		assertFalse(refused.getBoolean("success"));
		assertEquals("Couldn't schedule reminders", refused.getJSONObject("error").getString("message"));
	}

	@Test
	public void alarmRingsWithDoneAndSnooze() throws Exception {
		schedule(reminder(1, HOUR));
		Notification notification = ring(1);

		assertEquals("reminder-alarm-v1", notification.getChannelId());
		assertEquals("Title 1", notification.extras.getString(Notification.EXTRA_TITLE));
		assertEquals("Body 1", notification.extras.getString(Notification.EXTRA_TEXT));
		assertEquals("Done", notification.actions[0].title);
		assertEquals("Snooze 10 min", notification.actions[1].title);
		// It left the armed set, so a reboot brings it back no more.
		reboot();
		assertEquals(List.of(), armed());
	}

	@Test
	public void doneAndSnoozeAreQueuedForTheWebLayer() throws Exception {
		schedule(reminder(1, HOUR), reminder(2, HOUR));
		// actions[0] is Done; idle runs the receiver that handles it.
		ring(1).actions[0].actionIntent.send();
		app.idle();
		assertNull(ringing(1));

		ring(2).actions[1].actionIntent.send();
		app.idle();
		assertNull(ringing(2));
		// Snooze arms reminder 2 again and nothing else.
		assertEquals(List.of(2), armed());
		long snoozedTo = alarms.getScheduledAlarms().get(0).triggerAtTime - System.currentTimeMillis();
		// The trigger was computed when Snooze was handled, a little before this clock read, so
		// the remaining time lies just under ten minutes.
		assertTrue(snoozedTo > 9 * 60_000 && snoozedTo <= 10 * 60_000);

		// Entries come back in the order the actions were taken. takeActions drains the queue, so
		// the second call finds it empty.
		assertEquals("[{\"noteId\":\"n1\",\"type\":\"done\"},{\"noteId\":\"n2\",\"type\":\"snooze\",\"minutes\":10}]",
			takeActions().toString());
		assertEquals(0, takeActions().length());
	}

	@Test
	public void unknownActionSilencesButQueuesNothing() throws Exception {
		schedule(reminder(1, HOUR));
		ring(1);
		// An explicit intent to the receiver with an action it does not recognise.
		app.context.sendBroadcast(new Intent(app.context, ReminderAlarmReceiver.class).setAction("com.tellanix.drop.OTHER")
			.putExtra(ReminderAlarms.EXTRA_REMINDER, reminder(1, 0).toString()));
		app.idle();
		assertNull(ringing(1));
		assertEquals(0, takeActions().length());
	}

	@Test
	public void stopRemovesTheRingingNotification() throws Exception {
		schedule(reminder(1, HOUR), reminder(2, HOUR));
		ring(1);
		ring(2);
		// Stopping by id removes only that reminder's notification; reminder 2 keeps ringing.
		app.call("ReminderAlarm", "stop", new JSONObject().put("id", 1));
		assertNull(ringing(1));
		assertEquals(1, app.notifications.size());
	}

	@Test
	public void tapSilencesAndReportsReminderTapOnce() throws Exception {
		schedule(reminder(1, HOUR));
		Notification notification = ring(1);
		app.call("ReminderAlarm", "addListener", new JSONObject().put("eventName", "reminderTap"));

		Intent tap = app.tap(notification);
		assertEquals("n1", app.lastReply().getJSONObject("data").getString("noteId"));
		assertNull(ringing(1));

		// Its reply becomes the last message. Redelivering the tap must leave it unchanged, which
		// proves reminderTap is not sent twice.
		JSONObject other = app.call("ReminderAlarm", "takeActions", new JSONObject());
		app.activity.newIntent(tap);
		assertEquals(other.toString(), app.lastReply().toString());
	}

	@Test
	public void bootRearmsTheRemindersStillAhead() throws Exception {
		// Due in 1.5 seconds of real time, since at is taken from System.currentTimeMillis.
		JSONObject soon = reminder(1, 1500);
		schedule(soon, reminder(2, HOUR));
		assertEquals(List.of(1, 2), armed());
		// The device is off while reminder 1 falls due: the boot drops it.
		Thread.sleep(soon.getLong("at") + 1 - System.currentTimeMillis());
		reboot();
		assertEquals(List.of(2), armed());
	}
}
