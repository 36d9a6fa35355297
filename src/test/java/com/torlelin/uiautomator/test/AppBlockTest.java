package com.torlelin.uiautomator.test;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowLog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** J22: app blocking rules act on the activity in front and tell the next frame. */
public class AppBlockTest extends ControllerTest {
	private static final String SETTINGS = "com.torlelin.uiautomator.test.standin.SettingsActivity";

	public AppBlockTest() throws Exception {
		arguments.put("imageRate", "100");
	}

	private static String rules(String text, String matchType, String action) {
		return "{\"activities\":[{\"activityText\":\"" + text + "\",\"matchType\":\"" + matchType + "\",\"action\":\"" + action + "\"}]}";
	}

	private JSONObject frameWith(String key) throws Exception {
		for (int i = 0; i < 100; i++) {
			JSONObject header = frame();
			if (header.has(key)) {
				return header;
			}
		}
		throw new AssertionError("no frame with " + key);
	}

	/** Opens Settings and tells whether it is still in front once the events are handled. */
	private boolean settingsStays() throws Exception {
		exec("identify_click", "ui_text", "Settings", "0");
		Thread.sleep(1500);
		return dump().contains("Settings screen");
	}

	@Test
	public void homeRuleSendsSettingsBackAndTellsTheFrame() throws Exception {
		openScreen("protocol", "simple", "take_screenShot", "false");
		assertEquals("true", send("appBlock", rules("Settings", "partial", "home")).getString("result"));
		assertFalse(settingsStays());
		JSONObject blocked = frameWith("restrictActivity");
		assertEquals("Settings", blocked.getString("restrictActivity"));
		assertEquals("home", blocked.getString("restrictAction"));
		JSONObject after = frame();
		for (int i = 0; i < 100 && !after.optString("activity").endsWith("HomeActivity"); i++) {
			after = frame();
		}
		assertEquals("com.torlelin.uiautomator.test.standin.HomeActivity", after.getString("activity"));
		assertEquals("org.robolectric.default", after.getString("currentApp"));

		assertEquals("true", send("appBlock", "").getString("result"));
		assertTrue(settingsStays());
	}

	@Test
	public void nameContentExactAndKillRules() throws Exception {
		assertEquals("true", send("appBlock", rules("Settings:Wi-Fi", "partial", "home")).getString("result"));
		assertTrue(settingsStays());
		send("pressHome");
		assertEquals("true", send("appBlock", rules("Settings:Settings", "partial", "home")).getString("result"));
		assertFalse(settingsStays());
		assertEquals("true", send("appBlock", rules(SETTINGS, "exact", "home")).getString("result"));
		assertFalse(settingsStays());
		assertEquals("true", send("appBlock", rules("SettingsAct", "exact", "home")).getString("result"));
		assertTrue(settingsStays());
		send("pressHome");
		assertEquals("true", send("appBlock", rules("Settings", "partial", "kill")).getString("result"));
		assertFalse(settingsStays());
		assertTrue(ShadowLog.getLogsForTag("Auto").stream().anyMatch(l -> l.msg.startsWith("Command line: am force-stop org.robolectric.default")));
		assertTrue(ShadowLog.getLogsForTag("Auto").stream().anyMatch(l -> l.msg.startsWith("Command line: am kill org.robolectric.default")));
	}
}
