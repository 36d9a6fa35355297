// Stand-in device: a test provider's location becomes the provider's last known location, as on a device.
package com.torlelin.uiautomator.test.standin;

import android.location.Location;
import android.location.LocationManager;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowLocationManager;

@Implements(LocationManager.class)
public class ShadowStandInLocationManager extends ShadowLocationManager {

	@Implementation
	protected void setTestProviderLocation(String provider, Location location) {
		// Only the last known location changes; a device also delivers it to listeners.
		setLastKnownLocation(provider, new Location(location));
	}
}
