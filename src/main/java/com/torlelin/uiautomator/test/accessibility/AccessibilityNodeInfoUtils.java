/*
 * Reaches hidden accessibility methods by reflection, so a node can be reduced to a window id and
 * a source node id and later looked up again through the interaction client using the UiAutomation
 * connection id. The static initializer resolves each Method and the client instance once. If any
 * lookup throws, isSuccessfullyLoaded reports false and the fields not yet assigned stay null, so
 * callers should check it before using the other methods. Each wrapper unwraps
 * InvocationTargetException and rethrows the error raised by the invoked method itself.
 */
package com.torlelin.uiautomator.test.accessibility;

import android.app.UiAutomation;
import android.support.annotation.RequiresApi;
import android.util.Log;
import android.view.accessibility.AccessibilityNodeInfo;

import com.torlelin.uiautomator.test.UiAutomationWrapper;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public class AccessibilityNodeInfoUtils {

	/**
	 * Set true only after every lookup in the static block has succeeded.
	 */
	private static boolean successfullyLoaded;
	
	private static Method mGetSourceNodeId;
	private static Method mGetWindowId;
	private static Method mGetConnectionId;
	private static Method mFindAccessibilityNodeInfoByAccessibilityId;
	
	private static Object accessibilityInteractionClient;
	
	static {
		try {
			mGetSourceNodeId = AccessibilityNodeInfo.class.getMethod("getSourceNodeId");
			mGetWindowId = AccessibilityNodeInfo.class.getMethod("getWindowId");
			
			Class cAccessibilityInteractionClient = Class.forName("android.view.accessibility.AccessibilityInteractionClient");
			Method mGetAccessibilityInteractionClientInstance = cAccessibilityInteractionClient.getMethod("getInstance");
			// getInstance is static, so the Class object passed as the receiver is ignored by
			// invoke.
			accessibilityInteractionClient = mGetAccessibilityInteractionClientInstance.invoke(cAccessibilityInteractionClient);			
			// The five parameter types must match the hidden signature exactly, or getMethod
			// throws and loading fails.
			mFindAccessibilityNodeInfoByAccessibilityId = cAccessibilityInteractionClient.getMethod("findAccessibilityNodeInfoByAccessibilityId", int.class, int.class, long.class,
					boolean.class, int.class);
			
			mGetConnectionId = UiAutomation.class.getMethod("getConnectionId");
			successfullyLoaded = true;
		}
		catch (Exception e) {
			Log.e("ExperiAccessibility", "Can't load symbols for accessibility identification: " + e.getMessage());
			successfullyLoaded = false;
		}
	}
	
	public static boolean isSuccessfullyLoaded() {
		return successfullyLoaded;
	}

	public static long getSourceNodeId(AccessibilityNodeInfo nodeInfo) throws Throwable {
		try {
			return (Long) mGetSourceNodeId.invoke(nodeInfo);					
		}
		catch (IllegalAccessException e) {
			throw e;
		} catch (InvocationTargetException e) {
			// Rethrows the exception the reflected method raised, not the reflection wrapper
			// around it.
			throw e.getTargetException();
		}
	}
	
	public static int getWindowId(AccessibilityNodeInfo nodeInfo) throws Throwable {
		try {
			return (Integer) mGetWindowId.invoke(nodeInfo);					
		}
		catch (IllegalAccessException e) {
			throw e;
		} catch (InvocationTargetException e) {
			throw e.getTargetException();
		}
	}
	
	public static int getConnectionId() throws Throwable {
		try {
			// The connection id is read from the UiAutomation instance the wrapper hands out.
			return (Integer) mGetConnectionId.invoke(UiAutomationWrapper.getUiAutomation());
		}
		catch (IllegalAccessException e) {
			throw e;
		}
		catch (InvocationTargetException e) {
			throw e.getTargetException();
		}
	}
	
	public static AccessibilityNodeInfo findAccessibilityNodeInfoByAccessibilityId(int windowId, long sourceNodeId) throws Throwable {
		try {
			// A fresh connection id is fetched on every call, and the trailing false and 0 are
			// passed as fixed arguments.
			return (AccessibilityNodeInfo) mFindAccessibilityNodeInfoByAccessibilityId.invoke(accessibilityInteractionClient, 
				getConnectionId(), windowId, sourceNodeId, false, 0);
		}
		catch (IllegalAccessException e) {
			throw e;
		}
		catch (InvocationTargetException e) {
			throw e.getTargetException();
		}		
	}
	
	/**
	 * UiAutomation.findFocus needs API 21, and focus takes AccessibilityNodeInfo.FOCUS_INPUT or
	 * FOCUS_ACCESSIBILITY.
	 */
	@RequiresApi(21)
	public static AccessibilityNodeInfo findFocus(int focus) {
		return UiAutomationWrapper.getUiAutomation().findFocus(focus);
	}
}
