/*
 * Moves wheel pickers located by class name plus a bounds string, compared against
 * BoundsLocator.getBoundsLocatorInDump. Methods without a suffix use UiObject2, swiping by 1 % of
 * the wheel and pausing 80 ms after each swipe. Methods ending in 2 use UiObject and UiScrollable
 * instead. Every lookup goes through the static CommandExecutor.device. The loops share one time
 * budget that starts when the instance is created, so an instance used more than
 * UIExecutor.SoTimeout (58 s) later stops its loops at once.
 */
package com.torlelin.uiautomator.test;

import android.graphics.Rect;
import androidx.test.uiautomator.By;
import androidx.test.uiautomator.Direction;
import androidx.test.uiautomator.UiCollection;
import androidx.test.uiautomator.UiObject;
import androidx.test.uiautomator.UiObject2;
import androidx.test.uiautomator.UiScrollable;
import androidx.test.uiautomator.UiSelector;
import android.util.Log;

import com.torlelin.uiautomator.test.utils.Lullaby;
import com.torlelin.uiautomator.test.utils.UiaLogger;

import java.util.List;

public class WheelPickerOperation {
		/**
		 * Upper bound on swipes in the set-to-text loops.
		 */
		public static final int MAX_SWIPES = 100;
		/**
		 * Swipe size as a fraction of the wheel's size, so 0.01 is 1 %.
		 */
		public static final float ONE_STEP = 0.01f;
		public static final int AFTER_SWIPE_WAIT_TIME = 80;

		/**
		 * Fixed at construction rather than per call, so all methods of one instance draw on the
		 * same budget.
		 */
		final long start = System.currentTimeMillis();
		/**
		 * Performs steps small swipes and finds the wheel again before each one. It throws
		 * RuntimeException if the wheel is missing and returns true even when the timeout cut the
		 * loop short; with steps of 0 or less nothing happens.
		 */
		boolean swipeWheelPickerBy(String clazz, Direction direction, int steps, String rect){
			
			for (int i = 0; i < steps; i++) {
				if (isOpTimeOutReached(System.currentTimeMillis())){
					break;
				}
	            Log.i("Auto", "Running iteration: " + i);
	            UiObject2 wheelObj = findByClassAndLocation(clazz, rect);

	            if (wheelObj == null) {
	                String err = "Wheel object not identified ";
	                UiaLogger.e(err);
	                throw new RuntimeException(err);
	            }
	            wheelObj.swipe(direction, ONE_STEP);
	            Lullaby.sleep(AFTER_SWIPE_WAIT_TIME);
	        }

	        return true;
				
		}
		
		/**
		 * True once more than SoTimeout ms have passed since construction; for example, 60000 ms
		 * later it returns true.
		 */
		private boolean isOpTimeOutReached(long curr){
			if (curr - start > UIExecutor.SoTimeout){
				return true;
			}
			return false;
		}
		
		/**
		 * Checks the text before each swipe, so a value already showing is clicked without moving
		 * the wheel. Each miss swipes UP one step, and the method returns false after 100 misses
		 * or on timeout.
		 */
		boolean setWheelPickerTo(String clazz, String text, String bounds) {
	        for (int i = 0; i < MAX_SWIPES; i++) {
	        	if (isOpTimeOutReached(System.currentTimeMillis())){
	        		break;
	        	}
	            Log.i("Auto", "Running iteration: " + i);
	            final UiObject2 wheelObj = findByClassAndLocation(clazz, bounds);

	            if (wheelObj == null) {
	                String err = "Wheel object not identified ";
	                UiaLogger.e(err);
	                throw new RuntimeException(err);
	            }
	            List<UiObject2> textObjs = CommandExecutor.device.findObjects(By.text(text)); // Check the text before swipe.

	            // Check objs to see if any contains desired text
	            if(isFound(textObjs, wheelObj)) return true;

	            wheelObj.swipe(Direction.UP, ONE_STEP);
	            Lullaby.sleep(AFTER_SWIPE_WAIT_TIME);
	        }

	        return false;
	    }
	
   
	

	/**
	 * Same loop using UiScrollable: each miss scrolls forward once, and a failed scroll is logged
	 * while the loop goes on.
	 */
	boolean setWheelPickerTo2(String clazz, String text, String bounds) {
	        for (int i = 0; i < MAX_SWIPES; i++) {
	        	if (isOpTimeOutReached(System.currentTimeMillis())){
	        		break;
	        	}
	            Log.i("Auto", "Running iteration: " + i);
	            UiObject wheelObj = findByClassAndLocation2(clazz, bounds);

	            
	            if (wheelObj == null) {
	                String err = "Wheel object not identified ";
	                UiaLogger.e(err);
	                throw new RuntimeException(err);
	            }
	            UiSelector textSelector = new UiSelector().text(text);
	            if (isFound2(textSelector, wheelObj)) return true;
	            UiScrollable scrollable = new UiScrollable(wheelObj.getSelector());
	            try {
	            	scrollable.scrollForward();
	            }catch (Exception e) {
	            	UiaLogger.e("Failed to scroll wheel ",e);
				}
	            
	        }

	        return false;
	    }

