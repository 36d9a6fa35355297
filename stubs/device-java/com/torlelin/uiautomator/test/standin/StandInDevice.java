// Stand-in device: the rule that turns the Robolectric host into the device the program runs on.
package com.torlelin.uiautomator.test.standin;

import android.app.Activity;
import android.app.Application;
import android.app.Instrumentation;
import android.app.usage.UsageStatsManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.hardware.fingerprint.FingerprintManager;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.SystemClock;
import android.telephony.TelephonyManager;
import android.view.accessibility.AccessibilityEvent;
import android.view.accessibility.AccessibilityManager;

import androidx.test.platform.app.InstrumentationRegistry;

import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.Reader;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import org.junit.rules.ExternalResource;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowFingerprintManager;
import org.robolectric.shadows.ShadowSystemClock;
import org.robolectric.shadows.ShadowTelephonyManager;
import org.robolectric.shadows.ShadowUsageStatsManager;
import org.robolectric.shadows.ShadowView;

import static org.robolectric.Shadows.shadowOf;

/**
 * Registers the instrumentation arguments, starts the clock ticker and shows the home screen;
 * the device's own files are read from stubs/device, or from the folder that STANDIN_DEVICE names.
 */
public class StandInDevice extends ExternalResource {
	public static final String DEVICE_ENV = "STANDIN_DEVICE";
	/** Held by every caller that waits on the host's main looper. */
	static final Object MAIN = new Object();
	private static final List<ActivityController<? extends Activity>> stack = new ArrayList<>();
	private final Map<String, String> arguments;
	private static long lastUptime;
	private volatile boolean ticking;
	private Thread ticker;

	public StandInDevice(Map<String, String> arguments) {
		this.arguments = arguments;
	}

	public static File dir(String name) {
		return new File(System.getProperty("standin.dir", "stubs"), name).getAbsoluteFile();
	}

	/** The folder that STANDIN_DEVICE, or else the system property standin.device, names. */
	public static File deviceDir() {
		String env = System.getenv().getOrDefault(DEVICE_ENV, System.getProperty("standin.device"));
		return env != null && !env.isEmpty() ? new File(env).getAbsoluteFile() : dir("device");
	}

	@Override
	protected void before() {
		Instrumentation instrumentation = InstrumentationRegistry.getInstrumentation();
		Bundle bundle = new Bundle();
		arguments.forEach(bundle::putString);
		InstrumentationRegistry.registerInstance(instrumentation, bundle);
		// A device draws every frame, so scrolling and animated views move on as time passes.
		ShadowView.setUseRealDrawTraversals(true);
		// A device's clock never goes back; Robolectric's starts again for each test.
		ShadowSystemClock.advanceBy(Duration.ofMillis(Math.max(0, lastUptime - SystemClock.uptimeMillis())));
		ticking = true;
		ticker = new Thread(() -> {
			while (ticking) {
				ShadowSystemClock.advanceBy(Duration.ofMillis(10));
				try {
					Thread.sleep(10);
				} catch (InterruptedException e) {
					return;
				}
				// Robolectric only records an activity the app starts, so here it is built and
				// shown on a later tick, about 10 ms on, where a device launches it itself.
				Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
				if (started != null && started.getComponent() != null) {
					start(started.getComponent().getClassName());
				}
				answerAm();
			}
		}, "stand-in clock");
		ticker.setDaemon(true);
		ticker.start();
		Application app = RuntimeEnvironment.getApplication();
		shadowOf((AccessibilityManager) app.getSystemService(Context.ACCESSIBILITY_SERVICE)).setEnabled(true);
		IntentFilter homeFilter = new IntentFilter(Intent.ACTION_MAIN);
		homeFilter.addCategory(Intent.CATEGORY_HOME);
		homeFilter.addCategory(Intent.CATEGORY_DEFAULT);
		ComponentName home = new ComponentName(app, HomeActivity.class);
		shadowOf(app.getPackageManager()).addActivityIfNotPresent(home);
		shadowOf(app.getPackageManager()).addIntentFilterForActivity(home, homeFilter);
		shadowOf(app.getPackageManager()).addActivityIfNotPresent(new ComponentName(app, SettingsActivity.class));
		applyFacts(app);
		show(HomeActivity.class);
	}

