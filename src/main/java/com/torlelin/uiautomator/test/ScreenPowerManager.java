/*
 * Holds one process-wide wake lock that turns the screen on when acquired and keeps it on briefly
 * after release; getInstance builds it lazily with double-checked locking on a volatile field.
 */
package com.torlelin.uiautomator.test;

import android.content.Context;
import android.os.PowerManager;
import androidx.test.InstrumentationRegistry;

import com.torlelin.uiautomator.test.utils.UiaLogger;

public class ScreenPowerManager {

    private final PowerManager.WakeLock wakeLock;
    private static volatile ScreenPowerManager instance;
    private static Object lock = new Object();
    private static PowerManager pm;

    private ScreenPowerManager() {
        pm = (PowerManager) InstrumentationRegistry.getContext().getSystemService(Context.POWER_SERVICE);
        // FULL_WAKE_LOCK keeps screen and keyboard bright, ACQUIRE_CAUSES_WAKEUP turns the screen
        // on at acquire, ON_AFTER_RELEASE delays screen-off after release.
        wakeLock  = pm.newWakeLock(PowerManager.FULL_WAKE_LOCK | PowerManager.ACQUIRE_CAUSES_WAKEUP | PowerManager.ON_AFTER_RELEASE, "MyWakeLock");
    }

    public static ScreenPowerManager getInstance(){
        if(instance == null){
            synchronized (lock){
                if(instance == null){
                    instance = new ScreenPowerManager();
                }
            }
        }
        return instance;
    }

    public void acquireWakeLock(){
        UiaLogger.i("Acquire screen wake lock");
        wakeLock.acquire();
    }

    /**
     * Wake locks are reference-counted by default, so each acquire needs a matching release.
     */
    public void releaseWakeLock(){
        UiaLogger.i("Release screen wake lock");
        wakeLock.release();
    }
}
