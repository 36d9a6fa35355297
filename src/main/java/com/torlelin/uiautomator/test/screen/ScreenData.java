/*
 * Reference-counted holder for one screenshot and its scale rate. The count starts at 1; take adds
 * a holder and release drops one, recycling the bitmap when none remain. Example: the provider
 * holds 1, a caller takes it to 2, the caller releases to 1, and the provider's release reaches 0
 * and recycles.
 */
package com.torlelin.uiautomator.test.screen;

import android.graphics.Bitmap;

public class ScreenData {
	private Bitmap bitmap = null;
	private int usedCount = 1;
	private int rate = 1;
	
	public Bitmap getBitmap() {
		return bitmap;
	}

	public void setBitmap(Bitmap bitmap) {
		this.bitmap = bitmap;
	}

	/**
	 * Synchronized with release so holders on different threads don't lose counts.
	 */
	public synchronized void take() {
		usedCount++;
	}

	/**
	 * The bitmap is recycled when the last user releases it.
	 */
	public synchronized void release() {
		usedCount--;
		if (usedCount <= 0 && bitmap != null && !bitmap.isRecycled()) {
			bitmap.recycle();
			bitmap = null;
		}
	}

	public int getRate() {
		return rate;
	}

	public void setRate(int rate) {
		this.rate = rate;
	}
}
