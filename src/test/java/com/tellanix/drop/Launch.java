/*
 * Starts the app's launcher activity under Robolectric and prints what came up: the activity, the
 * URL its bridge loaded and the ids of its plugins. main runs this class through JUnitCore so it
 * works as a plain program, exiting 0 only when start passed.
 */
package com.tellanix.drop;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import com.getcapacitor.Bridge;
import com.getcapacitor.BridgeActivity;

import java.lang.reflect.Field;
import java.util.Map;
import java.util.TreeSet;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The app's start on this host: Robolectric stands in for the device, and the app's launcher
 * activity is started the way Android's launcher starts it. Prints what started.
 */
@RunWith(RobolectricTestRunner.class)
public class Launch {

	public static void main(String[] args) {
		Result result = JUnitCore.runClasses(Launch.class);
		result.getFailures().forEach(failure -> System.err.println(failure.getTrace()));
		System.exit(result.wasSuccessful() ? 0 : 1);
	}

	@Test
	public void start() throws Exception {
		Context context = RuntimeEnvironment.getApplication();
		// Resolves the manifest's MAIN/LAUNCHER activity; when none is declared this is null and
		// the next line throws.
		Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
		Class<? extends Activity> started = Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class);
		// The cast assumes the launcher activity extends BridgeActivity.
		BridgeActivity activity = (BridgeActivity) Robolectric.buildActivity(started, launch).setup().get();
		Bridge bridge = activity.getBridge();
		// Bridge keeps its plugin map in a private field, read here by reflection; if Capacitor
		// names it otherwise, getDeclaredField throws NoSuchFieldException.
		Field plugins = Bridge.class.getDeclaredField("plugins");
		plugins.setAccessible(true);
		System.out.println("Started " + started.getName() + " (" + launch.getAction() + ", " + launch.getCategories() + ")");
		System.out.println("Bridge loaded " + bridge.getWebView().getUrl());
		// The TreeSet sorts the ids so the printed list has one stable order.
		System.out.println("Plugins on the bridge: " + new TreeSet<>(((Map<?, ?>) plugins.get(bridge)).keySet()));
	}
}
