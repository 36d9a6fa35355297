/*
 * Tests the screen stream that ControllerTest opens; frame reads each frame as a JSON header,
 * followed by image bytes when screenshots are on. Settings are changed through screenMessage on
 * the stream or through send commands, and the tests then read frames until the header shows the
 * change, because frames already on their way still carry the old settings. A second client
 * speaking WebSocket on the same port shows that the provider's frames are shared between clients
 * that use different protocols.
 */
package com.torlelin.uiautomator.test;

import android.util.Base64;

import java.io.BufferedReader;
import java.io.DataInputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.nio.charset.StandardCharsets;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowLog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** J25 and J23: the screen stream, its protocols and modes, and its settings. */
public class ScreenStreamTest extends ControllerTest {

	/**
	 * Adds imageRate 100 to the arguments the device rule was built with.
	 */
	public ScreenStreamTest() throws Exception {
		arguments.put("imageRate", "100");
	}

	/** Milliseconds between two frames read after the ones already on their way. */
	private long interval() throws Exception {
		// Two reads drain frames produced before a change, and the clock spans only the third
		// read, so the result reflects the new mode.
		frame();
		frame();
		long start = System.currentTimeMillis();
		frame();
		return System.currentTimeMillis() - start;
	}

	@Test
	public void simpleFramesCarryTheScreenWhenAsked() throws Exception {
		openScreen("take_screenShot", "true", "protocol", "simple");
		JSONObject first = frame();
		assertEquals("true", first.getString("bearsScreenShot"));
		assertEquals(470, first.getInt("height"));
		// The header's resetInstraction size equals the length of the image bytes that follow it.
		assertEquals(first.getJSONObject("resetInstraction").getInt("size"), image.length);
		// A full frame is one JPEG, so its first byte starts the start marker and its last byte
		// ends the end marker.
		assertEquals((byte) 0xFF, image[0]);
		assertEquals((byte) 0xD9, image[image.length - 1]);
		assertTrue(frame().getInt("index") > first.getInt("index"));

		screenMessage("take_screenShot", "false");
		JSONObject header = frame();
		// Up to five frames may still carry a screenshot after screenshots are switched off.
		for (int i = 0; i < 5 && !"false".equals(header.getString("bearsScreenShot")); i++) {
			header = frame();
		}
		assertEquals("false", header.getString("bearsScreenShot"));
		assertEquals(0, image.length);
	}

	@Test
	public void slicesSendOnlyTheStripsThatChanged() throws Exception {
		// In slices mode the image is cut into ten strips, and the first frame resets all of them.
		openScreen("take_screenShot", "true", "protocol", "slices");
		JSONObject first = frame();
		assertTrue(first.getBoolean("reset"));
		assertEquals(10, first.getJSONArray("instractions").length());
		exec("identify_click", "ui_text", "Count", "0");
		JSONObject delta = frame();
		// The click changes the Count text; reset frames are skipped until a delta frame arrives.
		for (int i = 0; i < 20 && delta.getBoolean("reset"); i++) {
			delta = frame();
		}
		assertFalse(delta.getBoolean("reset"));
		int same = 0;
		for (int i = 0; i < 10; i++) {
			same += delta.getJSONArray("instractions").getJSONObject(i).getBoolean("same") ? 1 : 0;
		}
		// At least one strip must be marked same, which shows that unchanged strips are not
		// resent.
		assertTrue(same > 0);
	}

	@Test
	public void base64WebSocketBesideASlicesClient() throws Exception {
		openScreen("take_screenShot", "true", "protocol", "slices");
		// The viewer connects on the stream's port and upgrades that connection to a WebSocket.
		try (Socket viewer = connect(screenPort)) {
			viewer.setSoTimeout(10000);
			OutputStream out = viewer.getOutputStream();
			out.write(("GET /screen HTTP/1.1\r\nHost: 127.0.0.1\r\nUpgrade: websocket\r\nConnection: Upgrade\r\n"
					+ "Sec-WebSocket-Key: dGhlIHNhbXBsZSBub25jZQ==\r\nSec-WebSocket-Version: 13\r\n\r\n").getBytes(StandardCharsets.US_ASCII));
			DataInputStream in = new DataInputStream(viewer.getInputStream());
			BufferedReader head = new BufferedReader(new InputStreamReader(in, StandardCharsets.US_ASCII), 1);
			assertEquals("HTTP/1.1 101 Switching Protocols", head.readLine());
			String accept = null;
			// Headers are read up to the blank line that ends them, and only the accept value is
			// kept.
			for (String line = head.readLine(); !line.isEmpty(); line = head.readLine()) {
				if (line.startsWith("Sec-WebSocket-Accept: ")) {
					accept = line.substring("Sec-WebSocket-Accept: ".length()).trim();
				}
			}
			// The accept value is derived from the key sent above, so the server's handshake is
			// checked exactly.
			assertEquals("s3pPLMBiTxaQ9kYGzzhZRbK+xOo=", accept);
			// The viewer asks for screenshots and base64 frames, while the first client stays on
			// slices.
			sendMasked(out, "{\"type\":\"take_screenShot\",\"value\":\"true\"}");
			sendMasked(out, "{\"type\":\"protocol\",\"value\":\"base64\"}");

			// Both clients share the provider's frames, and each keeps getting its own.
			for (int i = 0; i < 10; i++) {
				assertEquals("true", frame().getString("bearsScreenShot"));
				// 0x81 marks a final text frame; a length byte of 126 means the real length
				// follows in two bytes, and frames from the server carry no mask.
				assertEquals(0x81, in.readUnsignedByte());
				int length = in.readUnsignedByte();
				if (length == 126) {
					length = in.readUnsignedShort();
				}
				byte[] payload = new byte[length];
				in.readFully(payload);
				String text = new String(payload, StandardCharsets.UTF_8);
				// Each base64 frame must be a single line of JSON text.
				assertFalse(text.contains("\n"));
				JSONObject frame = new JSONObject(text);
				byte[] jpeg = Base64.decode(frame.getString("data"), Base64.DEFAULT);
				assertEquals((byte) 0xFF, jpeg[0]);
				assertEquals((byte) 0xD8, jpeg[1]);
				assertEquals(320, frame.getInt("width"));
			}
			viewer.setSoLinger(true, 0);
		}
		// A viewer that resets its connection ends its server: the reader stops and the sender
		// closes up.
		assertTrue(logged(m -> m.equals("Exit ScreenServer")));
		Thread.sleep(500);
		// The ended connection may log one reader failure, but never a second.
		assertTrue(ShadowLog.getLogsForTag("Auto").stream().filter(l -> l.msg.startsWith("Screen Mode reader failed")).count() < 2);
	}

