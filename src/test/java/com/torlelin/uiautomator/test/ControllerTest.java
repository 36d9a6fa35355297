package com.torlelin.uiautomator.test;

import java.io.BufferedReader;
import java.io.DataInputStream;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.ConnectException;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.nio.charset.StandardCharsets;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;

import static org.junit.Assert.fail;

/** Runs the program's own test method, as the instrumentation does, and drives it over its two ports. */
public abstract class ControllerTest extends StandInTest {
	protected final int commandPort = freePort();
	protected final int screenPort = freePort();
	protected Thread program;
	protected PrintWriter commands;
	protected BufferedReader replies;
	protected Socket screen;
	protected DataInputStream frames;
	/** The image bytes of the last frame read. */
	protected byte[] image;

	protected ControllerTest() throws Exception {
		arguments.put("screenServerPort", String.valueOf(screenPort));
		arguments.put("commandServerPort", String.valueOf(commandPort));
	}

	@Before
	public void connect() throws Exception {
		program = new Thread(() -> {
			try {
				executor.testRun();
			} catch (Exception e) {
				throw new RuntimeException(e);
			}
		});
		program.start();
		Socket socket = connect(commandPort);
		commands = new PrintWriter(socket.getOutputStream(), true);
		replies = new BufferedReader(new InputStreamReader(socket.getInputStream()));
	}

	@After
	public void disconnect() throws Exception {
		if (screen != null) {
			screen.close();
		}
		commands.close();
		program.join(20000);
		// What the instrumentation's @After does, short of its exit.
		executor.stopAutomator();
		// A screen server stops at its next frame (one waiting for the client never does): let a frame in progress end.
		for (Thread t : Thread.getAllStackTraces().keySet()) {
			if (t.getName().equals("Automator Screen Server")) {
				t.join(3000);
			}
		}
	}

	protected static Socket connect(int port) throws Exception {
		for (int i = 0; ; i++) {
			try {
				return new Socket("127.0.0.1", port);
			} catch (ConnectException e) {
				if (i > 200) {
					throw e;
				}
				Thread.sleep(50);
			}
		}
	}

	/** Sends a command that wants a response and reads its one line. */
	protected JSONObject send(String command, String... params) throws Exception {
		commands.println(new JSONObject().put("command", command).put("response", "true").put("params", new JSONArray(params)));
		return new JSONObject(replies.readLine());
	}

	/** Opens the screen port and sends the messages in order: frames start at the protocol, so settings go first. */
	protected void openScreen(String... messages) throws Exception {
		screen = connect(screenPort);
		frames = new DataInputStream(screen.getInputStream());
		for (int i = 0; i < messages.length; i += 2) {
			screenMessage(messages[i], messages[i + 1]);
		}
	}

	protected void screenMessage(String type, String value) throws Exception {
		screen.getOutputStream().write((new JSONObject().put("type", type).put("value", value) + "\n").getBytes(StandardCharsets.UTF_8));
	}

	protected void assertNoFrameWithin(int millis) throws Exception {
		screen.setSoTimeout(millis);
		try {
			frame();
			fail("a frame arrived");
		} catch (SocketTimeoutException expected) {
		} finally {
			screen.setSoTimeout(0);
		}
	}

	/** The monitor data of the first frame that has the key. */
	protected JSONObject dataWith(String key) throws Exception {
		for (int i = 0; i < 100; i++) {
			JSONObject header = frame();
			if (header.has("data") && header.getJSONObject("data").has(key)) {
				return header.getJSONObject("data");
			}
		}
		throw new AssertionError("no frame with " + key);
	}

	/** Reads one frame of the simple or slices protocol: length, JSON header, then the image bytes it announces. */
	protected JSONObject frame() throws Exception {
		byte[] json = new byte[frames.readInt()];
		frames.readFully(json);
		JSONObject header = new JSONObject(new String(json, StandardCharsets.UTF_8));
		int size = 0;
		if ("true".equals(header.getString("bearsScreenShot"))) {
			if (header.getBoolean("reset")) {
				size = header.getJSONObject("resetInstraction").getInt("size");
			} else {
				JSONArray strips = header.getJSONArray("instractions");
				for (int i = 0; i < strips.length(); i++) {
					size += strips.getJSONObject(i).getBoolean("same") ? 0 : strips.getJSONObject(i).getInt("size");
				}
			}
		}
		image = new byte[size];
		frames.readFully(image);
		return header;
	}
}
