package com.torlelin.uiautomator.test;

/**
 * Tells framework classes from an application's own.
 */
public class AndroidClassUtils {

	public static boolean isKnownClass(Class<?> c) {
		return c != null && c.getName().startsWith("android.");
	}
}
