package com.torlelin.uiautomator.test.utils.assertor;

/**
 * Checks a condition and, when it does not hold, fails with the given details.
 */
public interface IAssertor {

	/**
	 * @param condition the condition that must hold
	 * @param details objects joined into the failure message
	 * @throws AssertorException when the condition is false
	 */
	void doAssert(boolean condition, Object... details) throws AssertorException;

	/**
	 * Thrown when an asserted condition does not hold. Unchecked, since the drain parsers assert
	 * deep inside methods that declare nothing; the monitors catch it by name.
	 */
	public static class AssertorException extends RuntimeException {
		private static final long serialVersionUID = 1L;

		public AssertorException(String message) {
			super(message);
		}
	}
}
