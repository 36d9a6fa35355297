/*
 * Tracks screen orientation for a UiDevice and sets it. init must run first, because the
 * orientation methods use the stored device. A device counts as unconventional when its display
 * shape and the parity of its rotation disagree, meaning its natural orientation is landscape. The
 * orientation setters choose between UiDevice's natural and left rotations according to that flag.
 * Rotation comes from the display obtained by reflection, or from the display's width and height
 * when that display is unavailable.
 */
package com.torlelin.uiautomator.test;

import android.os.Build;
import android.os.RemoteException;
import androidx.test.uiautomator.UiDevice;
import android.util.Log;
import android.view.Display;

import java.lang.reflect.Method;

public class OrientationManager {
	private UiDevice device;
	private static OrientationManager orientationManager = new OrientationManager();
	private boolean unconventionalOrientation = false;
	/**
	 * Obtained by reflection when the singleton is built. It is null when that lookup fails.
	 */
	private Display display = getDefaultDisplay();
	/**
	 * Last known rotation, refreshed by getRotation and overwritten with 0 or 1 by setPortrait and
	 * setLandScape.
	 */
	private int rotation = -1;

	public static OrientationManager getInstance() {
		return orientationManager;
	}

	public void init(UiDevice device) {
		this.device = device;
		setOrientationStatus(device);
	}

	public boolean isUnconventionalOrientation() {
		return unconventionalOrientation;
	}

	private void setOrientationStatus(UiDevice device) {
		// Example: a tablet at rotation 0 with a wide display gives true ^ false = true, so it is
		// unconventional. A phone at rotation 1 with a wide display gives true ^ true = false, so
		// it is not.
		unconventionalOrientation = (device.getDisplayHeight() < device.getDisplayWidth())
				^ rotationMatchesToLandscape();
		Log.i("Auto", "unconventionalOrientation = " + unconventionalOrientation);
	}

	public int getDeviceDefaultOrientation() {
		int orientation = getRotation();
		if (unconventionalOrientation) {
			// Maps rotation parity for landscape-natural devices: 0 or 2 become 1, and 1 or 3
			// become 0. The failure value -1 has parity 1, so it becomes 0.
			orientation = 1 - (orientation & 1);
		}
		return orientation;
	}

	private int getRotation() {
		try {
			if (display == null) {
				// Without a display, the shape stands in for rotation: 0 when portrait-shaped or
				// square, otherwise 1.
				rotation = device.getDisplayHeight() >= device.getDisplayWidth() ? 0 : 1;
			} else {
				rotation = display.getRotation();
			}
		} catch (Exception e) {
			Log.w("Auto", e.getMessage());
			return -1;
		}
		return rotation;
	}

	private Display getDefaultDisplay() {
		Display display = null;

		try {
			// DisplayManagerGlobal is a hidden platform class reached by reflection. Display id 0
			// is the default display, and any failure leaves the result null.
			Class<?> displayManagerGlobalClass = Class.forName("android.hardware.display.DisplayManagerGlobal");
			Method method = displayManagerGlobalClass.getMethod("getInstance");
			Object displayManagerGlobal = method.invoke(null);

			Method getRealMethod = displayManagerGlobal.getClass().getMethod("getRealDisplay", int.class);

			display = (Display) getRealMethod.invoke(displayManagerGlobal, 0);
		} catch (Exception e) {
		}

		return display;
	}

	/**
	 * An unconventional device not in landscape rotates left, and a conventional device returns to
	 * natural. An unconventional device already in landscape is left alone. Either way rotation is
	 * recorded as 0.
	 */
	public void setPortrait() throws RemoteException {
		if (isUnconventionalOrientation() && !isLandscape()) {
			setOrientationLeft();
		} else if (!isUnconventionalOrientation() || !isLandscape()) {
			if (!isUnconventionalOrientation()) {
				setOrientationNatural();
			}
		}
		rotation = 0;
	}

	/**
	 * A conventional device rotates left, and an unconventional device in landscape returns to
	 * natural. An unconventional device not in landscape is left alone. Either way rotation is
	 * recorded as 1.
	 */
	public void setLandScape() throws RemoteException {
		if (!isUnconventionalOrientation() || isLandscape()) {
			if (isUnconventionalOrientation() && isLandscape()) {
				setOrientationNatural();
			} else if (!isUnconventionalOrientation()) {
				setOrientationLeft();
			}
		}

		rotation = 1;
	}

	/**
	 * Rotates without checking the current state, unlike setPortrait.
	 */
	public void forcePortrait() throws RemoteException {
		if (isUnconventionalOrientation()) {
			setOrientationLeft();
		} else {
			setOrientationNatural();
		}
	}

	public void forceLandScape() throws RemoteException {
		if (isUnconventionalOrientation()) {
			setOrientationNatural();
		} else {
			setOrientationLeft();
		}
	}

	/**
	 * Above API 17, this reads rotation from UiDevice, and otherwise it falls back to its own
	 * rotation query.
	 */
	private boolean isLandscape() {
		if (Build.VERSION.SDK_INT > Build.VERSION_CODES.JELLY_BEAN) {
			return givenRotationMatchesToLandscape(this.device.getDisplayRotation());
		} else {
			return rotationMatchesToLandscape();
		}
	}

	private boolean rotationMatchesToLandscape() {
		int deviceRotation = getRotation();
		return givenRotationMatchesToLandscape(deviceRotation);
	}

	private boolean givenRotationMatchesToLandscape(int deviceRotation) {
		return (deviceRotation & 1) == 1;
	}

	/**
	 * Looked up by reflection so that UiDevice builds without this method only log a warning.
	 * Failures while invoking it are also logged and ignored.
	 */
	private void setOrientationNatural() {
		Method setOrientationNatural = null;
		try {
			setOrientationNatural = UiDevice.class.getMethod("setOrientationNatural");
		} catch (Exception e) {
			Log.w("Auto", "setOrientationNatural method is undefined in this device:" + e.getMessage());
		}

		if (setOrientationNatural != null) {
			try {
				setOrientationNatural.invoke(device);
			} catch (Exception e) {
				Log.w("Auto", "setOrientationNatural method is failed:" + e.getMessage());
			}
		}
	}

	private void setOrientationLeft() {
		Method setOrientationLeft = null;
		try {
			setOrientationLeft = UiDevice.class.getMethod("setOrientationLeft");
		} catch (Exception e) {
			Log.w("Auto", "setOrientationLeft method is undefined in this device:" + e.getMessage());
		}

		if (setOrientationLeft != null) {
			try {
				setOrientationLeft.invoke(device);
			} catch (Exception e) {
				Log.w("Auto", "setOrientationLeft method is failed:" + e.getMessage());
			}
		}
	}

	/**
	 * Follows the same reflective pattern as the orientation setters: a missing or failing method
	 * is logged and ignored.
	 */
	public void unfreezeRotation() {
		Method unfreezeRotation = null;
		try {
			unfreezeRotation = UiDevice.class.getMethod("unfreezeRotation");
		} catch (Exception e) {
			Log.w("Auto", "unfreezeRotation method is undefined in this device:" + e.getMessage());
		}

		if (unfreezeRotation != null) {
			try {
				unfreezeRotation.invoke(device);
			} catch (Exception e) {
				Log.w("Auto", "unfreezeRotation method has failed:" + e.getMessage());
			}
		}
	}

}
