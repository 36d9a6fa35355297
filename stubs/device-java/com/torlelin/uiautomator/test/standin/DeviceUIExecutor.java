// Stand-in for the instrumentation runner of `am instrument`: runs UIExecutor on the stand-in device.
package com.torlelin.uiautomator.test.standin;

import com.torlelin.uiautomator.test.UIExecutor;

import java.util.HashMap;
import java.util.Map;

import org.junit.Rule;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.LooperMode;

/**
 * UIExecutor's own @Before, @Test and @After run unchanged, inside the rule that sets up the
 * device. Each `-e key value` of stubs/instrument arrives as the system property instrument.key.
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@LooperMode(LooperMode.Mode.INSTRUMENTATION_TEST)
public class DeviceUIExecutor extends UIExecutor {
	@Rule
	public StandInDevice device = new StandInDevice(instrumentArguments());

	private static Map<String, String> instrumentArguments() {
		Map<String, String> args = new HashMap<>();
		// Here the -e pairs come from instrument.* system properties; on a device, am instrument
		// passes them in a Bundle.
		for (String name : System.getProperties().stringPropertyNames()) {
			if (name.startsWith("instrument.")) {
				args.put(name.substring("instrument.".length()), System.getProperty(name));
			}
		}
		return args;
	}
}
