package com.torlelin.uiautomator.test;

import com.torlelin.uiautomator.test.standin.StandInDevice;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.stream.Stream;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** J20: a battery dump that the parser rejects stops the monitor, and the reason is told. */
public class BatteryRejectedTest extends StandInTest {

	public BatteryRejectedTest() throws Exception {
		Path device = Files.createTempDirectory("device");
		try (Stream<Path> files = Files.walk(StandInDevice.deviceDir().toPath())) {
			for (Path f : (Iterable<Path>) files::iterator) {
				Path to = device.resolve(StandInDevice.deviceDir().toPath().relativize(f).toString());
				if (Files.isDirectory(f)) {
					Files.createDirectories(to);
				} else {
					Files.copy(f, to);
				}
			}
		}
		// The history alone: no "Estimated power use" section.
		Files.copy(device.resolve("dumpsys/batterystats-history.txt"), device.resolve("dumpsys/batterystats-1.txt"),
				java.nio.file.StandardCopyOption.REPLACE_EXISTING);
		System.setProperty("standin.device", device.toString());
	}

	@Test
	public void rejectedDumpTellsWhyMonitoringStopped() throws Exception {
		CommandExecutor.Result start = exec("startBatteryMonitor", "uiautomator_checkout");
		assertTrue(start.exception);
		assertEquals("Exception, can not start monitor Stoped battery monitoring due to an assertion failure",
				exec("isBatteryMonitored").message);
		assertFalse(exec("isBatteryMonitored").exception);
	}
}
