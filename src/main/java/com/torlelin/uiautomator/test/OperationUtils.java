package com.torlelin.uiautomator.test;

import android.graphics.Point;
import android.graphics.Rect;
import androidx.test.uiautomator.UiCollection;
import androidx.test.uiautomator.UiDevice;
import androidx.test.uiautomator.UiObject;
import androidx.test.uiautomator.UiObjectNotFoundException;
import androidx.test.uiautomator.UiSelector;
import android.util.Log;

public class OperationUtils {
	/**
	 * Generates intermediate points from the specified start and end points,
	 * using the specified total swipe time and the specified start delay. the
	 * granularity of the swipe is every 100ms.
	 */
	public static boolean swipe(UiDevice device, int startX, int startY, int endX, int endY, int startDelay,
			int swipeTotalTime) {
		// Example: a delay of 300 and a total of 500 from (0,0) to (100,0) give 3 delay steps and
		// 5 swipe steps, so 14 points. Points 0-3 are (0,0), points 4-9 step by 20 up to (100,0),
		// and points 10-13 hold (100,0).
		Point p1 = new Point(startX, startY);
		int beforSwipeTime = (startDelay == 0 ? 1 : startDelay) / 100;
		Log.i("Auto", "Before swipe time: " + beforSwipeTime);
		int swipeTime = swipeTotalTime / 100;
		// At least one step, so the division below never divides by zero.
		swipeTime = swipeTime == 0 ? 1 : swipeTime;

		// swipe steps and offsets
		double dx = (endX - startX) / swipeTime;
		double dy = (endY - startY) / swipeTime;
		Log.i("Auto", "dx: " + dx + ", dy: " + dy);

		Point[] points = new Point[beforSwipeTime + swipeTime + 6];
		int index = 0;
		// generate before-time points
		for (; index <= beforSwipeTime; ++index) {
			points[index] = p1;
		}

		Log.i("Auto", "dx: " + dx + ", dy: " + dy);
		// generate swipe points
		int px = startX;
		int py = startY;
		for (; index < points.length - 4; ++index) {
			points[index] = new Point(px, py);
			if (index == points.length - 5)
				break;
			px += (int) dx;
			py += (int) dy;
		}

		// generate last 4 points, at the end point itself, which the whole steps above can fall
		// short of
		for (int i = points.length - 4; i < points.length; i++) {
			points[i] = new Point(endX, endY);
		}

		for (int i = 0; i < points.length; i++) {
			Log.i("Auto", "Point: " + i + ":" + points[i]);
		}
		return swipe2(device, points);
	}

	public static boolean swipe2(UiDevice device, Point[] points) {
		// UiDevice takes about 5 ms a step, so 20 steps make the 100 ms between points.
		return device.swipe(points, 20);
	}

	/**
	 * Find for matching element by location and class name. manually iterates
	 * element children and find the one at the specified location of the same
	 * class specified.
	 * 
	 * @param clazz
	 *            [required]
	 * @param x
	 *            [required]
	 * @param y
	 *            [required]
	 * @param width
	 *            [required]
	 * @param height
	 *            [required]
	 */
	public static UiSearchResult findByClassAndLocation(UiDevice device, String clazz, int x, int y, int width,
			int height) throws UiObjectNotFoundException {
		UiSearchResult result = new UiSearchResult();

		
		// Counts matching children under the root, then checks instances in order. The first one
		// with exactly equal bounds wins. With no match, object stays null and selector keeps the
		// last one tried.
		UiCollection collection = new UiCollection(new UiSelector());
		UiSelector selector = new UiSelector().className(clazz);
		int count = collection.getChildCount(selector);
		
		for (int i = 0; i < count; i++) {

			result.selector = new UiSelector().className(clazz).instance(i);
			UiObject object = device.findObject(result.selector);
			if(!object.exists()){
				break; // end of children
			}
			Rect rect = object.getBounds();

			// check the x,y coordinates and the width/height
			if (rect.left == x && rect.top == y && rect.right - rect.left == width
					&& rect.bottom - rect.top == height) {
				result.object = object;
				break;
			}
		}

		return result;
	}
}
