package com.torlelin.uiautomator.test.location;

import android.content.Context;
import android.location.Criteria;
import android.location.Location;
import android.location.LocationManager;
import android.location.LocationProvider;
import android.os.SystemClock;
import androidx.test.InstrumentationRegistry;
import android.util.Log;

import com.torlelin.uiautomator.test.UiAutomationWrapper;
import com.torlelin.uiautomator.test.utils.Lullaby;

/**
 * Singleton that pushes a mock location to both the GPS and network test providers and to the
 * fused provider through PlayAPI. clearLocation restores the location remembered while not
 * mocking.
 */
public class MockLocationService {
	
	static MockLocationService mockLocationInstance = null;
	/**
	 * The order here sets lookup priority in getLocationInt, so GPS is tried before network.
	 */
	private static String[] mNames = new String[] {
		LocationManager.GPS_PROVIDER,
		LocationManager.NETWORK_PROVIDER,
	};

	/** Manager to set/get Location from Android LocationManger class */
	private final LocationManager mMgr;
	private final PlayAPI playAPI;
	private boolean mockMode = false;
	private Location realLocation;
	
	static public MockLocationService getInstance() {
		if (mockLocationInstance == null) {
			mockLocationInstance = new MockLocationService();
		}
		return mockLocationInstance;
	}	
	//setting a MockLocationService with the execution of the require permissions, the default location - the location at the MockLocationService creation time
	MockLocationService() {
		final Context instContext = InstrumentationRegistry.getInstrumentation().getContext();
		UiAutomationWrapper.grantPermissions("android.permission.ACCESS_FINE_LOCATION");
		UiAutomationWrapper.grantPermissions("android.permission.ACCESS_COARSE_LOCATION");
		this.mMgr = (LocationManager) instContext.getSystemService(Context.LOCATION_SERVICE);
		// Captured before any mock is set so that clearLocation can restore it. It is null if no
		// provider had a last known location.
		realLocation = getLocationInt();
		// The PlayAPI constructor blocks until the Google API client connection attempt finishes.
		this.playAPI = new PlayAPI();
	}

	/** Set Location of the device */
	public void setLocation(final double lat, final double lon, final double altitude) {
		// Mock mode is switched on first so that getLocationInt stops overwriting realLocation
		// with mocked values.
		setMockMode(true);
		// The provider is left empty here; setLocation assigns each provider name in turn.
		Location loc = new Location("");
		loc.setLatitude(lat);
		loc.setLongitude(lon);
		loc.setAltitude(altitude);
		// Time, accuracy and elapsed realtime are all set because setTestProviderLocation rejects
		// an incomplete Location.
		loc.setTime(System.currentTimeMillis());
		loc.setAccuracy(3);
		loc.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
		
		setLocation(loc);
	}

	/** Set Location of the device */
	private void setLocation(final Location loc) {
		// The same Location object is reused, and its provider is overwritten on each pass.
		for (String curName : mNames) {
			Log.d("Auto", "set location by provider " + curName + 
					" to " + loc.getLatitude() + "," + loc.getLongitude() + "," + loc.getAltitude());
			// addMockProvider first removes any existing test provider, so every call recreates
			// it.
			addMockProvider(curName);
			loc.setProvider(curName);
			mMgr.setTestProviderLocation(curName, loc);
			this.playAPI.publish(loc, curName);
		}
	}

	/** Set mockMode in PlayApi */
	private void setMockMode(final boolean isMockMode) {
		mockMode = isMockMode;
		playAPI.setMockMode(mockMode);
	}

	/** Clear mock location from LocationManager or PlayApi */
	public void clearLocation() {
		// Order matters: the real location, if one was captured, is published through the
		// still-mocked providers before they are removed and mock mode is switched off.
		Log.d("Auto", "clear location");
		// No need to remove MockProvider from PlayApi.
		// Just set mockMode to false.
		if (realLocation != null) {
			setLocation(realLocation);
		}
	
		for (String curName : mNames) {
			removeMockProvider(curName);
		}
		setMockMode(false);
	}

	/** Gets Location from mockLocationManger or mockPlayApi */
	public Location getLocation() {
		Log.d("Auto", "get location");
		Location location = null;		
		// Reads live values only in mock mode or when no real location was captured; otherwise
		// returns the cached real location. This method never returns null; it throws instead.
		if(mockMode || realLocation == null) {
			location = getLocationInt();
			if(location==null) {
				throw new RuntimeException("Failed to get location. location is null");
			}
		} else {
			location = realLocation;
		}
		return location;
	}

	/**
	 * Get device location
	 * 
	 * @return Location object
	 */
	private Location getLocationInt() {
		// Tries providers in mNames order, retries once after 500 ms, and may still return null.
		Location location = null;

		// try to get location from all providers
		for (final String curName : mNames) {
			location = this.mMgr.getLastKnownLocation(curName);
			if (location != null) {
				break;
			}
		}

		if (location == null) {
			Log.w("Auto", "Failed to get current location. Retrying..");
			Lullaby.sleep(500);

			// try to get location from all providers
			for (final String curName : mNames) {
				location = this.mMgr.getLastKnownLocation(curName);
				if (location != null) {
					break;
				}
			}
		}

		if (location == null) {
			Log.w("Auto", "last known location received is null");
		} else {
			// Outside mock mode, each successful read refreshes realLocation.
			if(!mockMode) {
				realLocation = location;
			}
						
			Log.d("Auto", "latitude: " + location.getLatitude());
			Log.d("Auto", "longitude: " + location.getLongitude());
			Log.d("Auto", "altitude: " + location.getAltitude());
		}

		return location;
	}

	/**
	 * Add mock provider to LocationManger
	 * 
	 * @param name
	 *            name of provider to add
	 */
	private void addMockProvider(final String name) {
		if (this.mMgr != null) {
			// making sure the provider does not already exist
			removeMockProvider(name);
			
			// Adds a test provider to the location manager
			final int powerUsage = Criteria.POWER_LOW;
			final int accuracy = Criteria.ACCURACY_FINE;

			// The four false flags are requiresNetwork, requiresSatellite, requiresCell and
			// hasMonetaryCost; the three true flags are supportsAltitude, supportsSpeed and
			// supportsBearing.
			mMgr.addTestProvider(name, false, false, false, false, true, true,
					true, powerUsage, accuracy);
			// Enables the test provider
			mMgr.setTestProviderEnabled(name, true);
			// Lets app know we're available
			mMgr.setTestProviderStatus(name, LocationProvider.AVAILABLE, null,
					System.currentTimeMillis());
		}
	}

	/**
	 * Remove mock provider from LocationManger
	 * 
	 * @param name
	 *            name of provider
	 */
	private void removeMockProvider(final String name) {
		if (this.mMgr != null) {
			// Failures are logged and swallowed, so addMockProvider still goes on to add the
			// provider.
			try {
				// only remove if the provider already exists
				if (mMgr.getProvider(name) != null) {
					// Disables the test provider
					mMgr.clearTestProviderEnabled(name);
					// Clears the last test location for the test provider
					mMgr.clearTestProviderLocation(name);
					// Clears the test provider status
					mMgr.clearTestProviderStatus(name);
					// Removes the named test provider
					mMgr.removeTestProvider(name);
				}
			} catch (final Exception e) {
				Log.w("Auto", e.getClass().getSimpleName() + " "
						+ e.getMessage());
			}
		}
	}
}
