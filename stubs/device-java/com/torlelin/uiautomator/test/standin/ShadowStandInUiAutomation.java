// Stand-in device: what the device's UiAutomation does that the host's does not: a shell, input focus, accessibility events, home and back keys.
package com.torlelin.uiautomator.test.standin;

import android.app.UiAutomation;
import android.graphics.Bitmap;
import android.os.ParcelFileDescriptor;
import android.view.InputEvent;
import android.view.KeyEvent;
import android.view.accessibility.AccessibilityEvent;
import android.view.accessibility.AccessibilityNodeInfo;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayDeque;
import java.util.Deque;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowUiAutomation;
import org.robolectric.RuntimeEnvironment;

import static org.robolectric.Shadows.shadowOf;

@Implements(UiAutomation.class)
public class ShadowStandInUiAutomation extends ShadowUiAutomation {
	private static volatile UiAutomation.OnAccessibilityEventListener listener;
	private static final List<BlockingQueue<AccessibilityEvent>> waiting = new CopyOnWriteArrayList<>();
	/** Where the device's commands keep their state while this program runs. */
	static final File STATE = new File(System.getenv().getOrDefault("TMPDIR", System.getProperty("java.io.tmpdir")),
			"standin-" + ProcessHandle.current().pid());
	private static final ExecutorService events = Executors.newSingleThreadExecutor(r -> {
		Thread t = new Thread(r, "stand-in accessibility events");
		t.setDaemon(true);
		return t;
	});

	/**
	 * Runs the command and hands back its output: `pm grant` and am's start, force-stop and kill act on
	 * the stand-in itself; the rest run with /bin/sh on this machine, stubs/bin first on PATH.
	 */
	@Implementation
	protected ParcelFileDescriptor executeShellCommand(String command) throws IOException, InterruptedException {
		STATE.mkdirs();
		File out = File.createTempFile("shell", ".out");
		try {
			String[] words = command.trim().split("\\s+");
			if (words.length == 4 && words[0].equals("pm") && words[1].equals("grant")) {
				// Grants the permission in the last word to this application whatever package the
				// third word names, unlike pm grant on a device, which acts on that package.
				shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(words[3]);
			} else if (words.length > 2 && words[0].equals("am") && words[1].matches("start|force-stop|kill")) {
				Files.writeString(out.toPath(), StandInDevice.am(words));
			} else {
				// Standard error is merged into the output here, whereas the device's
				// executeShellCommand hands back only standard output. The whole output is written
				// before the descriptor returns, after at most 30 seconds, where the device gives
				// a pipe that fills as the command runs.
				ProcessBuilder pb = new ProcessBuilder("/bin/sh", "-c", command).redirectErrorStream(true)
						.redirectOutput(out);
				pb.environment().put("PATH", StandInDevice.dir("bin") + File.pathSeparator + System.getenv("PATH"));
				pb.environment().put(StandInDevice.DEVICE_ENV, StandInDevice.deviceDir().getPath());
				pb.environment().put("STANDIN_STATE", STATE.getPath());
				Process p = pb.start();
				if (!p.waitFor(30, TimeUnit.SECONDS)) {
					p.destroyForcibly();
				}
			}
			// The open descriptor still reads the output once the file is gone.
			return ParcelFileDescriptor.open(out, ParcelFileDescriptor.MODE_READ_ONLY);
		} finally {
			Files.delete(out.toPath());
		}
	}

	/** The node of the view that holds input focus in the active window, or null. */
	@Implementation
	protected AccessibilityNodeInfo findFocus(int focus) {
		Deque<AccessibilityNodeInfo> nodes = new ArrayDeque<>();
		AccessibilityNodeInfo root = getRootInActiveWindow();
		if (root != null) {
			nodes.add(root);
		}
		while (!nodes.isEmpty()) {
			AccessibilityNodeInfo node = nodes.poll();
			if (focus == AccessibilityNodeInfo.FOCUS_INPUT ? node.isFocused() : node.isAccessibilityFocused()) {
				return node;
			}
			for (int i = 0; i < node.getChildCount(); i++) {
				AccessibilityNodeInfo child = node.getChild(i);
				if (child != null) {
					nodes.add(child);
				}
			}
		}
		return null;
	}

	@Implementation
	protected void setOnAccessibilityEventListener(UiAutomation.OnAccessibilityEventListener l) {
		listener = l;
	}

	/** Home and back go to the stand-in's activities, as a device's system does. */
	@Implementation
	protected boolean injectInputEvent(InputEvent event, boolean sync) {
		if (event instanceof KeyEvent) {
			KeyEvent key = (KeyEvent) event;
			boolean up = key.getAction() == KeyEvent.ACTION_UP;
			if (key.getKeyCode() == KeyEvent.KEYCODE_HOME) {
				if (up) {
					StandInDevice.home();
				}
				return true;
			}
			if (key.getKeyCode() == KeyEvent.KEYCODE_BACK && StandInDevice.depth() > 1) {
				if (up) {
					StandInDevice.back();
				}
				return true;
			}
		}
		synchronized (StandInDevice.MAIN) {
			return super.injectInputEvent(event, sync);
		}
	}

	// The host's main looper takes one caller at a time; a device's UiAutomation takes calls from any thread.
	@Implementation
	@Override
	protected AccessibilityNodeInfo getRootInActiveWindow() {
		synchronized (StandInDevice.MAIN) {
			return super.getRootInActiveWindow();
		}
	}

	@Implementation
	@Override
	protected Bitmap takeScreenshot() throws Exception {
		synchronized (StandInDevice.MAIN) {
			return super.takeScreenshot();
		}
	}

	@Implementation
	@Override
	protected boolean setRotation(int rotation) {
		synchronized (StandInDevice.MAIN) {
			return super.setRotation(rotation);
		}
	}

	/** Runs the command and waits for an event that the filter accepts, as the device's UiAutomation does. */
	@Implementation
	protected AccessibilityEvent executeAndWaitForEvent(Runnable command, UiAutomation.AccessibilityEventFilter filter,
			long timeoutMillis) throws TimeoutException, InterruptedException {
		BlockingQueue<AccessibilityEvent> queue = new LinkedBlockingQueue<>();
		waiting.add(queue);
		try {
			command.run();
			long deadline = System.currentTimeMillis() + timeoutMillis;
			for (long left = timeoutMillis; left > 0; left = deadline - System.currentTimeMillis()) {
				AccessibilityEvent event = queue.poll(left, TimeUnit.MILLISECONDS);
				if (event != null && filter.accept(event)) {
					return event;
				}
			}
			throw new TimeoutException("Expected event not received within: " + timeoutMillis + " ms");
		} finally {
			waiting.remove(queue);
		}
	}

	/** Hands the event to a waiting command, and to the listener on a thread of its own, as the device's events arrive. */
	static void send(AccessibilityEvent event) {
		for (BlockingQueue<AccessibilityEvent> queue : waiting) {
			queue.add(new AccessibilityEvent(event));
		}
		UiAutomation.OnAccessibilityEventListener l = listener;
		if (l != null) {
			events.execute(() -> l.onAccessibilityEvent(event));
		}
	}
}
