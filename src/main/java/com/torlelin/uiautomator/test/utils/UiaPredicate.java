package com.torlelin.uiautomator.test.utils;

import com.torlelin.uiautomator.test.monitor.StaUiAutomatorCommonIdentical;

@StaUiAutomatorCommonIdentical
public interface UiaPredicate<T>
{
 /**
  * Test on one value that returns true or false.
  */
 public boolean test(T t);
}
