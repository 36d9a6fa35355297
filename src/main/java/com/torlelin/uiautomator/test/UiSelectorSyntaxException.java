/*
 * Checked exception that carries only a message, with no extra state.
 */
package com.torlelin.uiautomator.test;

public class UiSelectorSyntaxException extends Exception {

	public UiSelectorSyntaxException(String msg) {
		super(msg);
	}
}
