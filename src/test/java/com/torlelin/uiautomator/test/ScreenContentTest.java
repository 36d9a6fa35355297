/*
 * Checks the commands that read the screen's contents and act through them: dumps, the focused
 * node, lookups by text, class, selector or location, wheel pickers and a first-run dialog. Each
 * lookup is verified either by a position from identify or by the text its action puts on screen.
 * boundsOf supplies a view's bounds as "[left,top][right,bottom]", the form the picker commands
 * take. The home screen is 320 by 470 and holds buttons including Settings and Count, an editable
 * field, a list and a number picker.
 */
package com.torlelin.uiautomator.test;

import android.view.accessibility.AccessibilityNodeInfo;
import android.widget.Button;
import android.widget.LinearLayout;

import androidx.test.platform.app.InstrumentationRegistry;

import com.torlelin.uiautomator.test.standin.StandInDevice;

import java.io.File;
import java.nio.file.Files;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** J6-J10, J16: dumps, node ids, selectors, class and location, wheel pickers, Chrome's first run. */
public class ScreenContentTest extends StandInTest {


	private static String boundsOf(String clazz) throws Exception {
		// Asking for one match returns a one-element array whose first object carries the bounds.
		return new JSONArray(exec("findByUiAutomator", "new UiSelector().className(\"" + clazz + "\")", "false").message)
				.getJSONObject(0).getString("bounds");
	}

	@Test
	public void dumpsShowTheHomeScreen() throws Exception {
		// dump writes XML to the app file 111.xml and replies only "ok", so the file itself is
		// read back.
		assertEquals("ok", exec("dump").message);
		File file = InstrumentationRegistry.getInstrumentation().getContext().getFileStreamPath("111.xml");
		assertTrue(new String(Files.readAllBytes(file.toPath())).contains("text=\"clicked 0\""));

		JSONObject root = new JSONObject(dump());
		assertEquals("android.widget.FrameLayout", root.getString("clazz"));
		assertEquals("[0,0][320,470]", root.getString("bounds"));
		assertTrue(root.getJSONArray("child").length() > 0);
		// newDumpNonVisable also lists views outside the visible area, such as Item 1 of the list.
		assertTrue(exec("newDumpNonVisable").message.contains("\"text\":\"Item 1\""));
		// richDump returns one entry per window, and only the activity's window is present.
		JSONArray windows = new JSONArray(exec("richDump").message);
		assertEquals(1, windows.length());
		assertTrue(windows.getJSONObject(0).toString().contains("\"text\":\"Settings\""));
	}

	@Test
	public void keyboardFocusNamesTheFocusedField() throws Exception {
		CommandExecutor.Result r = exec("keyboardFocus");
		assertFalse(r.message, r.exception);
		JSONObject focus = new JSONObject(r.message);
		// The node is reached by path: the content view's first child, then that child's second
		// child, which must be the EditText.
		AccessibilityNodeInfo edit = UiAutomationWrapper.getUiAutomation().getRootInActiveWindow()
				.findAccessibilityNodeInfosByViewId("android:id/content").get(0).getChild(0).getChild(1);
		assertEquals("android.widget.EditText", edit.getClassName());
		// keyboardFocus names the node by its source node id and window id, and both must match
		// the accessibility node itself.
		assertEquals(edit.getSourceNodeId(), focus.getLong("sourceNodeId"));
		assertEquals(edit.getWindowId(), focus.getInt("windowId"));
		// The five-argument lookup is gone on SDK 35: the command reports an error.
		assertTrue(exec("accessibilityMethod", String.valueOf(focus.getInt("windowId")), String.valueOf(focus.getLong("sourceNodeId")), "getText").exception);
	}

	@Test
	public void identifyFindsClicksAndTypes() throws Exception {
		assertEquals("0,56,88,48", exec("identify", "ui_text", "Settings", "0").message);
		// The text travels hex-encoded; the reply is the field's box, and the dump must then show
		// the typed text.
		assertEquals("0,104,320,46", exec("identify_sendtext", "ui_class", "android.widget.EditText", "0", hex("typed")).message);
		waitFor("\"text\":\"typed\"");
		// Only known method names are accepted, and ui_id is refused with its name in the message.
		CommandExecutor.Result unknown = exec("identify", "ui_id", "x", "0");
		assertTrue(unknown.exception);
		assertEquals("Unknown method: ui_id", unknown.message);
		// A search that finds nothing is an exception, not an empty reply.
		assertTrue(exec("identify", "ui_partial_text", "Nowhere", "0").exception);
		exec("identify_click", "ui_text", "Settings", "0");
		waitFor("Settings screen");
	}

