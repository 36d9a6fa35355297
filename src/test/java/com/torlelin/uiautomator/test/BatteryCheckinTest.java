package com.torlelin.uiautomator.test;

import org.json.JSONObject;
import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** J20: the checkin method, chosen before the monitor is first created. */
public class BatteryCheckinTest extends ControllerTest {

	public BatteryCheckinTest() throws Exception {
		arguments.put("imageRate", "100");
	}

	@Test
	public void checkinDrainComesFromTheSnapshots() throws Exception {
		assertEquals("true", send("startBatteryMonitor", "uiautomator_checkin").getString("result"));
		assertEquals("true", send("isBatteryMonitored").getString("result"));
		openScreen("protocol", "simple", "take_screenShot", "false");
		// Drain between two snapshots, in percent of the 3000 mAh capacity.
		JSONObject data = dataWith("rest:com.example.mail");
		assertEquals(2.0 / 30, data.getDouble("rest:com.example.mail"), 1e-9);
		assertEquals(0.5 / 30, data.getDouble("rest:com.example.notes"), 1e-9);
		assertEquals(1.0 / 30, data.getDouble("screen:com.example.notes"), 1e-9);
		assertTrue(data.has("rest:android"));
		assertEquals("true", send("stopBatteryMonitor").getString("result"));
		assertEquals("false", send("isBatteryMonitored").getString("result"));
	}
}
