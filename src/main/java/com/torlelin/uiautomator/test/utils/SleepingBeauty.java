/*
 * Sleeps for the given milliseconds; on interrupt, restores the interrupt flag and throws
 * RuntimeException.
 */
package com.torlelin.uiautomator.test.utils;

public class SleepingBeauty {

	public static void sleep(long millis) {
		try {
			Thread.sleep(millis);
		} catch (InterruptedException ex) {
			Thread.currentThread().interrupt();
			throw new RuntimeException(ex);
		}
	}
	
}
