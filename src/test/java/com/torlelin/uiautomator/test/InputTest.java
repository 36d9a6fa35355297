/*
 * Drives the input commands against the home screen and proves each one took effect by waiting for
 * the text it should produce in the dump. Positions are never hard-coded: center asks identify for
 * a view's box and aims at its middle, so the checks follow the layout. The Count button shows how
 * many times it was clicked, which lets single, double and long clicks and raw touches be counted
 * one after another.
 */
package com.torlelin.uiautomator.test;

import android.os.SystemClock;

import org.json.JSONObject;
import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

/** J2-J5: touch, gestures, swipes, keys and text on the stand-in home screen. */
public class InputTest extends StandInTest {

	/** Center "x,y" of the first view showing that text, read through identify. */
	private static String[] center(String text) throws Exception {
		// identify replies "x,y,width,height"; for Settings that is "0,56,88,48", which gives the
		// center 0+88/2=44 and 56+48/2=80.
		String[] r = exec("identify", "ui_text", text, "0").message.split(",");
		int x = Integer.parseInt(r[0]) + Integer.parseInt(r[2]) / 2;
		int y = Integer.parseInt(r[1]) + Integer.parseInt(r[3]) / 2;
		return new String[] {String.valueOf(x), String.valueOf(y)};
	}


	@Test
	public void touchesClickTheButton() throws Exception {
		String[] p = center("Count");
		assertEquals("true", exec("click", p[0], p[1]).message);
		// Each wait uses the running total: a click adds one, a double click two, a long click
		// one, and a down, move, up sequence one more.
		waitFor("clicked 1");
		assertEquals("OK", exec("doubleClick", p[0], p[1], "100").message);
		waitFor("clicked 3");
		assertEquals("true", exec("longClick", p[0], p[1], "100").message);
		waitFor("clicked 4");
		assertEquals("true", exec("touchDown", p[0], p[1]).message);
		assertEquals("true", exec("touchMove", p[0], p[1]).message);
		assertEquals("true", exec("touchUp", p[0], p[1]).message);
		waitFor("clicked 5");
	}

	@Test
	public void pressureClickAndTwoPointerGesture() throws Exception {
		String[] p = center("Count");
		assertEquals("true", exec("performClick", p[0], p[1], "1", "0.5", "0.3").message);
		waitFor("clicked 1");
		// Only the reply is checked here; the gesture's effect on the screen is not.
		assertEquals("true", exec("performTwoPointerGesture", "100", "300", "200", "300", "60", "300", "260", "300", "10").message);
	}

	@Test
	public void swipesScrollTheList() throws Exception {
		String[] item = center("Item 1");
		// Dragging up 150 px from Item 1's center scrolls the list so that Item 1 leaves the
		// window.
		String y2 = String.valueOf(Integer.parseInt(item[1]) - 150);
		assertEquals("true", exec("swipe", item[0], item[1], item[0], y2, "0", "500").message);
		// Scrolling can settle after the swipe returns, so the dump is polled for up to five
		// seconds.
		for (int i = 0; i < 100 && dump().contains("\"Item 1\""); i++) {
			Thread.sleep(50);
		}
		String before = dump();
		assertFalse(before.contains("\"Item 1\""));
		String[] top = center("Item 5");
		// Three points, each 60 px above the one before, starting at Item 5's center, written as
		// swipe2's JSON array of x and y objects.
		String points = "[{\"x\":" + top[0] + ",\"y\":" + top[1] + "},{\"x\":" + top[0] + ",\"y\":" + (Integer.parseInt(top[1]) - 60)
				+ "},{\"x\":" + top[0] + ",\"y\":" + (Integer.parseInt(top[1]) - 120) + "}]";
		assertEquals("true", exec("swipe2", points).message);
		Thread.sleep(500);
		assertNotEquals(before, dump());

		// Points 100 ms apart: a 300 ms delay and a 3000 ms swipe take at least their 3300 ms.
		long start = SystemClock.uptimeMillis();
		// Reverses the first swipe with a delay and a long duration so the call can be timed.
		assertEquals("true", exec("swipe", item[0], y2, item[0], item[1], "300", "3000").message);
		assertTrue(SystemClock.uptimeMillis() - start >= 3300);
	}

	@Test
	public void keysAndTextReachTheFocusedField() throws Exception {
		// Asking for the first match only gives a one-element array, and stripping its brackets
		// leaves a single JSON object.
		JSONObject edit = new JSONObject(exec("findByUiAutomator", "new UiSelector().className(\"android.widget.EditText\")", "false").message
				.replaceAll("^\\[|\\]$", ""));
		// Splitting "[0,104][320,150]" on brackets and commas gives "", "0", "104", "", "320",
		// "150", so indexes 1 and 4 are left and right and 2 and 5 are top and bottom; the click
		// lands at 160,127 and focuses the field.
		String[] b = edit.getString("bounds").split("[\\[\\],]");
		exec("click", String.valueOf((Integer.parseInt(b[1]) + Integer.parseInt(b[4])) / 2), String.valueOf((Integer.parseInt(b[2]) + Integer.parseInt(b[5])) / 2));
		exec("injectText", "Hello world");
		waitFor("Hello world");
		// Key code 29 with meta state 1, the shift flag, types a capital A.
		exec("pressKeyCode", "29", "1");
		waitFor("Hello worldA");
		// The last argument repeats the key, so two lowercase b's follow.
		exec("pressKeyNew", "30", "0", "2");
		waitFor("Hello worldAbb");
		// The generic method command names pressKeyCode and passes 31 as i:31, which types c just
		// like the direct key commands.
		assertEquals("true", exec("method", "method:pressKeyCode", "i:31").message);
		waitFor("Hello worldAbbc");
		assertEquals("true", exec("waitForIdle").message);
	}

	@Test
	public void homeAndBackLeaveSettings() throws Exception {
		// Settings is opened first so that Home and Back have a screen to leave; both must bring
		// back the home screen with its count at zero.
		exec("identify_click", "ui_text", "Settings", "0");
		waitFor("Settings screen");
		assertEquals("true", exec("pressHome").message);
		waitFor("clicked 0");
		exec("identify_click", "ui_text", "Settings", "0");
		waitFor("Settings screen");
		assertEquals("true", exec("method", "pressBack").message);
		waitFor("clicked 0");
	}
}
