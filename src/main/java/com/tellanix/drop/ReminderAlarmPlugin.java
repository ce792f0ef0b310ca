package com.tellanix.drop;

import android.Manifest;
import android.content.Intent;

import com.getcapacitor.JSArray;
import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;
import com.getcapacitor.annotation.Permission;

import org.json.JSONArray;

/**
 * Bridge between the JavaScript scheduler and the system alarm manager. The web
 * layer computes every fire time and hands over concrete due times; this keeps
 * them armed natively and reports whatever the user decided in the notification
 * while the app had no process to listen.
 */
@CapacitorPlugin(
	name = "ReminderAlarm",
	permissions = {
		@Permission(alias = "notifications", strings = { Manifest.permission.POST_NOTIFICATIONS }),
	}
)
public class ReminderAlarmPlugin extends Plugin {

	@Override
	public void load() {
		// Started by a tap on the notification: the intent arrives here, not via
		// handleOnNewIntent.
		deliverTap(getActivity().getIntent());
	}

	@Override
	protected void handleOnNewIntent(Intent intent) {
		super.handleOnNewIntent(intent);
		deliverTap(intent);
	}

	/** Hand a notification tap to the web layer, once, and stop its sound. */
	private void deliverTap(Intent intent) {
		if (intent == null) return;
		String noteId = intent.getStringExtra(ReminderAlarms.EXTRA_NOTE);
		if (noteId == null) return;

		// A missing id becomes 0, which cancels the reminder notification with id 0.
		ReminderAlarms.stop(getContext(), intent.getIntExtra(ReminderAlarms.EXTRA_ID, 0));
		// Deliver only once, or re-opening the activity tells the page about a
		// tap nobody made.
		intent.removeExtra(ReminderAlarms.EXTRA_NOTE);

		JSObject data = new JSObject();
		data.put("noteId", noteId);
		// Kept until a listener attaches, so a tap that launched the app still reaches the page.
		notifyListeners("reminderTap", data, true);
	}

	/** Replace the whole armed set with the reminders the web app sends. */
	@PluginMethod
	public void schedule(PluginCall call) {
		// With no array the set is replaced by an empty one, which cancels every armed alarm.
		JSArray reminders = call.getArray("reminders", new JSArray());
		try {
			// Created before any alarm is armed, so a ring finds its channel. It also clears the
			// old "reminders-" channels.
			ReminderAlarms.ensureChannel(getContext());
			// Converted through its JSON text to get an org.json array.
			ReminderAlarms.replaceAll(getContext(), new JSONArray(reminders.toString()));
			call.resolve();
		} catch (Exception e) {
			call.reject("Couldn't schedule reminders", e);
		}
	}

	@PluginMethod
	public void stop(PluginCall call) {
		// This only removes the notification. Any future alarm for this id stays armed.
		ReminderAlarms.stop(getContext(), call.getInt("id", 0));
		call.resolve();
	}

	/** Drain the queue of Done/Snooze taps the user made while the app was closed. */
	@PluginMethod
	public void takeActions(PluginCall call) {
		JSObject result = new JSObject();
		try {
			// The queue comes back as JSON text. If it fails to parse, an empty list is returned.
			result.put("actions", new JSArray(ReminderAlarms.takeActions(getContext())));
		} catch (Exception e) {
			result.put("actions", new JSArray());
		}
		call.resolve(result);
	}
}
