/*
 * Adapts the shared shell executor to the battery interface: the method that takes a device
 * ignores it and runs the commands through the instance returned by getInstance().
 */
package com.torlelin.uiautomator.test.monitor;

import com.torlelin.uiautomator.test.ShellExecutor;
import com.torlelin.uiautomator.test.recycle.RecycledStringLinkedList;

import java.io.IOException;

@StaUiAutomatorCommonDifferent
public class ShellExecutorBattery extends ShellExecutor implements IShellExecutorBattery {

    @Override
    public RecycledStringLinkedList executeAdbCommandInDefaultLocation(Object iDevice, String... commands) throws IOException {
        return getInstance().executeAdbCommandInDefaultLocation(commands);
    }
}
