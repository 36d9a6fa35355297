package com.torlelin.uiautomator.test.keyboard;

import android.hardware.input.InputManager;
import android.util.Log;
import android.view.InputEvent;
import android.view.KeyEvent;
import android.view.MotionEvent;

import java.lang.reflect.Method;

/**
 * Injects events through the hidden InputManager.injectInputEvent, found by reflection.
 */
class InputManagerEventInjectionStrategy implements EventInjectionStrategy {

	/** InputManager.INJECT_INPUT_EVENT_MODE_WAIT_FOR_FINISH: returns once the event is handled. */
	private static final int SYNC_EVENT_MODE = 2;

	private Object inputManager;
	private Method injectInputEventMethod;

	/**
	 * A failure is logged and leaves the strategy unable to inject.
	 */
	void initialize() {
		try {
			Method getInstance = InputManager.class.getDeclaredMethod("getInstance");
			getInstance.setAccessible(true);
			inputManager = getInstance.invoke(null);
			injectInputEventMethod = InputManager.class.getMethod("injectInputEvent", InputEvent.class, int.class);
			injectInputEventMethod.setAccessible(true);
		} catch (Exception e) {
			Log.w("Auto", "InputManager injection is not available: " + e);
		}
	}

	@Override
	public boolean injectKeyEvent(KeyEvent event) throws Exception {
		return inject(event);
	}

	@Override
	public boolean injectMotionEvent(MotionEvent event) throws Exception {
		return inject(event);
	}

	private boolean inject(InputEvent event) throws Exception {
		if (injectInputEventMethod == null) {
			throw new IllegalStateException("InputManager injection was not initialized");
		}
		return (Boolean) injectInputEventMethod.invoke(inputManager, event, SYNC_EVENT_MODE);
	}
}
