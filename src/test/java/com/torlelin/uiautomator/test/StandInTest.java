/*
 * Shared base for these tests: a JUnit rule brings up StandInDevice with the arguments map,
 * startProgram runs UIExecutor's init before each test, and helpers send commands and poll the
 * screen. Robolectric's instrumentation looper mode keeps the test on its own thread, so the
 * sleeps in the polling helpers let the main thread go on drawing and handling input.
 */
package com.torlelin.uiautomator.test;

import com.torlelin.uiautomator.test.standin.StandInDevice;

import java.io.IOException;
import java.net.ServerSocket;
import java.util.HashMap;
import java.util.Map;
import java.util.function.Predicate;

import org.junit.Before;
import org.junit.Rule;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.LooperMode;
import org.robolectric.shadows.ShadowLog;

import static org.junit.Assert.assertTrue;

/** Runs each test on the stand-in device, as stubs/instrument runs the program. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@LooperMode(LooperMode.Mode.INSTRUMENTATION_TEST)
public abstract class StandInTest {
	/**
	 * A mutable map, so that subclass constructors can add entries such as imageRate.
	 */
	protected final Map<String, String> arguments = new HashMap<>(Map.of("screenServerPort", "0"));

	protected final UIExecutor executor = new UIExecutor();

	@Rule
	public StandInDevice device = new StandInDevice(arguments);

	/** The program's own start, as the instrumentation runs it. */
	@Before
	public void startProgram() {
		executor.init();
	}

	/** Runs a command through the program's own join, as the command server does. */
	protected static CommandExecutor.Result exec(String command, String... params) throws Exception {
		// Each call makes a new CommandExecutor on the device that UIExecutor holds.
		return new CommandExecutor(UIExecutor.getUiDevice()).execute(command, params);
	}

	/** The active window as the program dumps it. */
	protected static String dump() throws Exception {
		return exec("newDump").message;
	}

	/** Waits up to ten seconds for the active window to show the text. */
	protected static void waitFor(String text) throws Exception {
		for (int i = 0; i < 200 && !dump().contains(text); i++) {
			Thread.sleep(50);
		}
		// The final check dumps again so that a failure shows what the window held.
		assertTrue(text + " in " + dump(), dump().contains(text));
	}

	/** Waits up to five seconds for an "Auto" log line that the test accepts, and tells whether one came. */
	protected static boolean logged(Predicate<String> message) throws InterruptedException {
		// Polls every 50 ms, up to 100 times, and then checks once more.
		for (int i = 0; i < 100 && ShadowLog.getLogsForTag("Auto").stream().noneMatch(l -> message.test(l.msg)); i++) {
			Thread.sleep(50);
		}
		return ShadowLog.getLogsForTag("Auto").stream().anyMatch(l -> message.test(l.msg));
	}

	/**
	 * Writes each char as lowercase hex, two digits for chars below 256, so "sent" becomes
	 * 73656e74, the form in which commands take text.
	 */
	protected static String hex(String text) {
		StringBuilder sb = new StringBuilder();
		for (char c : text.toCharArray()) {
			sb.append(String.format("%02x", (int) c));
		}
		return sb.toString();
	}

	protected static int freePort() throws IOException {
		// Binding port 0 lets the system pick a free port, whose number is returned after the
		// socket closes.
		try (ServerSocket s = new ServerSocket(0)) {
			return s.getLocalPort();
		}
	}
}
