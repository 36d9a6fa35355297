package com.torlelin.uiautomator.test.utils;

import com.torlelin.uiautomator.test.monitor.StaUiAutomatorCommonIdentical;

@StaUiAutomatorCommonIdentical
public class Time {

  /**
   * Monotonic milliseconds from nanoTime. Only differences between values mean anything; they are
   * not wall-clock time.
   */
  public static long getTimeMilliSec(){
    return System.nanoTime()/1000000;
  }
}
