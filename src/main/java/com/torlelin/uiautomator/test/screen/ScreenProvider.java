/*
 * Process-wide cache for screenshots. Calls inside an aging window share the last ScreenData,
 * which is 50 ms for primary callers and 500 ms for others. Later calls release the cached frame,
 * capture a new one and scale it down by the configured integer rate unless quality is 100. Every
 * returned ScreenData has had take called for the caller, so each caller must release it once. All
 * of this is synchronized on the provider.
 */
package com.torlelin.uiautomator.test.screen;

import android.annotation.SuppressLint;
import android.graphics.Bitmap;
import android.os.Build;
import android.util.Log;

import com.torlelin.uiautomator.test.UiAutomationWrapper;
import com.torlelin.uiautomator.test.utils.Time;

public class ScreenProvider {
	private static long SCREEN_AGING_TIME_NO_PRIMERY = 500;
	private static long SCREEN_AGING_TIME_PRIMERY = 50;
	private static boolean PRINT_LOG_ONCE = true;
	private static ScreenProvider provider = new ScreenProvider();
	private long lastTakeScreenshotTime = 0;
	private ScreenData lastData = null;
	private int screenRate = 1; 

	public static ScreenProvider getInstance() {
		return provider;
	}

	private ScreenProvider() {
	}
	

	public synchronized ScreenData getScreenData(boolean primery, int quality, boolean takeScreenshot) {
		long time = Time.getTimeMilliSec();
		long aging = SCREEN_AGING_TIME_NO_PRIMERY;
		if (primery == true) {
			aging = SCREEN_AGING_TIME_PRIMERY;
		}

		// Example: a primary call at 1000 ms and another at 1030 ms get the same object. The cache
		// is reused even if its bitmap is null.
		if (time - lastTakeScreenshotTime < aging && lastData != null) {
			lastData.take();
			return lastData;
		}

		// The cache lets go of the old frame; its bitmap is recycled once its last holder releases it.
		if (lastData != null) {
			lastData.release();
		}

		lastData = new ScreenData();
		int actualRate = screenRate;
		// Quality 100 disables downscaling regardless of the configured rate.
		if (quality == 100) { // if we need full quality - no scaling
			actualRate = 1;
		}
		lastData.setRate(actualRate);

		// When no screenshot is requested, the new ScreenData keeps a null bitmap but is still
		// cached and returned.
		if (takeScreenshot) {
			Log.i("Auto", "takeScreenshot");
			Bitmap bm = takeScreenshot();
			if (actualRate != 1 && bm != null) {
				// Example: rate 2 turns a 1080x1920 capture into 540x960. Odd sizes round down by
				// integer division.
				bm = Bitmap.createScaledBitmap(bm, bm.getWidth() / actualRate, bm.getHeight() / actualRate, true);
			}
			lastData.setBitmap(bm);
		}

		// The cache keeps its initial count and the caller gets this extra one.
		lastData.take();
		lastTakeScreenshotTime = time;
		return lastData;
	}
	
	@SuppressLint("NewApi")
	public static Bitmap takeScreenshot() {
		Bitmap bitmap = null;
		try {
			// Below API 18 no screenshot is taken and null is returned; the warning is logged only
			// the first time.
			if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR2) {
				if (PRINT_LOG_ONCE) {
					Log.w("Auto", "should not take screenshot from screen provider on version less than api 18");
					PRINT_LOG_ONCE = false;
				}
			} else {
				bitmap = UiAutomationWrapper.getUiAutomation().takeScreenshot();
			}
		} catch (IllegalStateException ise) {
			Log.e("Auto", "takeScreenshot fail - illegal state exception", ise);
			// Only a detected UiAutomation disconnect propagates; other failures are logged and
			// yield null.
			if (UiAutomationWrapper.isUiAutomationDisconnectDetected(ise)) {
				throw ise;
			}
		} catch (Exception e) {
			Log.e("Auto", "takeScreenshot fail", e);
		}
		return bitmap;
	}

	public int getRate() {
		return screenRate;
	}

	public void setRate(int rate) {
		Log.i("Auto","Rate was set to: " + rate);
		this.screenRate = rate;
	}

}
