/*
 * Checks the monitors whose readings arrive in the data object of the screen stream's frames
 * instead of in command replies. Each test opens a simple stream without screenshots, starts a
 * monitor through send, and reads frames until the expected key shows up. It then stops the
 * monitor and checks the effect on later frames or replies.
 */
package com.torlelin.uiautomator.test;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowLog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** J19-J21: the CPU and memory monitor, the battery monitor and traced log tags, read from the frames. */
public class MonitorTest extends ControllerTest {

	/**
	 * Adds imageRate 100 to the arguments the device rule was built with.
	 */
	public MonitorTest() throws Exception {
		arguments.put("imageRate", "100");
	}

	@Test
	public void cpuAndMemoryComeFromTheDevice() throws Exception {
		openScreen("protocol", "simple", "take_screenShot", "false");
		assertEquals("true", send("startDataMonitoring").getString("result"));
		JSONObject data = dataWith("cpu");
		double cores = data.getDouble("cores");
		assertEquals(25.0, data.getDouble("cpu"), 1e-9);
		assertEquals(15.0, data.getDouble("cpu user"), 1e-9);
		assertEquals(9.1, data.getDouble("cpu kernel"), 1e-9);
		// Per-process CPU is divided by the core count that the frame reports, while the totals
		// above are not.
		assertEquals(12.0 / cores, data.getDouble("cpu:com.example.mail"), 1e-9);
		assertEquals(1.2 / cores, data.getDouble("cpu:com.example.notes"), 1e-9);
		assertFalse(data.has("cpu:com.android.systemui"));
		// The memory total is the four processes' values summed and divided by 1024, and
		// system_server still gets no entry of its own.
		assertEquals((163208 + 120000 + 88404 + 79800) / 1024.0, data.getDouble("mem"), 1e-9);
		assertEquals(120000 / 1024.0, data.getDouble("mem:com.example.mail"), 1e-9);
		assertFalse(data.has("mem:system_server"));

		assertEquals("true", send("stopDataMonitoring").getString("result"));
		// Frames already sent can still carry readings, so up to 100 more are read until cpu is
		// gone, after which only cores remains.
		for (int i = 0; i < 100 && data.has("cpu"); i++) {
			data = frame().getJSONObject("data");
		}
		assertEquals(1, data.length());
		assertEquals(cores, data.getDouble("cores"), 0);
	}

	@Test
	public void batteryDrainComesFromTheSnapshots() throws Exception {
		openScreen("protocol", "simple", "take_screenShot", "false");
		assertEquals("true", send("setTracedLogTags", "BATTERY").getString("result"));
		assertEquals("true", send("startBatteryMonitor", "uiautomator_checkout").getString("result"));
		assertEquals("true", send("isBatteryMonitored").getString("result"));
		assertFalse(ShadowLog.getLogsForTag("Auto.BATTERY").isEmpty());

		JSONObject data = dataWith("cpu_power_use:com.example.mail");
		double mail = data.getDouble("cpu_power_use:com.example.mail");
		// The reading depends on which snapshots the monitor has compared so far, so either value
		// is accepted.
		assertTrue(mail == 4.0 || mail == 5.0);
		// The summary follows from the mail reading: 4 gives 4 + 1.5 + 1 = 6.5, and 5 gives 5 + 2
		// + 1 = 8.
		assertEquals(mail + (mail - 1.0) / 2 + 1.0, data.getDouble("cpu_power_use:_summarized_"), 1e-9);
		assertEquals(mail - 2.0, data.getDouble("rest_power_use:com.example.mail"), 1e-9);
		assertTrue(data.getDouble("screen_power_use:com.example.notes") > 0);

		// With no traced tags, BATTERY lines still appear under "Auto", but the traced tag's count
		// must stop growing.
		assertEquals("true", send("setTracedLogTags", "").getString("result"));
		int traced = ShadowLog.getLogsForTag("Auto.BATTERY").size();
		assertTrue(logged(m -> m.startsWith("BATTERY: ")));
		assertEquals(traced, ShadowLog.getLogsForTag("Auto.BATTERY").size());

		assertEquals("true", send("stopBatteryMonitor").getString("result"));
		assertEquals("false", send("isBatteryMonitored").getString("result"));
	}
}
