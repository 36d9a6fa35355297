package com.torlelin.uiautomator.test.utils;

import com.torlelin.uiautomator.test.monitor.StaUiAutomatorCommonIdentical;

/**
 * This class has only static methods.
 */
@StaUiAutomatorCommonIdentical
public class Lullaby {

  /**
   * Sleep
   * @param millis how many milliseconds to sleep
   */
  public static void sleep(long millis)
  {
    try
    {
      Thread.sleep(millis);
    } catch (InterruptedException e) {
     // Restores the interrupt flag before wrapping, so code further up can still see the
     // interrupt.
     Thread.currentThread().interrupt();
     throw new RuntimeException(e);
    }
  }

  /**
   * Sleep at least the given amount of time since the given time
   * @param since time to add the period to
   * @param period when to pass after the passed point of time
   * @param skipSleepingPeriod leave at least that time to complete what is still to be done
   */
  public static void sleepWhileNotPassed(long since,long period,long skipSleepingPeriod){
    long now = Time.getTimeMilliSec();
    // Sleeps only if more than skipSleepingPeriod is left. For example, since=1000, period=500,
    // now=1200, skip=100 sleeps 300 ms. A negative skip counts as 0.
    if(Math.max(skipSleepingPeriod,0) + now < since + period){
      sleep(Math.max(since+period - now,0));

    }
  }
  
}
