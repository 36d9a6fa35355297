/*
 * Checks the device-level commands by running each one through exec and comparing the reply's
 * message, or its exception flag, with what the test device reports. Every test starts fresh
 * because the base class restarts the program before each one, so a wake lock or a mock location
 * never carries from one test to the next. Some checks also read Robolectric's shadows, such as
 * the latest wake lock and the "Auto" log, to see effects that the reply alone cannot show.
 */
package com.torlelin.uiautomator.test;

import android.os.PowerManager;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowPowerManager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** J11-J15, J17, J18: device facts, power, orientation, shell, recent apps, connections, location. */
public class DeviceTest extends StandInTest {

	@Test
	public void deviceFactsComeFromTheDevice() throws Exception {
		assertEquals("org.robolectric.default", exec("foregroundPackage").message);
		assertEquals("358240051111110", exec("getDeviceProp", "imei").message);
		assertEquals("89014103211118510720", exec("getDeviceProp", "simNumber").message);
		assertEquals("Stand-in Mobile", exec("getDeviceProp", "operatorName").message);
		assertEquals("310260", exec("getDeviceProp", "operatorID").message);
		// Only the four named properties are answered; any other key comes back as an exception
		// whose message names the key.
		CommandExecutor.Result unknown = exec("getDeviceProp", "serial");
		assertTrue(unknown.exception);
		assertEquals("serial is not supported yet", unknown.message);
		assertEquals("true", exec("isFingerprintHardwareAvailable").message);
	}

	@Test
	public void screenPowerAndUnlock() throws Exception {
		assertEquals("true", exec("unlock").message);
		assertEquals("true", exec("keepScreenOn").message);
		// keepScreenOn must have created and acquired a wake lock; the shadow hands back the
		// newest one so its held state can be watched across the release.
		PowerManager.WakeLock lock = ShadowPowerManager.getLatestWakeLock();
		assertTrue(lock.isHeld());
		assertEquals("true", exec("releaseScreenOn").message);
		assertFalse(lock.isHeld());
		// A second release hits a lock that is no longer held, and the platform's under-locked
		// error comes back as an exception reply instead of escaping the command.
		CommandExecutor.Result again = exec("releaseScreenOn");
		assertTrue(again.exception);
		assertTrue(again.message, again.message.contains("under-locked"));
	}

	@Test
	public void orientationTurnsTheDisplay() throws Exception {
		assertEquals("true", exec("landscape").message);
		// Landscape swaps the two sides of the 320 by 470 display, so width and height trade
		// places, and portrait swaps them back.
		assertEquals("{\"width\":470,\"height\":320}", exec("displaymetrics").message);
		assertEquals("true", exec("portrait").message);
		assertEquals("{\"width\":320,\"height\":470}", exec("displaymetrics").message);
		assertEquals("true", exec("unfreezeRotation").message);
		assertEquals("true", exec("isConventionalOrientation").message);
	}

	@Test
	public void shellRunsOnTheDevice() throws Exception {
		// The trailing LOG_LEVEL=d argument is not echoed, so only the words before it reach the
		// shell output.
		assertEquals("hello", exec("runADBCommand", "echo", "hello", "LOG_LEVEL=d").message);
		// The output's lines come back joined with no separator, so a and b printed on two lines
		// read as "ab".
		assertEquals("ab", exec("runADBCommand", "printf", "'a\\nb\\n'").message);
	}

	@Test
	public void closeRecentAppsStopsTheRunningOnes() throws Exception {
		assertEquals("true", exec("closerecentapps").message);
		assertEquals("true", exec("isClearRecentAppsDone").message);
		// Recently used and running, not the system UI, and not maps, which ps does not list.
		List<String> stopped = new ArrayList<>();
		for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("Auto")) {
			if (item.msg.startsWith("Stopping package: ")) {
				stopped.add(item.msg.substring("Stopping package: ".length()));
			}
		}
		// Sorted because the order in which packages are stopped is not fixed.
		Collections.sort(stopped);
		assertEquals(Arrays.asList("com.example.mail", "com.example.notes"), stopped);
	}

	@Test
	public void connectionsAreSetAndRead() throws Exception {
		// Each type goes off, on, off, so both transitions are set and read back, and the last
		// state matches the first.
		for (String type : new String[] {"wifi", "bluetooth", "airplane"}) {
			for (String state : new String[] {"off", "on", "off"}) {
				assertEquals("true", exec("setConnection", type, state).message);
				assertEquals(state, exec("getConnectionStatus", type).message);
			}
		}
		// An unknown connection type, or a state other than on and off, is refused as an exception
		// when setting and when reading.
		assertTrue(exec("setConnection", "nfc", "on").exception);
		assertTrue(exec("setConnection", "wifi", "maybe").exception);
		assertTrue(exec("getConnectionStatus", "nfc").exception);
	}

	@Test
	public void mockLocationIsSetAndCleared() throws Exception {
		JSONObject own = new JSONObject(exec("getLocation").message);
		assertEquals(32.0853, own.getDouble("latitude"), 1e-9);
		// Latitude, longitude and altitude are passed as decimal strings.
		assertEquals("true", exec("setLocation", "48.8584", "2.2945", "35.5").message);
		JSONObject mocked = new JSONObject(exec("getLocation").message);
		assertEquals(48.8584, mocked.getDouble("latitude"), 1e-9);
		assertEquals(2.2945, mocked.getDouble("longitude"), 1e-9);
		assertEquals(35.5, mocked.getDouble("altitude"), 1e-9);
		// Clearing the mock returns getLocation to the device's own fix.
		assertEquals("true", exec("clearLocation").message);
		assertEquals(32.0853, new JSONObject(exec("getLocation").message).getDouble("latitude"), 1e-9);
	}
}
