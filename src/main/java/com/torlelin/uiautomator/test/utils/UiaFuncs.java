package com.torlelin.uiautomator.test.utils;

import com.torlelin.uiautomator.test.monitor.StaUiAutomatorCommonIdentical;

@StaUiAutomatorCommonIdentical
public abstract class UiaFuncs
{


 /**
  * Parse a string as a double. If cannot, then parse a string as an integer.
  * @param val the string to parse
  * @return a double value of the string, if string represents an integer, then it is
  * converted to a double.
  * @throws NumberFormatException when it cannot be parsed neither as a double nor as an integer.
  */
 public static double parseIntAsDouble(String val) throws NumberFormatException
 {
  double d;
  try{
    // A null input throws NullPointerException here, not NumberFormatException, and bypasses the
    // fallback.
    d=Double.parseDouble(val);
  }catch (NumberFormatException e) {
   try{
    d= Integer.parseInt(val);
   }catch(NumberFormatException ex){
    // The failing input is logged before the second exception is rethrown to the caller.
    UiaLogger.e(ex,"Cannot parse as a double value: '",val,"'");
    throw ex;
   }
  }
  return d;
 }


}
