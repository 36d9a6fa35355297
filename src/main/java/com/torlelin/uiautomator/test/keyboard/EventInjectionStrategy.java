/*
 * Package-private contract for injecting key and motion events, each returning a boolean result.
 */
package com.torlelin.uiautomator.test.keyboard;

import android.view.KeyEvent;
import android.view.MotionEvent;

interface EventInjectionStrategy {

	boolean injectKeyEvent(KeyEvent event) throws Exception;

	boolean injectMotionEvent(MotionEvent event) throws Exception;

}
