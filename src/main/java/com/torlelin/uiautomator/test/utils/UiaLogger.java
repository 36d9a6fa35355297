package com.torlelin.uiautomator.test.utils;

import com.torlelin.uiautomator.test.monitor.ImplReg;
import com.torlelin.uiautomator.test.monitor.StaUiAutomatorCommonIdentical;
import com.torlelin.uiautomator.test.recycle.RecycledStringBuilder;

import java.util.Arrays;

/**
 * All lines use one tag and go through the registered log wrapper. The varargs overloads build the
 * message by appending each object with no separator, e.g. d("x=",5) logs "x=5".
 */
@StaUiAutomatorCommonIdentical
public final class UiaLogger
{

 /**
  * Log tag - all our logs are with the same tag. Differentiation between
  * different log lines (origins) is performed by good formatting of the
  * log line.
  */
 private static final String TAG="Auto";

 /**
  * Debug logger.
  * @param message message to debug log
  */
 public static void d(String message){
  ImplReg.getLogWrapper().d(TAG, message);
 }

 /**
  * Debug logger.
  * @param object object to log
  * @param otherObjects other objects to log
  */
 public static void d(String object, Object... otherObjects ){
  ImplReg.getLogWrapper().d(TAG, compose(object, otherObjects));
 }

 /**
  * Debug logger.
  * @param object object to log
  * @param otherObjects other objects to log
  */
 public static void d(Throwable t,String object, Object... otherObjects ){
  ImplReg.getLogWrapper().d(TAG, compose(object, otherObjects),t);

 }

 /**
  * Debug logger.
  * @param message message to log
  * @param throwable throwable to log
  */
 public static void d(String message,Throwable throwable){
  // A call d("msg", t) binds here, not to the varargs overload, because Java prefers non-varargs
  // matches.
  ImplReg.getLogWrapper().d(TAG, message,throwable);
 }

 /**
  * Information logger.
  * @param message message to log
  */
 public static void i(String message){
  ImplReg.getLogWrapper().i(TAG, message);
 }

 /**
  * Information logger.
  * @param object object to log
  * @param otherObjects other objects to log
  */
 public static void i(String object, Object... otherObjects ){
  ImplReg.getLogWrapper().i(TAG, compose(object, otherObjects));
 }

 /**
  * Information logger.
  * @param object object to log
  * @param otherObjects other objects to log
  */
 public static void i(Throwable t,String object, Object... otherObjects ){
  ImplReg.getLogWrapper().i(TAG, compose(object, otherObjects),t);

 }

 /**
  * Information logger.
  * @param message message to log
  * @param throwable throwable to log
  */
 public static void i(String message,Throwable throwable){
  ImplReg.getLogWrapper().i(TAG, message,throwable);
 }

 /**
  * Warning logger.
  * @param message message to log
  */
 public static void w(String message){
  ImplReg.getLogWrapper().w(TAG, message);
 }

 /**
  * Warning logger.
  * @param object object to log
  * @param otherObjects other objects to log
  */
 public static void w(String object, Object... otherObjects ){
  ImplReg.getLogWrapper().w(TAG, compose(object, otherObjects));
 }

 /**
  * Warning logger.
  * @param throwable throwable to log
  * @param object object to log
  * @param otherObjects other objects to log
  */
 public static void w(Throwable throwable,String object, Object... otherObjects ){
  ImplReg.getLogWrapper().w(TAG, compose(object, otherObjects),throwable);

 }

 /**
  * Invoke warning log for a throwable.
  * @param message message to log, null to print just exception stack trace
  * @param throwable throwable to log
  */
 public static void w(String message,Throwable throwable){
  ImplReg.getLogWrapper().w(TAG, message,throwable);
 }

 /**
  * Error logger.
  * @param message message to log
  */
 public static void e(String message){
  ImplReg.getLogWrapper().e(TAG, message);
 }

 /**
  * Error logger.
  * @param object object to log
  * @param otherObjects other objects to log
  */
 public static void e(String object, Object... otherObjects ){
  ImplReg.getLogWrapper().e(TAG, compose(object, otherObjects));
 }


 /**
  * Error logger.
  * @param throwable exception to log
  * @param object object to log
  * @param otherObjects other objects to log
  */
 public static void e(Throwable throwable,String object, Object... otherObjects ){
  ImplReg.getLogWrapper().e(TAG, compose(object, otherObjects),throwable);

 }

