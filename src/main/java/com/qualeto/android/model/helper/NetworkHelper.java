/*
 * Answers connectivity questions from the system ConnectivityManager and reads the Wi-Fi adapter's
 * MAC address. Each call queries the system service again, so the results reflect the current
 * network.
 */
package com.qualeto.android.model.helper;

import android.app.Application;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;

import com.google.inject.Inject;
import com.google.inject.Singleton;

@Singleton
public class NetworkHelper {
	private Application context;

	@Inject
	public NetworkHelper(Application context) {
		this.context = context;
	}

	private NetworkInfo activeNetwork() {
		return ((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE)).getActiveNetworkInfo();
	}

	public boolean isConnected() {
		NetworkInfo info = activeNetwork();
		// With no active network the info is null, which counts as not connected.
		return info != null && info.isConnected();
	}

	public boolean isWifiConnected() {
		NetworkInfo info = activeNetwork();
		return info != null && info.isConnected() && info.getType() == ConnectivityManager.TYPE_WIFI;
	}

	public String getMacAddress() {
		WifiInfo info = ((WifiManager) context.getSystemService(Context.WIFI_SERVICE)).getConnectionInfo();
		// Null when the Wi-Fi manager has no connection info.
		return info == null ? null : info.getMacAddress();
	}
}
