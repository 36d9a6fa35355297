/*
 * Marker annotation with no members, placed on the recycling types; with default class retention
 * it is invisible to run-time reflection.
 */
package com.torlelin.uiautomator.test.monitor;

public @interface StaUiAutomatorCommonIdentical {

}
