/*
 * Shares one UiAutomation for the whole process, recognises its disconnect error and grants
 * runtime permissions through the shell.
 */
package com.torlelin.uiautomator.test;

import android.app.UiAutomation;
import android.os.Build;
import android.os.ParcelFileDescriptor;
import androidx.test.InstrumentationRegistry;
import android.util.Log;

import java.io.IOException;

public class UiAutomationWrapper {

	public static final String UIAUTOMATION_NOT_CONNECTED_EXCEPTION = "UiAutomation not connected!";
	private static volatile UiAutomation mUiAutomator = null;
	static final String ADB_GRANT_PERMISSION = "pm grant com.torlelin.uiautomator.test ";
	
	private static Object lock = new Object();

	/**
	 * Double-checked locking on the volatile field: the lock is taken only until the first
	 * instance is stored, and every later call returns that same object.
	 */
	public static UiAutomation getUiAutomation() {
		if (mUiAutomator == null) {
			synchronized (lock) {
				if (mUiAutomator == null) {
					mUiAutomator = InstrumentationRegistry.getInstrumentation().getUiAutomation();
				}
			}
		}

		return mUiAutomator;
	}
	
	public static boolean isUiAutomationDisconnectDetected(IllegalStateException ex) {	
		String message = ex.getMessage();
		// Matches the constant anywhere in the trimmed message; a null message counts as no
		// disconnect.
		return message != null && message.trim().contains(UiAutomationWrapper.UIAUTOMATION_NOT_CONNECTED_EXCEPTION);
	}
	
	public static void grantPermissions(String permission) {
        // Runs only on API 23 (M) and later. The shell output is never read, the call waits 500 ms
        // before closing the descriptor, and any failure is only logged.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M){
            ParcelFileDescriptor pfd = null;		
            try {
                pfd = getUiAutomation().executeShellCommand(ADB_GRANT_PERMISSION + permission);
                Thread.sleep(500);
            } catch (Exception e) {
                Log.w("Auto", "Unable to get "+permission+" permission", e);
            }finally{		
                if (pfd != null){
                    try {pfd.close();}catch (IOException e) {}
                }
            }
        }
	}

}
