// Stand-in device: hands the events that views send to the UiAutomation, as the device's accessibility service does.
package com.torlelin.uiautomator.test.standin;

import android.view.accessibility.AccessibilityEvent;
import android.view.accessibility.AccessibilityManager;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAccessibilityManager;

@Implements(AccessibilityManager.class)
public class ShadowStandInAccessibilityManager extends ShadowAccessibilityManager {

	@Implementation
	@Override
	protected void sendAccessibilityEvent(AccessibilityEvent event) {
		ShadowStandInUiAutomation.send(new AccessibilityEvent(event));
	}
}
