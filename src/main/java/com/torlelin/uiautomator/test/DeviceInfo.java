/*
 * Looks up a named telephony property, one of "simNumber", "operatorName", "operatorID" or "imei",
 * through the instrumentation context's TelephonyManager, and logs each value it reads. Unknown
 * names, a missing TelephonyManager and null results all raise an Exception carrying a message.
 */
package com.torlelin.uiautomator.test;

import android.content.Context;
import android.os.Build;
import androidx.test.InstrumentationRegistry;
import android.telephony.TelephonyManager;
import android.util.Log;

public class DeviceInfo {

    private static String getSimSerial(TelephonyManager tm) {
        String simNum = tm.getSimSerialNumber();
        Log.i("Auto", "Sim number is " + simNum);
        return simNum;
    }

    private static String getNetworkOperatorName(TelephonyManager tm) {
        String networkOperator = tm.getNetworkOperatorName();
        Log.i("Auto", "Network operator is " + networkOperator);
        return networkOperator;
    }

    private static String getNetworkOperatorID(TelephonyManager tm) {
        String networkID = tm.getNetworkOperator();
        Log.i("Auto", "Network ID is " + networkID);
        return networkID;
    }

    /**
     * API 26 and later use getImei. Older releases fall back to getDeviceId.
     */
    private static String getImei(TelephonyManager tm) {
        String imeiNum;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            imeiNum = tm.getImei();
        } else {
            imeiNum = tm.getDeviceId();
        }
        Log.i("Auto", "imei number is " + imeiNum);
        return imeiNum;
    }

    public static String getUiAutomatorProp(String property) throws Exception{
        TelephonyManager tm = (TelephonyManager) InstrumentationRegistry.getContext().getSystemService(Context.TELEPHONY_SERVICE);
        String res;
        if (tm == null)
            throw new Exception("Unable to init TelephonyManager");
        switch (property) {
            case "simNumber":
                res = getSimSerial(tm);
                break;
            case "operatorName":
                res = getNetworkOperatorName(tm);
                break;
            case "operatorID":
                res = getNetworkOperatorID(tm);
                break;
            case "imei":
                res = getImei(tm);
                break;

            default:
                throw new Exception(property + " is not supported yet");
        }
        // Only null is rejected, so an empty string from the telephony service is returned as is.
        if (res == null){
            throw new Exception("Can't fetch property: " + property);
        }
        return res;
    }
}
