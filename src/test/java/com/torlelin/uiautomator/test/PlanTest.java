/*
 * Runs JavaScript plans through executePlan. In each plan the script calls a client object to
 * find, click, swipe, launch and close apps, and the reply is "ok" once the plan finishes. The
 * screen is then checked to prove that the plan's calls really reached the device.
 */
package com.torlelin.uiautomator.test;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** J24: JavaScript plans run by Rhino with the client. */
public class PlanTest extends StandInTest {


	@Test
	public void planSplitOverParamsClicksSettings() throws Exception {
		// The script is split across two parameters and parses only once they are joined, so the
		// click proves the join.
		assertEquals("ok", exec("executePlan", "client.click(\"native\", ", "\"Settings\", 0, 1);").message);
		waitFor("Settings screen");
	}

	@Test
	public void planUsesTheClient() throws Exception {
		assertEquals("ok", exec("executePlan",
				"if (client.isElementFound(\"native\", \"Count\", 0) && !client.isElementFound(\"native\", \"Nowhere\", 0)) {"
						+ " client.click(\"native\", \"text=Count\", 0, 1);"
						+ " client.ClickCoordinate(130, 80, 1); client.sleep(100);"
						+ " client.swipe(\"down\", 20, 700);"
						+ " client.waitForElement(\"native\", \"xpath=//*[cmd:matches(@text, 'Item 1\\\\d')]\", 0, 5000);"
						+ " client.elementSwipe(\"native\", \"Item 12\", 0, \"down\", 10, 700);"
						+ " client.dragCoordinates(150, 300, 150, 200, 700);"
						+ " client.launch(\"org.robolectric.default/.Main\", false, true);"
						+ " client.applicationClose(\"org.robolectric.default\");"
						+ " client.click(\"native\", \"Count\", 0, 1); }").message);
		waitFor("clicked 3");
		// The final dump must also lack Item 1, which shows that the plan's swipes moved the list.
		assertFalse(dump().contains("\"text\":\"Item 1\""));
	}

	@Test
	public void planLaunchesAndClosesTheApp() throws Exception {
		assertEquals("ok", exec("executePlan",
				"client.launch(\"org.robolectric.default/com.torlelin.uiautomator.test.standin.SettingsActivity\", false, false);").message);
		waitFor("Settings screen");
		// Launching another package does not take the foreground here: the Settings screen stays
		// in the dump.
		assertEquals("ok", exec("executePlan", "client.launch(\"com.example.mail/.Main\", false, false);").message);
		assertTrue(dump().contains("Settings screen"));
		// Closing the package brings back its home screen with the count at zero.
		assertEquals("ok", exec("executePlan", "client.applicationClose(\"org.robolectric.default\");").message);
		waitFor("clicked 0");
	}

	@Test
	public void planLooksForAnApostropheAndClicksTwice() throws Exception {
		// The apostrophe must reach the finder intact; no view has that text, so the branch runs
		// and its two-click call counts two.
		assertEquals("ok", exec("executePlan",
				"if (!client.isElementFound(\"native\", \"It's\", 0)) { client.click(\"native\", \"text=Count\", 0, 2); }").message);
		waitFor("clicked 2");
	}

	@Test
	public void test1ClicksSettings() throws Exception {
		// test1 takes no script and still opens Settings.
		assertEquals("ok", exec("test1").message);
		waitFor("Settings screen");
	}
}
