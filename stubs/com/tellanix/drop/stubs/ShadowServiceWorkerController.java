// Stand-in for the device: the service worker controller of the WebView provider. Robolectric has
// no WebView provider; this one keeps the client that Capacitor's bridge hands it.
package com.tellanix.drop.stubs;

import android.webkit.ServiceWorkerClient;
import android.webkit.ServiceWorkerController;
import android.webkit.ServiceWorkerWebSettings;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(ServiceWorkerController.class)
public class ShadowServiceWorkerController {
	private static final DeviceController INSTANCE = new DeviceController();

	@Implementation
	protected static ServiceWorkerController getInstance() {
		return INSTANCE;
	}

	static final class DeviceController extends ServiceWorkerController {
		private ServiceWorkerClient client;

		@Override
		public ServiceWorkerWebSettings getServiceWorkerWebSettings() {
			// Throws, where Android's controller returns the settings object; the client kept
			// below is stored and never called.
			throw new UnsupportedOperationException("No service worker settings on this host");
		}

		@Override
		public void setServiceWorkerClient(ServiceWorkerClient client) {
			this.client = client;
		}
	}
}
