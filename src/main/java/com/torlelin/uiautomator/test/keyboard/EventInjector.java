/*
 * Injects text, key and motion events through the UiAutomation object held by UiAutomationWrapper.
 * injectText turns a string into key events with the virtual keyboard map, skips shift events, and
 * sends the rest through injectKeyEvent, which rebuilds each event with fresh timestamps before
 * injecting it. injectMotionEvent passes events through unchanged. Instances come from a lazily
 * created static singleton.
 */
package com.torlelin.uiautomator.test.keyboard;

import android.os.Build;
import android.os.SystemClock;
import android.util.Log;
import android.view.KeyCharacterMap;
import android.view.KeyEvent;
import android.view.MotionEvent;

import com.torlelin.uiautomator.test.UiAutomationWrapper;

public class EventInjector {

	private final static String TAG = EventInjector.class.getSimpleName();
	private static EventInjector injector = null;

	public static EventInjector getInstance() {
		if (injector == null) {
			InputManagerEventInjectionStrategy strat = new InputManagerEventInjectionStrategy();
			strat.initialize();
			injector = new EventInjector();
		}
		return injector;
	}

	public boolean injectText(final String text) {
		// Starts true and is ANDed with each injection's result, so one failed event makes the
		// call return false while the remaining events are still sent.
		boolean result = true;
		try {
			final char[] chars = text.toCharArray();
			KeyCharacterMap k = KeyCharacterMap.load(KeyCharacterMap.VIRTUAL_KEYBOARD);
			// getEvents returns null when the characters can't be typed with this map; the loop
			// then throws NullPointerException, which the general catch turns into false.
			KeyEvent[] events = k.getEvents(chars);
			for (KeyEvent e : events) {
				// Ignore all SHIFT_KEY related events. All the required shift
				// key modifiers are already being handled via keyEvents meta state.
				if (e.getKeyCode() == KeyEvent.KEYCODE_SHIFT_LEFT
						|| e.getKeyCode() == KeyEvent.KEYCODE_SHIFT_RIGHT) {
					Log.v("Auto",
							"ignore shift key modifier " + e.getKeyCode()
									+ " with metaState " + e.getMetaState());
				} else {
					result &= injectKeyEvent(e);
				}
			}
		} catch (IllegalStateException ise) {
			// The exception is rethrown only when UiAutomationWrapper reports a lost connection;
			// any other IllegalStateException just makes the result false.
			Log.e("Auto", "Unexpected failure in injectText", ise);
			// Has 'UiAutomation not connected' occurred ?
			if (UiAutomationWrapper.isUiAutomationDisconnectDetected(ise)) {
				// Propagate exception
				throw ise;
			}
			result = false;
		} catch (final Exception e) {
			Log.w("Auto", "Failed to send string", e);
			result = false;
		}
		return result;
	}

	public boolean injectKeyEvent(final KeyEvent event) throws Exception {
		final long downTime = event.getDownTime();
		final long eventTime = event.getEventTime();
		final int action = event.getAction();
		final int code = event.getKeyCode();
		final int repeatCount = event.getRepeatCount();
		final int metaState = event.getMetaState();
		final int device = event.getDeviceId();
		final int scanCode = event.getScanCode();
		final int flags = event.getFlags();
		// Down and event time both become the current uptime; every other field is copied, and
		// FLAG_FROM_SYSTEM is OR-ed into the flags.
		final long newTime = SystemClock.uptimeMillis();
		final int source = event.getSource();
		final KeyEvent newEvent = new KeyEvent(newTime, newTime, action, code,
				repeatCount, metaState, device, scanCode, flags
						| KeyEvent.FLAG_FROM_SYSTEM, source);

		Log.v("Auto",
				String.format(
						"%s:Injecting event for character (%c) with key code (%s) metaState: (%s)",
						TAG, newEvent.getUnicodeChar(), newEvent.getKeyCode(),
						newEvent.getMetaState()));

		// The true argument makes injectInputEvent wait until the event is processed before
		// returning.
		return UiAutomationWrapper.getUiAutomation().injectInputEvent(newEvent,
				true);
	}

	public boolean injectMotionEvent(final MotionEvent event) throws Exception {
		return UiAutomationWrapper.getUiAutomation().injectInputEvent(event,
				true);
	}

	public static KeyCharacterMap getKeyCharacterMap() {
		KeyCharacterMap k;
		// Devices before Honeycomb get the built-in keyboard map and later ones the virtual map.
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
			k = KeyCharacterMap.load(KeyCharacterMap.BUILT_IN_KEYBOARD);
		} else {
			k = KeyCharacterMap.load(KeyCharacterMap.VIRTUAL_KEYBOARD);
		}
		return k;
	}
}
