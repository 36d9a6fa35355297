/*
 * Callback contract for receiving each built screen draw and asking whether to force a full reset
 * frame.
 */
package com.torlelin.uiautomator.test.screen;

import com.torlelin.uiautomator.test.scr.ScreenDraw;

public interface ScreenDrawListener {
	public void onScreenDraw(ScreenDraw sd);
	public boolean forceReset();
}
