// Stand-in for the device: the WebView package that Android installs beside the app. Robolectric
// has none, and Capacitor's bridge checks its version before it loads the app.
package com.tellanix.drop.stubs;

import android.content.pm.PackageInfo;
import android.webkit.WebView;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowWebView;

@Implements(WebView.class)
public class ShadowDeviceWebView extends ShadowWebView {

	@Implementation
	protected static PackageInfo getCurrentWebViewPackage() {
		PackageInfo info = new PackageInfo();
		// Always reports this one fixed package and version, where Android returns the provider
		// actually installed on the device.
		info.packageName = "com.google.android.webview";
		info.versionName = "120.0.6099.230";
		return info;
	}
}
