/*
 * Single-method contract for objects that release themselves through purge, used when emptying
 * maps.
 */
package com.torlelin.uiautomator.test.recycle;

import com.torlelin.uiautomator.test.monitor.StaUiAutomatorCommonIdentical;

@StaUiAutomatorCommonIdentical
public interface IPurgeableType {
    void purge();
}
