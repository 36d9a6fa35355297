package com.torlelin.uiautomator.test.utils.assertor;

import com.torlelin.uiautomator.test.utils.UiaLogger;

/**
 * Throws an AssertorException whose message joins the details, as UiaLogger.join does.
 */
public class AssertorDefaultImplementation implements IAssertor {

	@Override
	public void doAssert(boolean condition, Object... details) throws AssertorException {
		if (!condition) {
			StringBuilder sb = new StringBuilder("Assertion failed");
			UiaLogger.join(sb, details, ": ", " ");
			throw new AssertorException(sb.toString());
		}
	}
}
