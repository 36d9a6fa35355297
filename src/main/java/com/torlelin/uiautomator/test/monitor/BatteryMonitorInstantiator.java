/*
 * Creates the shared IBatteryMonitor on first request, picking its class from the configured
 * BatteryMonitorMethod, and lets callers choose that method by name. Before creating it,
 * getInstance registers the Android BuildQuery and ShellExecutorBattery classes with ImplReg,
 * which keeps only the first class given for each slot. The method can be changed at any time but
 * only takes effect until the first getInstance call creates the instance.
 */
package com.torlelin.uiautomator.test.monitor;

import com.torlelin.uiautomator.test.utils.UiaLogger;

@StaUiAutomatorCommonDifferent
public abstract class BatteryMonitorInstantiator {

    private static BatteryMonitorMethod msMethod = BatteryMonitorMethod.UIAUTOMATOR_CHECKOUT;

    private static IBatteryMonitor instance;

    public static synchronized IBatteryMonitor getInstance() {
        if (instance == null) {

            // Must configure the implementation class BEFORE attempting to create the instance
            ImplReg.setBuildQuery(BuildQuery.class);
            ImplReg.setShellExecutorBattery(ShellExecutorBattery.class);

            switch (msMethod) {
                case UIAUTOMATOR_CHECKIN:
                    instance = new BatteryMonitor(null);
                break;

                case UIAUTOMATOR_CHECKOUT:
                    instance = new BatteryMonitorCheckOut(null);
                break;

                default:
                    UiaLogger.e("Unsupported BatteryMonitorMethod " + msMethod);
            }

        }

        return instance;
    }

    public static void setBatteryMonitorMethod(String methodName){
        BatteryMonitorMethod m = BatteryMonitorMethod.resolveByName(methodName);
        // An unknown name resolves to null, which differs from msMethod and fails the check below,
        // so it is logged and ignored.
        if (m != msMethod) {
            // Only uiautomator methods are in a valid state
            if (m != BatteryMonitorMethod.UIAUTOMATOR_CHECKIN && m != BatteryMonitorMethod.UIAUTOMATOR_CHECKOUT) {
                UiaLogger.w("Ignored unsupported BatteryMonitorMethod " + m);
                return;
            }

            synchronized (BatteryMonitorInstantiator.class) {
                msMethod = m;
            }
        }
    }
}
