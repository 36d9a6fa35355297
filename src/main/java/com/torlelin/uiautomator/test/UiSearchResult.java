/*
 * Mutable holder pairing a UiSelector with a UiObject in public fields.
 */
package com.torlelin.uiautomator.test;

import androidx.test.uiautomator.UiObject;
import androidx.test.uiautomator.UiSelector;

public class UiSearchResult {

	public UiSelector selector;
	public UiObject object;

}