	/**
	 * Client frames must be masked, so each payload byte is XORed with the four-byte mask in turn.
	 */
	private static void sendMasked(OutputStream out, String text) throws Exception {
		byte[] payload = text.getBytes(StandardCharsets.UTF_8);
		byte[] mask = {0x12, 0x34, 0x56, 0x78};
		out.write(0x81);
		// The length shares one byte with the mask bit, so payloads must stay under 126 bytes; the
		// 41-byte take_screenShot message goes out as 0xA9.
		out.write(0x80 | payload.length);
		out.write(mask);
		for (int i = 0; i < payload.length; i++) {
			out.write(payload[i] ^ mask[i % 4]);
		}
		out.flush();
	}

	@Test
	public void screenModesPauseOnceAndRate() throws Exception {
		openScreen("protocol", "simple", "take_screenShot", "false");
		frame();
		screenMessage("screen_mode", "pause");
		// With screenshots off and pause set, frames stop, so reads continue until one of them
		// waits a full second.
		screen.setSoTimeout(1000);
		try {
			while (true) {
				frame();
			}
		} catch (SocketTimeoutException paused) {
			// A timeout of 0 restores blocking reads for the rest of the test.
			screen.setSoTimeout(0);
		}
		// once sends a single frame and then nothing more.
		screenMessage("screen_mode", "once");
		frame();
		assertNoFrameWithin(1000);
		screenMessage("screen_mode", "run");
		// The 700 ms line separates run and rate_500 from rate_3000; screenDeltaDelay then sets
		// its own gap and replies "null".
		assertTrue(interval() < 700);
		screenMessage("screen_mode", "rate_3000");
		assertTrue(interval() >= 700);
		screenMessage("screen_mode", "rate_500");
		assertTrue(interval() < 700);
		assertEquals("null", send("screenDeltaDelay", "1000").getString("result"));
		assertTrue(interval() >= 900);
	}

	@Test
	public void settingsChangeTheFrames() throws Exception {
		openScreen("take_screenShot", "true", "protocol", "simple");
		frame();
		frame();
		send("screenQuality", "30");
		// Quality 30 with a scale of 2 halves the 320 by 470 screen to 160 by 235.
		assertEquals("true", send("setImageScaleRate", "2").getString("result"));
		JSONObject header = frame();
		for (int i = 0; i < 5 && (header.getInt("quality") != 30 || header.getInt("rate") != 2); i++) {
			header = frame();
		}
		assertEquals(30, header.getInt("quality"));
		assertEquals(160, header.getInt("width"));
		assertEquals(235, header.getInt("height"));
		// Frames with the old quality may still arrive, so up to five are read until 100 shows.
		send("screenQuality", "100");
		for (int i = 0; i < 5 && header.getInt("quality") != 100; i++) {
			header = frame();
		}
		// Full quality is never scaled.
		assertEquals(1, header.getInt("rate"));
		assertEquals(320, header.getInt("width"));

		// A window of 0 stops the stream after the next frame until the client accepts more.
		send("windowSize", "0");
		int index = frame().getInt("index");
		assertNoFrameWithin(1000);
		// Accepting index+2 lets exactly three frames through, index+1 to index+3, before the
		// stream stops again.
		screenMessage("screen_accept", String.valueOf(index + 2));
		assertEquals(index + 1, frame().getInt("index"));
		assertEquals(index + 2, frame().getInt("index"));
		assertEquals(index + 3, frame().getInt("index"));
		assertNoFrameWithin(1000);
	}
}
