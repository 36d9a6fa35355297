package com.torlelin.uiautomator.test.utils;

import com.torlelin.uiautomator.test.monitor.StaUiAutomatorCommonIdentical;

@StaUiAutomatorCommonIdentical
public interface UiaConsumer<T>
{
 /**
  * Callback taking one value and returning nothing.
  */
 public void accept(T t);
}
