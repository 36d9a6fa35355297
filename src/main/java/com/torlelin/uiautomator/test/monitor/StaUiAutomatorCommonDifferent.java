/*
 * Marker annotation with no members; with no retention policy it defaults to class retention, so
 * reflection cannot read it at run time.
 */
package com.torlelin.uiautomator.test.monitor;

public @interface StaUiAutomatorCommonDifferent {

}
