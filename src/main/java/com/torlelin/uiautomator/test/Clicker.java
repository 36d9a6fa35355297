package com.torlelin.uiautomator.test;

import android.os.SystemClock;
import android.view.InputDevice;
import android.view.MotionEvent;

import com.torlelin.uiautomator.test.keyboard.EventInjector;

/**
 * Injects gestures of one or more pointers, keeping each point's pressure and size.
 */
public class Clicker {

	private static final int MOTION_EVENT_INJECTION_DELAY_MILLIS = 5;

	/**
	 * Each array is one pointer's path: the first point goes down, the last goes up. Returns
	 * whether every event was injected.
	 */
	public boolean performMultiPointerGesture(MotionEvent.PointerCoords[]... touches) throws Exception {
		if (touches.length < 1) {
			throw new IllegalArgumentException("Must provide coordinates for at least 1 pointer");
		}
		int maxSteps = 0;
		MotionEvent.PointerProperties[] properties = new MotionEvent.PointerProperties[touches.length];
		MotionEvent.PointerCoords[] current = new MotionEvent.PointerCoords[touches.length];
		for (int x = 0; x < touches.length; x++) {
			if (touches[x].length < 1) {
				throw new IllegalArgumentException("Must provide at least 1 point for pointer " + x);
			}
			maxSteps = Math.max(maxSteps, touches[x].length);
			properties[x] = new MotionEvent.PointerProperties();
			properties[x].id = x;
			properties[x].toolType = MotionEvent.TOOL_TYPE_FINGER;
			current[x] = touches[x][0];
		}

		long downTime = SystemClock.uptimeMillis();
		boolean ret = inject(downTime, MotionEvent.ACTION_DOWN, 1, properties, current);
		for (int x = 1; x < touches.length; x++) {
			ret &= inject(downTime, MotionEvent.ACTION_POINTER_DOWN | (x << MotionEvent.ACTION_POINTER_INDEX_SHIFT),
					x + 1, properties, current);
		}
		for (int i = 1; i < maxSteps - 1; i++) {
			for (int x = 0; x < touches.length; x++) {
				current[x] = touches[x][Math.min(i, touches[x].length - 1)];
			}
			ret &= inject(downTime, MotionEvent.ACTION_MOVE, touches.length, properties, current);
			SystemClock.sleep(MOTION_EVENT_INJECTION_DELAY_MILLIS);
		}
		for (int x = 0; x < touches.length; x++) {
			current[x] = touches[x][touches[x].length - 1];
		}
		for (int x = touches.length - 1; x >= 1; x--) {
			ret &= inject(downTime, MotionEvent.ACTION_POINTER_UP | (x << MotionEvent.ACTION_POINTER_INDEX_SHIFT),
					x + 1, properties, current);
		}
		ret &= inject(downTime, MotionEvent.ACTION_UP, 1, properties, current);
		return ret;
	}

	private boolean inject(long downTime, int action, int pointerCount, MotionEvent.PointerProperties[] properties,
			MotionEvent.PointerCoords[] coords) throws Exception {
		MotionEvent event = MotionEvent.obtain(downTime, SystemClock.uptimeMillis(), action, pointerCount,
				properties, coords, 0, 0, 1, 1, 0, 0, InputDevice.SOURCE_TOUCHSCREEN, 0);
		try {
			return EventInjector.getInstance().injectMotionEvent(event);
		} finally {
			event.recycle();
		}
	}
}
