/*
 * Drives one whole session of the program. After its ready log line, a response command gets a
 * JSON reply with status and result, and a click sent with response false gets no reply line. The
 * screen port serves a JPEG frame, and closing the command stream ends the program within 20
 * seconds.
 */
package com.torlelin.uiautomator.test;

import org.json.JSONObject;
import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

public class UIExecutorTest extends ControllerTest {

	public UIExecutorTest() throws Exception {
	}

	/** J1: the command loop answers response commands, runs the others silently, and serves the screen port. */
	@Test
	public void commandServerAnswersOneLinePerResponseCommand() throws Exception {
		// The watchdog, which ends a start that no client reaches, runs while the program waits.
		assertTrue(logged(m -> m.endsWith(" is ready")));

		JSONObject reply = send("displaymetrics");
		assertEquals("{\"width\":320,\"height\":470}", reply.getString("result"));
		assertTrue(reply.getBoolean("status"));

		// No line is read for the click, so the next reply read must be getDeviceTime's timestamp.
		commands.println("{\"command\":\"click\",\"response\":\"false\",\"params\":[\"150\",\"80\"]}");
		assertTrue(send("getDeviceTime").getString("result").matches("\\d{4}-\\d\\d-\\d\\d \\d\\d:\\d\\d:\\d\\d,\\d+"));

		openScreen("take_screenShot", "true", "protocol", "simple");
		JSONObject frame = frame();
		assertEquals(320, frame.getInt("width"));
		assertEquals((byte) 0xFF, image[0]);
		assertEquals((byte) 0xD8, image[1]);

		commands.close();
		program.join(20000);
		assertFalse(program.isAlive());
	}
}
