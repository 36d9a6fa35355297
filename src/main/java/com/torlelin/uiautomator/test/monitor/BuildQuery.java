/*
 * Android implementation of IBuildQuery that answers from the running device's Build constants and
 * ignores the device argument of getSdkVersion.
 */
package com.torlelin.uiautomator.test.monitor;

import android.os.Build;

@StaUiAutomatorCommonDifferent
public class BuildQuery implements IBuildQuery {

    @Override
    public final int getVersionCodeOfKitkat() {
        return Build.VERSION_CODES.KITKAT;
    }

    @Override
    public final int getVersionCodeOfO() {
        return Build.VERSION_CODES.O;
    }

    @Override
    public final int getSdkVersion(Object iDevice) {
        return Build.VERSION.SDK_INT;
    }
}
