package com.tellanix.drop;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import com.getcapacitor.Bridge;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

	@Test
	public void startsTheBridgeWithItsPlugins() {
		Bridge bridge = Robolectric.buildActivity(MainActivity.class).setup().get().getBridge();
		assertEquals("https://localhost", bridge.getWebView().getUrl());
		// The id is the assertion message, so a failure names the missing plugin.
		for (String id : new String[] { "DropKeys", "ReminderAlarm", "PushNotifications" }) {
			assertNotNull(id, bridge.getPlugin(id));
		}
	}
}
