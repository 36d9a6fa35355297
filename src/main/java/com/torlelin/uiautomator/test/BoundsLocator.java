package com.torlelin.uiautomator.test;

import android.graphics.Rect;

/**
 * Writes bounds as the dumps show them: "[left,top][right,bottom]".
 */
public class BoundsLocator {

	public static String getBoundsLocatorInDump(Rect bounds) {
		return "[" + bounds.left + "," + bounds.top + "][" + bounds.right + "," + bounds.bottom + "]";
	}
}