 /**
  * Invoke error log for a throwable.
  * @param message message to log, null to print just exception stack trace
  * @param throwable throwable to log
  */
 public static void e(String message,Throwable throwable){
  ImplReg.getLogWrapper().e(TAG, message,throwable);
 }


 /**
  * Log message at the given level
  * @param level log level for the message
  * @param message message to log
  */
 public static void log(Level level, String message){
  // A null level throws NullPointerException at the switch.
  switch(level){
   case SILENT:
    break;
   case DEBUG:
    d(message);
    break;
   case INFO:
    i(message);
    break;
   case WARN:
    w(message);
    break;
   case ERROR:
    e(message);
    break;
   default:
    // Reached only by a Level constant that has no case of its own.
    e("Unknown error level '",level.name(),"' to write a log message '",message,"'");
  }
 }

 /**
  * Parse the given name and return the Level corresponding to what it was, or null if no level matches.
  * The name is trimmed and checked by lower case match against the names of each level, which
  * include shortcuts, for example "d" stands for "debug".
  * @param name name to parse for a log level name
  * @return the matching log level or {@code null} if no level matches.
  */
 public static Level matchLogLevel(String name){
  // The first level in declaration order wins. Input is trimmed and lower-cased, so " W " and
  // "warning" both give WARN. Null or unknown names give null.
  Level persistLevel = null;
  for(Level l : Level.values()){
   if(l.matches(name)){
    persistLevel = l;
    break;
   }
  }
  return persistLevel;
 }

 /**
  * Update for each traced tag whether it is to be traced - which means
  * its log lines are logged at info level under its own tag and not
  * as trace lines under the common tag. Checking is done by matching the upper case
  * names of tags.
  * @param tagsUppercase Tag names to trace; they are converted to upper case before matching
  */
 public static synchronized void setTracedTags(String tagsUppercase)
 {
  // Matching is by substring containment, so "XBATTERYX" enables BATTERY. A null argument throws
  // NullPointerException.
  String ucs=tagsUppercase.toUpperCase();
  for(TracedTag tag : TracedTag.values())
  {
   tag.updateTraceability(ucs);
  }

 }

 /**
  * Compose a message of the given string followed by the given objects appended to it.
  * @param msg starting string
  * @param otherObjects objects to append
  * @return composed string
  */
 private static String compose(String msg, Object[] otherObjects)
 {
  RecycledStringBuilder rsb = RecycledStringBuilder.recycle(msg);
  StringBuilder sb = rsb.get();
  for(Object o : otherObjects){
   appendObject(sb, o);
  }
  // The text is taken before purge(); the builder is not used after purge().
  final String s = sb.toString();
  rsb.purge();
  return s;
 }

 /**
  * Append the given object to the given string builder.
  * @param sb string builder to append to
  * @param o object to append
  */
 private static void appendObject(StringBuilder sb, Object o) {
  // Null is written as the text "null" rather than skipped.
  if(o==null){
   sb.append("null");
  }
  else{
   // Exceptions from an element's toString are logged and swallowed, so one bad argument never
   // breaks the log call.
   try
   {

   // Iterables and Object arrays are expanded element by element, recursively. Primitive arrays
   // are not Object[] and fall through to append(Object).
   if(o instanceof Iterable<?>){
     appendIterable(sb, o);
   }
   else if(o instanceof Object[]){
     appendIterable(sb, Arrays.asList((Object[])o));
    }
    else{
     sb.append(o);
    }
   }
   catch (Exception e) {
    // inhibit any exception
    e("An error in UiaLogger.appendObject()",e);
   }
  }
 }

 /**
  * Append given iterable object to the given string builder.
  * @param sb string builder to which to append
  * @param o iterable object to append, passed as an object for simpler call - to avoid type-checking
  */
 private static void appendIterable(StringBuilder sb, Object o){
  // A list [1,2] becomes "{[1], [2]}"; an empty one becomes "{}".
  sb.append('{');
  if(UiaLogger.join(sb,(Iterable<?>)o,"[","], [")){
   sb.append("]}");
  }
  else{
   sb.append('}');
  }
 }

