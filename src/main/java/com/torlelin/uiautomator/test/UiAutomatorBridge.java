package com.torlelin.uiautomator.test;

import androidx.test.uiautomator.UiDevice;
import android.util.Log;

/**
 * Holds the UiDevice's automation bridge, obtained via reflection.
 */
public class UiAutomatorBridge {

	private static String UI_AUOTOMATOR_BRIDGE_FIELD = "mUiAutomationBridge";
	/**
	 * Created when the class initializes, so the reflective lookup runs once. If it fails, the
	 * UiAutomation stands in for the bridge.
	 */
	private static UiAutomatorBridge INSTANCE = new UiAutomatorBridge();
	
	private Object uiAutomatorBridge = null;
	
	
	public UiAutomatorBridge() {

		try {
			// The bridge is not accessible directly from the public API
			uiAutomatorBridge = ReflectionUtils.getField(UiDevice.class, UI_AUOTOMATOR_BRIDGE_FIELD, UIExecutor.getUiDevice());
		} catch (Exception error) {
			Log.e("Auto", "ERROR", error);
			// The served uiautomator has no bridge field; its UiAutomation answers the same calls.
			uiAutomatorBridge = UiAutomationWrapper.getUiAutomation();
		}
	}

	public static UiAutomatorBridge getInstance() {
		return INSTANCE;
	}
	
	public Object getBridgeObject() {
		return uiAutomatorBridge;
	}
}
