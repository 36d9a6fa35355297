/*
 * Wraps android.util.Log under the fixed tag "Auto", with d, i, w and e methods that join a
 * message and varargs into one string. compose builds that string in a RecycledStringBuilder,
 * writing null as "null" and expanding arrays and iterables, nested ones included, into braced,
 * bracketed lists. Level maps names to levels for matchLogLevel and log. TracedTag lets each tag
 * switch, through setTracedTags, between info output under its own tag and debug output under
 * "Auto".
 */
package com.torlelin.uiautomator.test.utils;

import android.util.Log;

import com.torlelin.uiautomator.test.recycle.RecycledStringBuilder;

import java.util.Arrays;

public final class Logger {

	public enum Level {
		/**
		 * Accepted names for each level, all stored lowercase. Input is trimmed and lowercased
		 * before comparing, so " Warning " finds WARN.
		 */
		SILENT("silent"), DEBUG("debug", "d"), INFO("info", "i"), WARN("warn", "w", "warning"), ERROR("error", "e");

		private String[] mNames;

		private Level(String... names) {
			mNames = names;
		}

		private boolean matches(String name) {
			if (name != null) {
				String s = name.trim().toLowerCase();
				for (String n : mNames) {
					if (s.contentEquals(n)) {
						return true;
					}
				}
			}
			return false;
		}
	}


	public enum TracedTag {
		BATTERY; 

		/**
		 * For BATTERY this is "Auto.BATTERY".
		 */
		private final String TAG_NAME = TAG + "." + name();

		/**
		 * Volatile, so a change made by setTracedTags is seen by threads calling trace.
		 */
		private volatile boolean mTraced = false;


		/**
		 * When traced, the message goes to info under the tag's own name. Otherwise it goes to
		 * debug under "Auto", prefixed as "BATTERY: message".
		 */
		public void trace(String message, Object... objs) {
			final String msg = Logger.compose(message, objs);
			if (mTraced) {
				Log.i(TAG_NAME, msg);
			} else {
				Log.d(TAG, Logger.compose(name(), new Object[]{": ", msg}));
			}
		}


		private void updateTraceability(String tracedTagsUppercase) {
			// The XOR is true only when the wanted state differs from the current one, so the flag
			// flips and logs only on a change. Matching is by substring, so any string containing
			// "BATTERY" turns it on.
			if (tracedTagsUppercase.contains(name()) ^ mTraced) {
				mTraced = !mTraced;
				Logger.i(mTraced ? "Trace on tag " : "Trace off tag ", TAG_NAME);
			}
		}
	}


	private static final String TAG = "Auto";


	public static void d(String message) {
		Log.d(TAG, message);
	}


	public static void d(String message, Object... objs) {
		Log.d(TAG, compose(message, objs));
	}


	public static void d(Throwable t, String message, Object... objs) {
		Log.d(TAG, compose(message, objs), t);
	}


	public static void d(String message, Throwable t) {
		Log.d(TAG, message, t);
	}


	public static void i(String message) {
		Log.i(TAG, message);
	}


	public static void i(String message, Object... objs) {
		Log.i(TAG, compose(message, objs));
	}


	public static void i(Throwable t, String message, Object... objs) {
		Log.i(TAG, compose(message, objs), t);
	}


	public static void i(String message, Throwable t) {
		Log.i(TAG, message, t);
	}


	public static void w(String message) {
		Log.w(TAG, message);
	}


	public static void w(String message, Object... objs) {
		Log.w(TAG, compose(message, objs));
	}


	public static void w(Throwable t, String message, Object... objs) {
		Log.w(TAG, compose(message, objs), t);
	}


	public static void w(String message, Throwable t) {
		Log.w(TAG, message, t);
	}


	public static void e(String message) {
		Log.e(TAG, message);
	}


	public static void e(String message, Object... objs) {
		Log.e(TAG, compose(message, objs));
	}


