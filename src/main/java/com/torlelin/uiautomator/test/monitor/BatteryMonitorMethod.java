/*
 * Lists the ways battery monitoring can be done, each with a flag telling whether it uses
 * UiAutomator and a lowercase name that toString returns.
 */
package com.torlelin.uiautomator.test.monitor;

import com.torlelin.uiautomator.test.utils.UiaLogger;

import java.util.Locale;

@StaUiAutomatorCommonIdentical
public enum BatteryMonitorMethod {
    STA_CHECKIN(false, "sta_checkin"),
    STA_CHECKOUT(false, "sta_checkout"),
    UIAUTOMATOR_CHECKIN(true, "uiautomator_checkin"),
    UIAUTOMATOR_CHECKOUT(true, "uiautomator_checkout");

    private final boolean mUseUiAutomator;
    private final String mName;

    BatteryMonitorMethod(boolean useUiAutomator, String name) {
        mUseUiAutomator = useUiAutomator;
        mName = name;
    }

    @Override
    public String toString() {
        return mName;
    }

    public boolean useUiAutomator() {
        return mUseUiAutomator;
    }

    public static BatteryMonitorMethod resolveByName(String name) {
        BatteryMonitorMethod method;
        try {
            // Matching ignores case because the name is upper-cased with the ROOT locale first,
            // e.g. "uiautomator_checkout" gives UIAUTOMATOR_CHECKOUT; an unknown name is logged
            // and yields null, and a null name throws NullPointerException.
            method = BatteryMonitorMethod.valueOf(name.toUpperCase(Locale.ROOT));
        } catch (IllegalArgumentException e) {
            UiaLogger.e("There is no entry in enum " + BatteryMonitorMethod.class.getSimpleName() + " by name " + name.toUpperCase(Locale.ROOT));
            method = null;
        }

        return method;
    }
}
