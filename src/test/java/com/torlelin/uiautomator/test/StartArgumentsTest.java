/*
 * Starts the program with quality 40, screen rate 2 and window size 1 in its arguments, and checks
 * that the screen server's frames report them. It also checks that, with a window of one, frame 2
 * comes only after the client sends screen_accept.
 */
package com.torlelin.uiautomator.test;

import org.json.JSONObject;
import org.junit.Test;

import static org.junit.Assert.assertEquals;

/** J1: the start's stream arguments reach the screen server. */
public class StartArgumentsTest extends ControllerTest {

	public StartArgumentsTest() throws Exception {
		arguments.put("imageRate", "100");
		arguments.put("quality", "40");
		arguments.put("screenRate", "2");
		arguments.put("windowSize", "1");
	}

	@Test
	public void qualityRateAndWindowComeFromTheArguments() throws Exception {
		openScreen("take_screenShot", "true", "protocol", "simple");
		JSONObject first = frame();
		assertEquals(40, first.getInt("quality"));
		assertEquals(2, first.getInt("rate"));
		// This is half the 320 width that UIExecutorTest sees without these arguments.
		assertEquals(160, first.getInt("width"));
		assertEquals(1, frame().getInt("index"));
		// Window 1 and nothing accepted: frame 2 waits for the client.
		assertNoFrameWithin(1000);
		screenMessage("screen_accept", "0");
		assertEquals(2, frame().getInt("index"));
	}
}
