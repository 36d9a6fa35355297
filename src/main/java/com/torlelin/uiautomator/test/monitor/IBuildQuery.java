/*
 * Supplies a device's SDK level and the Kitkat and O version codes.
 */
package com.torlelin.uiautomator.test.monitor;

public interface IBuildQuery {

    int getSdkVersion(Object iDevice);

    int getVersionCodeOfKitkat();

    int getVersionCodeOfO();

}
