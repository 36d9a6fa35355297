package com.torlelin.uiautomator.test;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.Socket;

import org.json.JSONObject;
import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

public class UIExecutorTest extends StandInTest {
	private final int commandPort = freePort();
	private final int screenPort = freePort();

	public UIExecutorTest() throws Exception {
		arguments.put("screenServerPort", String.valueOf(screenPort));
		arguments.put("commandServerPort", String.valueOf(commandPort));
	}

	/** J1: the command loop answers response commands, runs the others silently, and serves the screen port. */
	@Test
	public void commandServerAnswersOneLinePerResponseCommand() throws Exception {
		Thread run = new Thread(() -> {
			try {
				executor.testRun();
			} catch (Exception e) {
				throw new RuntimeException(e);
			}
		});
		run.start();
		Socket socket = connect(commandPort);
		PrintWriter out = new PrintWriter(socket.getOutputStream(), true);
		BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream()));

		out.println("{\"command\":\"displaymetrics\",\"response\":\"true\",\"params\":[]}");
		JSONObject reply = new JSONObject(in.readLine());
		assertEquals("{\"width\":320,\"height\":470}", reply.getString("result"));
		assertTrue(reply.getBoolean("status"));

		out.println("{\"command\":\"click\",\"response\":\"false\",\"params\":[\"150\",\"80\"]}");
		out.println("{\"command\":\"getDeviceTime\",\"response\":\"true\",\"params\":[]}");
		assertTrue(new JSONObject(in.readLine()).getString("result").matches("\\d{4}-\\d\\d-\\d\\d \\d\\d:\\d\\d:\\d\\d,\\d+"));

		connect(screenPort).close();
		socket.close();
		run.join(20000);
		assertFalse(run.isAlive());
	}

	private static Socket connect(int port) throws Exception {
		for (int i = 0; ; i++) {
			try {
				return new Socket("127.0.0.1", port);
			} catch (java.net.ConnectException e) {
				if (i > 200) {
					throw e;
				}
				Thread.sleep(50);
			}
		}
	}
}