	/** The device's own telephony values, fingerprint hardware, location and recently used apps. */
	private static void applyFacts(Application app) {
		Properties facts = new Properties();
		try (Reader in = new FileReader(new File(deviceDir(), "device.properties"))) {
			facts.load(in);
			ShadowTelephonyManager telephony = shadowOf(app.getSystemService(TelephonyManager.class));
			telephony.setImei(facts.getProperty("imei"));
			telephony.setSimSerialNumber(facts.getProperty("sim.serial"));
			telephony.setNetworkOperatorName(facts.getProperty("operator.name"));
			telephony.setNetworkOperator(facts.getProperty("operator.id"));
			((ShadowFingerprintManager) Shadow.extract(app.getSystemService(FingerprintManager.class)))
					.setIsHardwareDetected(Boolean.parseBoolean(facts.getProperty("fingerprint.hardware")));
			String[] l = facts.getProperty("location").split(",");
			Location location = new Location(LocationManager.GPS_PROVIDER);
			location.setLatitude(Double.parseDouble(l[0].trim()));
			location.setLongitude(Double.parseDouble(l[1].trim()));
			location.setAltitude(Double.parseDouble(l[2].trim()));
			location.setTime(System.currentTimeMillis());
			shadowOf(app.getSystemService(LocationManager.class)).setLastKnownLocation(LocationManager.GPS_PROVIDER, location);
			long now = System.currentTimeMillis();
			for (String line : Files.readAllLines(new File(deviceDir(), "recent-apps.txt").toPath())) {
				String[] fields = line.trim().split("\\s+");
				if (fields.length == 2 && !line.trim().startsWith("#")) {
					long used = now - Long.parseLong(fields[1]) * 1000;
					shadowOf(app.getSystemService(UsageStatsManager.class)).addUsageStats(UsageStatsManager.INTERVAL_BEST,
							ShadowUsageStatsManager.UsageStatsBuilder.newBuilder().setPackageName(fields[0])
									.setFirstTimeStamp(used - 1000).setLastTimeStamp(used).setLastTimeUsed(used).build());
				}
			}
		} catch (IOException e) {
			throw new UncheckedIOException("Can't read the device's files in " + deviceDir(), e);
		}
	}

	@Override
	protected void after() {
		ticking = false;
		try {
			ticker.join();
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		}
		lastUptime = SystemClock.uptimeMillis();
		onMain(() -> {
			while (!stack.isEmpty()) {
				stack.remove(stack.size() - 1).pause().stop().destroy();
			}
		});
	}

	/** Brings a new activity of that class to the front. */
	public static void show(Class<? extends Activity> activity) {
		onMain(() -> {
			if (!stack.isEmpty()) {
				stack.get(stack.size() - 1).pause().stop();
			}
			stack.add(Robolectric.buildActivity(activity).setup());
		});
	}

	/** Ends every activity above the home screen. */
	public static void home() {
		onMain(() -> {
			// Activities above home are destroyed here; on a device, Home only stops them and
			// their task stays in the background.
			while (stack.size() > 1) {
				stack.remove(stack.size() - 1).pause().stop().destroy();
			}
			if (!stack.isEmpty()) {
				cameBack(stack.get(0));
			}
		});
	}

	/** Ends the activity in front and shows the one below it. */
	static void back() {
		onMain(() -> {
			stack.remove(stack.size() - 1).pause().stop().destroy();
			cameBack(stack.get(stack.size() - 1));
		});
	}

	/** Resumes an activity that was behind, and tells it as its window does on a device. */
	private static void cameBack(ActivityController<? extends Activity> controller) {
		controller.restart().resume();
		controller.get().getWindow().getDecorView().sendAccessibilityEvent(AccessibilityEvent.TYPE_WINDOW_STATE_CHANGED);
		controller.get().getWindow().getDecorView().sendAccessibilityEvent(AccessibilityEvent.TYPE_WINDOW_CONTENT_CHANGED);
	}

	/**
	 * What `am start -n`, `am force-stop` and `am kill` do on the device, and what it prints: only
	 * the stand-in's own package runs here.
	 */
	static String am(String[] words) {
		Application app = RuntimeEnvironment.getApplication();
		if (words[1].equals("start")) {
			for (int i = 2; i + 1 < words.length; i++) {
				// Only the -n component is used; other options of am start are ignored, and a
				// start without -n prints nothing.
				if (words[i].equals("-n")) {
					ComponentName activity = ComponentName.unflattenFromString(words[i + 1]);
					try {
						app.getPackageManager().getActivityInfo(activity, 0);
						start(activity.getClassName());
						return "Starting: Intent { cmp=" + activity.flattenToShortString() + " }\n";
					} catch (PackageManager.NameNotFoundException e) {
						return "Error: Activity class {" + activity.flattenToString() + "} does not exist.\n";
					}
				}
			}
		} else if (words.length > 2 && words[words.length - 1].equals(app.getPackageName())) {
			home();
		}
		return "";
	}

	/** Answers the requests that stubs/bin/am, run as a program of its own, leaves in the state folder. */
	private static void answerAm() {
		File[] requests = ShadowStandInUiAutomation.STATE.listFiles((dir, name) -> name.endsWith(".req"));
		for (File request : requests == null ? new File[0] : requests) {
			String name = request.getPath().replaceAll("\\.req$", "");
			try {
				String[] words = Files.readString(request.toPath()).trim().split("\\s+");
				Files.delete(request.toPath());
				Files.writeString(Path.of(name + ".tmp"), am(words));
				Files.move(Path.of(name + ".tmp"), Path.of(name + ".out"));
			} catch (IOException e) {
				android.util.Log.w("StandIn", "Can't answer " + request, e);
			}
		}
	}

	static int depth() {
		return stack.size();
	}

	public static Activity front() {
		return stack.isEmpty() ? null : stack.get(stack.size() - 1).get();
	}

	@SuppressWarnings("unchecked")
	private static void start(String className) {
		try {
			show((Class<? extends Activity>) Class.forName(className));
		} catch (ClassNotFoundException e) {
			android.util.Log.w("StandIn", "No such activity: " + className);
		}
	}

	public static void onMain(Runnable r) {
		synchronized (MAIN) {
			InstrumentationRegistry.getInstrumentation().runOnMainSync(r);
		}
	}
}
