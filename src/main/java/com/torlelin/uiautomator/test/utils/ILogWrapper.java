package com.torlelin.uiautomator.test.utils;

/**
 * The log calls that UiaLogger makes; ImplReg holds the implementation in use.
 */
public interface ILogWrapper
{
 void i(String tag_name, String msg);

 void i(String tag_name, String msg, Throwable t);

 void d(String tag_name, String msg);

 void d(String tag_name, String msg, Throwable t);

 void trace(String tag_name, String msg);

 void w(String tag_name, String msg);

 void w(String tag_name, String msg, Throwable t);

 void e(String tag_name, String msg);

 void e(String tag_name, String msg, Throwable t);
}
