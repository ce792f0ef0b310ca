/*
 * Drives one running copy of the app under Robolectric through the same entry points the platform
 * uses. Construction sets up MainActivity and keeps the shadows of its bridge WebView and of the
 * notification manager. The tests read both. call posts a JSON message to the bridge's
 * androidBridge interface. lastReply then runs the plugin and main loopers and parses the
 * JavaScript last evaluated in the WebView. push finds the messaging service by resolving the
 * manifest and calls onMessageReceived on a freshly created instance. tap fires a notification's
 * content intent and redelivers the started intent to the activity already built here.
 */
package com.tellanix.drop;

import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import com.getcapacitor.MessageHandler;
import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowNotificationManager;
import org.robolectric.shadows.ShadowWebView;

/**
 * Runs the app as Android joins it, on Robolectric: the web layer's calls reach MainActivity's
 * bridge, pushes reach the service that the manifest names, and taps reach MainActivity.
 */
final class App {
	final Context context = RuntimeEnvironment.getApplication();
	final ActivityController<MainActivity> activity = Robolectric.buildActivity(MainActivity.class).setup();
	final ShadowNotificationManager notifications = shadowOf(context.getSystemService(NotificationManager.class));
	private final ShadowWebView webView = shadowOf(activity.get().getBridge().getWebView());
	/**
	 * Incremented before each use, so callback ids run 1, 2, 3 and never repeat within one App.
	 */
	private int callbackId;

	/** Calls a plugin method as the web layer does; returns what reached window.Capacitor.fromNative. */
	JSONObject call(String pluginId, String methodName, JSONObject options) throws JSONException {
		MessageHandler bridge = (MessageHandler) webView.getJavascriptInterface("androidBridge");
		bridge.postMessage(new JSONObject()
			.put("callbackId", String.valueOf(++callbackId))
			.put("pluginId", pluginId)
			.put("methodName", methodName)
			.put("options", options)
			.toString());
		// The reply is not matched by callbackId: when the plugin answers nothing, the previous
		// message to the web layer comes back instead.
		return lastReply();
	}

	/**
	 * Lets the app run, then reads the last message to the web layer, or null when none came yet.
	 */
	JSONObject lastReply() throws JSONException {
		idle();
		String js = webView.getLastEvaluatedJavascript();
		// Keeps what lies between the first '(' and the last ')', so a call such as
		// fromNative({...}) yields its JSON argument.
		return js == null ? null : new JSONObject(js.substring(js.indexOf('(') + 1, js.lastIndexOf(')')));
	}

	/** Lets the plugins' thread and the main thread run what was posted to them. */
	void idle() {
		for (Looper looper : ShadowLooper.getAllLoopers()) {
			// The plugin thread is drained before the main looper, so work it posts to the main
			// thread runs in the same pass.
			if (looper.getThread().getName().equals("CapacitorPlugins")) shadowOf(looper).idle();
		}
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Hands a push to the service that the manifest names for Firebase's MESSAGING_EVENT. */
	void push(Map<String, String> data) throws ClassNotFoundException {
		Intent event = new Intent("com.google.firebase.MESSAGING_EVENT").setPackage(context.getPackageName());
		// resolveService gives null when the manifest declares no service for this action, and
		// reading serviceInfo then throws.
		String name = context.getPackageManager().resolveService(event, 0).serviceInfo.name;
		Service service = Robolectric.buildService(Class.forName(name).asSubclass(Service.class), event).create().get();
		((FirebaseMessagingService) service).onMessageReceived(new RemoteMessage.Builder("drop@fcm.googleapis.com").setData(data).build());
	}

	/** Taps a notification: its content intent reaches the running MainActivity (singleTask). */
	Intent tap(Notification notification) throws Exception {
		notification.contentIntent.send();
		// Takes the started intent off the queue; newIntent then hands it to the existing
		// activity's onNewIntent rather than building a second one.
		Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		activity.newIntent(started);
		return started;
	}
}