	/**
	 * Ignores the time budget. UP maps to scrollForward and any other direction to scrollBackward.
	 * The int passed to these UiScrollable calls is the number of swipe steps in a single scroll,
	 * which sets its speed. Scroll errors are logged, and the result is always true.
	 */
	public boolean swipeWheelPickerBy2(String clazz, Direction direction, int steps, String bounds) {
		
		
        UiObject wheelObj = findByClassAndLocation2(clazz, bounds);

        
        if (wheelObj == null) {
            String err = "Wheel object not identified ";
            UiaLogger.e(err);
            throw new RuntimeException(err);
        }
       
		UiScrollable scrollable = new UiScrollable(wheelObj.getSelector());
		if (Direction.UP.equals(direction)) {
			try {
				UiaLogger.i("scroll up "+steps+" steps");
				scrollable.scrollForward(steps);
				
			}catch (Exception e) {
				UiaLogger.e("Failed to scroll forward",e);
			}
			
		}else{
			try {
				UiaLogger.i("scroll down "+steps+" steps");
				scrollable.scrollBackward(steps);
			}catch (Exception e) {
				UiaLogger.e("Failed to scroll backward",e);
			}
				
		}
       
        return true;
		
	}
		 /**
		  * getChild builds a UiObject even when nothing matches; a missing child makes click throw
		  * UiObjectNotFoundException, which is logged and gives false.
		  */
		 private boolean isFound2(UiSelector textObjs, UiObject wheelObj) {
		        if (textObjs != null){
		        	try{
		        		UiObject obj = wheelObj.getChild(textObjs);
		        		if (obj != null){
			        		UiaLogger.i("Element found !");
			        		obj.click();
			        		return true;
		        		}
		        	
		        	}catch (Exception e) {
		        		UiaLogger.e("Failed to check is found",e);
					}
		        }
						

		        return false;
		    }


	
	
	 /**
	  * Returns the first object of the class whose visible-bounds string equals bounds, skipping
	  * objects with no visible bounds; returns null when none match.
	  */
	 private UiObject2 findByClassAndLocation(String clazz, String bounds) {
	        List<UiObject2> wheelObjs = CommandExecutor.device.findObjects(By.clazz(clazz));
	       
	        UiObject2 wheelObj = null;
	        
	        UiaLogger.d("rect: " + bounds);
	        for (UiObject2 obj : wheelObjs) {
	        	Rect rect;
	        	if ((rect = obj.getVisibleBounds())== null){
	        		continue;
	        	}
	            UiaLogger.d("temp rect: " + rect.toShortString());
	            if (BoundsLocator.getBoundsLocatorInDump(rect).equals(bounds)) {
	                wheelObj = obj;
	                break;
	            }

	        }
	        return wheelObj;
	    }
	 
	 /**
	  * Counts matches of the class under the root selector, then tries instances 0 to count-1; if
	  * one of them has disappeared, the search stops with null instead of trying the rest.
	  */
	 public static UiObject findByClassAndLocation2(String clazz, String bounds) {
		 
		 
		 UiCollection collection = new UiCollection(new UiSelector());
		 UiSelector selector = new UiSelector().className(clazz);
		 int count = collection.getChildCount(selector);
		 for (int i = 0; i < count; i++) {
			 
			 UiSelector selec = new UiSelector().className(clazz);
			 UiObject object = CommandExecutor.device.findObject(selec.instance(i));
			 
			 if (!object.exists()){
				 return null;
			 }
			 Rect rect = null;
		
			 try {
				rect = object.getBounds();
				UiaLogger.i(" temp rect: " + rect.toShortString());
			} catch (Exception e) {
				UiaLogger.e("Failed to get wheel bounds",e);
			}
			 
			if (BoundsLocator.getBoundsLocatorInDump(rect).equals(bounds)){
				 return object;
			 }
		}
		 return null;
	 }
	 
	  /**
	   * A text object matches only when its direct parent is the wheel itself; null and parentless
	   * entries are skipped, and the first match is clicked.
	   */
	  private boolean isFound(List<UiObject2> textObjs, UiObject2 wheelObj) {
	        for (UiObject2 obj : textObjs) {
	            if ((obj == null) || (obj.getParent()  == null)) continue;
	            if (obj.getParent().equals(wheelObj)) {
	                UiaLogger.i("Element found !");
	                obj.click();
	                return true;
	            }
	        }

	        return false;
	    }
	  
}