	public static void e(Throwable t, String message, Object... objs) {
		Log.e(TAG, compose(message, objs), t);
	}


	public static void e(String message, Throwable t) {
		Log.e(TAG, message, t);
	}


	/**
	 * SILENT writes nothing; each other level goes to its single-message method.
	 */
	public static void log(Level level, String message) {
		switch (level) {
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
			e("Unknown error level '", level.name(), "' to write a log message '", message, "'");
			break;
		}
	}


	/**
	 * Returns the first level, in declaration order, whose names match, or null when none match or
	 * levelName is null.
	 */
	public static Level matchLogLevel(String levelName) {		
		for (Level level : Level.values()) {
			if (level.matches(levelName)) {
				return level;				
			}
		}		
		return null;
	}


	/**
	 * tracedTags must not be null. It is uppercased to compare against the uppercase enum names,
	 * making the match case-insensitive. Synchronized so each call applies one string to all tags
	 * before another call starts.
	 */
	public static synchronized void setTracedTags(String tracedTags) {
		final String tracedTagsUppercase = tracedTags.toUpperCase();
		for (TracedTag tag : TracedTag.values()) {
			tag.updateTraceability(tracedTagsUppercase);			
		}
	}


	/**
	 * The builder is obtained from RecycledStringBuilder.recycle with firstArg. The string is
	 * taken before rsb.purge() is called.
	 */
	private static String compose(String firstArg, Object[] otherArgs) {
		final RecycledStringBuilder rsb = RecycledStringBuilder.recycle(firstArg);
		StringBuilder sb = rsb.get();
		for (Object obj : otherArgs) {
			appendObject(sb, obj);
		}
		final String res = sb.toString(); 
		rsb.purge();
		return res;
	}


	/**
	 * Primitive arrays are not Object[], so they go through plain append. Any Throwable while
	 * rendering is logged and swallowed, leaving whatever text was already appended.
	 */
	private static void appendObject(StringBuilder sb, Object obj) {
		if (obj == null) {
			sb.append("null");
			return;
		} 
		try {
			if (obj instanceof Iterable) {
				appendIterable(sb, obj);
			} else if (obj instanceof Object[]) {
				Object[] arr = (Object[]) obj;
				appendIterable(sb, Arrays.asList(arr));
			} else {
				sb.append(obj);
			}
		} catch (Throwable e) {
			e("An error in Logger.appendObject()", e);
		}
	}


	/**
	 * A list of a and b becomes "{[a], [b]}", and an empty one becomes "{}".
	 */
	private static void appendIterable(StringBuilder sb, Object obj) {
		final Iterable<? extends Object> iterable = (Iterable<? extends Object>) obj;
		sb.append('{');
		final boolean hasElems = join(sb, iterable, "[", "], [");
		if (hasElems) {
			sb.append("]}");
		} else {
			sb.append('}');
		}
	}


	/**
	 * Writes startingDelimiter before the first element and middleDelimiter before each later one,
	 * with no closing delimiter. Returns whether anything was appended, so the caller can close
	 * the list.
	 */
	public static boolean join(StringBuilder sb, Iterable<? extends Object> elems, String startingDelimiter, String middleDelimiter) {		
		String delim = startingDelimiter;
		boolean empty = true;
		for (final Object arg : elems) {
			sb.append(delim);
			appendObject(sb, arg);
			delim = middleDelimiter;
			empty = false;
		}
		return !empty;
	}

	
	/**
	 * Array form of the join above, with the same delimiters and return value.
	 */
	public static boolean join(
			StringBuilder sb, Object[] elems, String startingDelimiter, String middleDelimiter) {		
		String delim = startingDelimiter;
		boolean empty = true;
		for (final Object arg : elems) {
			sb.append(delim);
			appendObject(sb, arg);
			delim = middleDelimiter;
			empty = false;
		}
		return !empty;
	}
	
}
