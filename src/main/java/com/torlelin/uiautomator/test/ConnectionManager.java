package com.torlelin.uiautomator.test;

import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.net.wifi.WifiManager;
import android.provider.Settings;
import androidx.test.InstrumentationRegistry;

/**
 * Turns wifi, bluetooth and airplane mode on and off. Types are "wifi", "bluetooth" and
 * "airplane"; states are "on" and "off".
 */
public class ConnectionManager {

	private static final ConnectionManager instance = new ConnectionManager();

	public static ConnectionManager getInstance() {
		return instance;
	}

	private ConnectionManager() {
	}

	@SuppressWarnings("deprecation")
	public void setConnection(String type, String state) {
		boolean on = parseState(state);
		Context context = InstrumentationRegistry.getTargetContext();
		if ("wifi".equals(type)) {
			((WifiManager) context.getSystemService(Context.WIFI_SERVICE)).setWifiEnabled(on);
		} else if ("bluetooth".equals(type)) {
			BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
			if (on) {
				adapter.enable();
			} else {
				adapter.disable();
			}
		} else if ("airplane".equals(type)) {
			Settings.Global.putInt(context.getContentResolver(), Settings.Global.AIRPLANE_MODE_ON, on ? 1 : 0);
		} else {
			throw new IllegalArgumentException("Unknown connection type: " + type);
		}
	}

	public String getConnectionStatus(String type) {
		Context context = InstrumentationRegistry.getTargetContext();
		boolean on;
		if ("wifi".equals(type)) {
			on = ((WifiManager) context.getSystemService(Context.WIFI_SERVICE)).isWifiEnabled();
		} else if ("bluetooth".equals(type)) {
			on = BluetoothAdapter.getDefaultAdapter().isEnabled();
		} else if ("airplane".equals(type)) {
			on = Settings.Global.getInt(context.getContentResolver(), Settings.Global.AIRPLANE_MODE_ON, 0) == 1;
		} else {
			throw new IllegalArgumentException("Unknown connection type: " + type);
		}
		return on ? "on" : "off";
	}

	private static boolean parseState(String state) {
		if ("on".equals(state)) {
			return true;
		}
		if ("off".equals(state)) {
			return false;
		}
		throw new IllegalArgumentException("Unknown connection state: " + state);
	}
}
