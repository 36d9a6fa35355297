/*
 * Contract for running a command, given as separate words, on a device object; results come back
 * as a recycled string list.
 */
package com.torlelin.uiautomator.test.monitor;

import com.torlelin.uiautomator.test.recycle.RecycledStringLinkedList;

import java.io.IOException;

@StaUiAutomatorCommonIdentical
public interface IShellExecutorBattery {

    RecycledStringLinkedList executeAdbCommandInDefaultLocation(Object iDevice, String... commands) throws IOException;

}