	@Test
	public void findByUiAutomatorReturnsOneOrAllMatches() throws Exception {
		String selector = "new UiSelector().className(\"android.widget.Button\")";
		JSONArray one = new JSONArray(exec("findByUiAutomator", selector, "false").message);
		assertEquals(1, one.length());
		assertEquals("android.widget.Button", one.getJSONObject(0).getString("clazz"));
		// With false only the first button is returned, and the Settings button spans 0,56 to
		// 88,104.
		assertEquals("[0,56][88,104]", one.getJSONObject(0).getString("bounds"));
		// With true every match is returned: four buttons.
		assertEquals(4, new JSONArray(exec("findByUiAutomator", selector, "true").message).length());
		// A selector that cannot be parsed is reported as an exception whose message starts with
		// Invalid UiSelector.
		CommandExecutor.Result bad = exec("findByUiAutomator", "new UiSelector().text(", "false");
		assertTrue(bad.exception);
		assertTrue(bad.message, bad.message.startsWith("Invalid UiSelector"));
	}

	@Test
	public void operateFindsByClassAndLocation() throws Exception {
		String[] edit = exec("identify", "ui_class", "android.widget.EditText", "0").message.split(",");
		// operate finds the view by its class and by the x, y, width and height that identify
		// gave; the text is hex-encoded.
		exec("operate", "SEND_TEXT", "android.widget.EditText", edit[0], edit[1], edit[2], edit[3], hex("sent"));
		waitFor("\"text\":\"sent\"");
		String[] list = exec("identify", "ui_class", "android.widget.ListView", "0").message.split(",");
		// SWIPE_TEXT swipes the list looking for the text and replies true once it is found, or
		// false if it never appears.
		assertEquals("true", exec("operate", "SWIPE_TEXT", "android.widget.ListView", list[0], list[1], list[2], list[3], hex("Item 20")).message);
		assertEquals("false", exec("operate", "SWIPE_TEXT", "android.widget.ListView", list[0], list[1], list[2], list[3], hex("Item 99")).message);
		// A box that matches no view of that class makes operate fail.
		assertTrue(exec("operate", "SEND_TEXT", "android.widget.EditText", "1", "2", "3", "4", hex("x")).exception);
	}

	@Test
	public void wheelPickerIsSetAndSwiped() throws Exception {
		String bounds = boundsOf("android.widget.NumberPicker");
		// A first call sets 0 and a second call sets 1, after which the picker's EditText must
		// show 1.
		assertEquals("true", exec("setWheelPicker", "android.widget.NumberPicker", "0", hex("0"), bounds).message);
		Thread.sleep(500);
		assertEquals("true", exec("setWheelPicker", "android.widget.NumberPicker", "0", hex("1"), bounds).message);
		waitFor("{\"text\":\"1\",\"clazz\":\"android.widget.EditText\"");
		// Three swipes up must move the picker away from 1.
		assertEquals("true", exec("swipeWheelPicker", "android.widget.NumberPicker", "0", hex("up"), "3", bounds).message);
		Thread.sleep(500);
		assertFalse(dump().contains("{\"text\":\"1\",\"clazz\":\"android.widget.EditText\""));
	}

	@Test
	public void chromeFirstRunIsClickedAway() throws Exception {
		// With no first-run button on screen the command still replies true.
		assertEquals("true", exec("skipChromeFirstRun").message);
		// Views are added on the main thread, and the button removes itself when clicked, so its
		// absence proves the click.
		StandInDevice.onMain(() -> {
			LinearLayout content = (LinearLayout) ((android.view.ViewGroup) StandInDevice.front().findViewById(android.R.id.content)).getChildAt(0);
			Button accept = new Button(content.getContext());
			accept.setAllCaps(false);
			accept.setText("Accept & continue");
			accept.setOnClickListener(v -> content.removeView(v));
			content.addView(accept, 0);
		});
		waitFor("Accept & continue");
		// Now the button exists, and the command must click it away.
		assertEquals("true", exec("skipChromeFirstRun").message);
		assertFalse(dump().contains("Accept & continue"));
	}
}
