package com.torlelin.uiautomator.test.utils;

import android.util.Log;

import com.torlelin.uiautomator.test.monitor.StaUiAutomatorCommonDifferent;

/**
 * Passes every call straight to android.util.Log with the caller's tag. There is no filtering or
 * formatting.
 */
@StaUiAutomatorCommonDifferent
public class LogWrapper implements ILogWrapper
{


 @Override
 public void i(String tag_name, String msg)
 {
  Log.i(tag_name, msg);
 }

 @Override
 public void i(String tag_name, String msg, Throwable t)
 {
  Log.i(tag_name, msg,t);
 }

 @Override
 public void d(String tag_name, String msg)
 {
  Log.d(tag_name, msg);
 }

 @Override
 public void d(String tag_name, String msg, Throwable t)
 {
  Log.d(tag_name, msg,t);
 }

 @Override
 public void trace(String tag_name, String msg)
 {
  // Trace lines have no separate level and are written at debug level.
  d(tag_name, msg);
 }

 @Override
 public void w(String tag_name, String msg)
 {
  Log.w(tag_name, msg);
 }

 @Override
 public void w(String tag_name, String msg, Throwable t)
 {
  Log.w(tag_name, msg,t);
 }

 @Override
 public void e(String tag_name, String msg)
 {
  Log.e(tag_name, msg);
 }

 @Override
 public void e(String tag_name, String msg, Throwable t)
 {
  Log.e(tag_name, msg,t);
 }


}
