package com.torlelin.uiautomator.test;

import android.support.test.uiautomator.UiObject;
import android.support.test.uiautomator.UiSelector;

/**
 * Plain holder pairing a selector with its object. Both fields start null.
 */
public class UiSearchResult {

	public UiSelector selector;
	public UiObject object;

}
