/*
 * Parses a string as a double, falling back to Integer.parseInt. If that also fails, it logs the
 * error and rethrows the integer exception.
 */
package com.torlelin.uiautomator.test.utils;

public abstract class Funcs {
	
	public static double parseIntAsDouble(String aNumber) throws NumberFormatException {		
		try {
			return Double.parseDouble(aNumber);
		}
		catch (NumberFormatException nfe) {
			try {
				return Integer.parseInt(aNumber);
			}
			catch (NumberFormatException e) {
				Logger.e(e, "Cannot parse as a double value: '", aNumber, "'");
				throw e;
			}
		}
	}

}
