package com.torlelin.uiautomator.test.utils;

import com.torlelin.uiautomator.test.monitor.StaUiAutomatorCommonIdentical;

@StaUiAutomatorCommonIdentical
public interface UiaSupplier<T>
{
 /**
  * Produces a value with no input.
  */
 public T get();
}