 /**
  * Join the elements the given iterable to the given string builder, inserting multi-character
  * delimiter between one follower to the next.
  * @param sb string builder to which to join
  * @param elems array of elements to join
  * @param startingDelimiter delimiter to use for the first object to join
  * @param middleDelimiter delimiter to use for the middle and last objects. objects after
  *                        the first one
  * @return true if anything was joined from the iterable, false if it was empty.
  */
 public static boolean join(final StringBuilder sb,
                            final Iterable<? extends Object> elems,
                            final String startingDelimiter,
                            final String middleDelimiter){
  // The starting delimiter goes before the first element and the middle delimiter before each
  // later one. Nothing follows the last element.
  String delim=startingDelimiter;
  boolean hasBeenEmpty=true;
  for(Object arg : elems){
   sb.append(delim);
   appendObject(sb, arg);
   delim = middleDelimiter;
   hasBeenEmpty=false;
  }

  return !hasBeenEmpty;
 }


 /**
  * Join objects of array - returns true if anything was joined, false if the object was empty
  * @param sb string builder to join to
  * @param elems objects to join
  * @param startingDelimiter delimiter to use for the first object to join
  * @param middleDelimiter delimiter to use for the middle and last objects. objects after
  *                        the first one
  * @return true if anything was joined from the iterable, false if it was empty.
  */
 public static boolean join(final StringBuilder sb,
                            final Object[] elems,
                            final String startingDelimiter,
                            final String middleDelimiter){
  String delim=startingDelimiter;
  boolean hasBeenEmpty=true;
  for(Object arg : elems){
   sb.append(delim);
   appendObject(sb, arg);
   delim = middleDelimiter;
   hasBeenEmpty=false;
  }

  return !hasBeenEmpty;
 }

 /**
  * Enum for log level
  */
 public static enum Level
 {
  /** Don't log anything. */
  SILENT("silent"),
  /** Log at DEBUG level. */
  DEBUG("debug","d"),
  /** Log at INFO level. */
  INFO("info","i"),
  /** Log at WARNING level. */
  WARN("warn","w","warning"),
  /** Log at ERROR level. */
  ERROR("error","e")
  ;

  /**
   * Each level matches any of its names; all names are lower case, to compare with the lower-cased
   * input.
   */
  private Level(String ...names){
   mNames=names;

  }

  /** names of this level */
  private String[] mNames;

  /**
   * Check whether the given name matches this level.
   * @param name name to check
   * @return true if it matches this level.
   */
  private boolean matches(String name){
   // A null name never matches any level.
   if(name!=null){
    final String s = name.trim().toLowerCase();
    for(String n : mNames){
     if(s.contentEquals(n)){
      return true;
     }
    }
   }
   return false;
  }

 }

 /** Tags whose log lines can be switched between info logging and trace logging. */
 public static enum TracedTag {
  /**
   * Each constant is logged under "Auto." plus its name when traced, e.g. "Auto.BATTERY".
   */
  BATTERY;

  private final String TAG_NAME;
  {
   // Instance initializer runs once for each constant as it is created.
   TAG_NAME="Auto."+name();
  }

  /**
   * Trace this tag regularly, if tracing is on, and as debug if tracing is
   * off with message only of tag name and its argument message.
   * @param object trace message
   * @param otherObjects parameters to trace message
   */
  public void trace(String object, Object... otherObjects ) {
   final String msg = compose(object, otherObjects);
   // mTraced is volatile because setTracedTags writes it under a lock while trace reads it without
   // one.
   if(mTraced){
    ImplReg.getLogWrapper().i(TAG_NAME, msg);
   }
   else{
    // When not traced, the line goes to the common tag as "BATTERY: <message>".
    ImplReg.getLogWrapper().trace(TAG, compose(name(),new Object[]{": ",msg}));
   }
  }

  /**
   * Are there traced logs.
   */
  private volatile boolean mTraced=false;

  /**
   * Update traceability of this tag
   * @param tagsUppercase upper case tags to test traceability of this tag
   */
  private void updateTraceability(String tagsUppercase){
   boolean traced = tagsUppercase.contains(name());
   // XOR is true only on a change, so the on/off notice is logged once per switch, not on every
   // update.
   if(mTraced ^ traced){
    mTraced = !mTraced;
    i(mTraced ? "Trace on tag " : "Trace off tag ", TAG_NAME);
   }
  }
 }

}
