/*
 * Static logging front end over android.util.Log. Every level goes through log, which joins the
 * varargs parts into one string, opens a nested Object[] one level deep, and adds the first
 * Throwable's stack trace. Debug output depends on HomeConfig.LOGD instead of the platform tag
 * level.
 */
package com.motorola.blur.home.util;

import android.util.Log;

import com.motorola.blur.home.HomeConfig;

/**
 * Log wrapper: the parts are joined into one message, and a Throwable among them is logged with
 * its stack trace. Debug lines follow HomeConfig.LOGD.
 */
public class Logger {

	public static boolean isLoggable(String tag, int level) {
		// Debug counts as loggable whenever HomeConfig.LOGD is on, whatever level the tag has on
		// the platform.
		return (level == Log.DEBUG && HomeConfig.LOGD) || Log.isLoggable(tag, level);
	}

	public static void d(String tag, Object... parts) {
		if (HomeConfig.LOGD) {
			log(Log.DEBUG, tag, parts);
		}
	}

	public static void i(String tag, Object... parts) {
		log(Log.INFO, tag, parts);
	}

	public static void w(String tag, Object... parts) {
		log(Log.WARN, tag, parts);
	}

	public static void e(String tag, Object... parts) {
		log(Log.ERROR, tag, parts);
	}

	private static void log(int level, String tag, Object[] parts) {
		final StringBuilder sb = new StringBuilder();
		Throwable tr = null;
		for (Object part : parts) {
			// Only the first Throwable becomes the stack trace; any later one falls through to the
			// last branch and is appended as its toString text.
			if (part instanceof Throwable && tr == null) {
				tr = (Throwable) part;
			} else if (part instanceof Object[]) {
				for (Object p : (Object[]) part) {
					sb.append(p);
				}
			} else {
				sb.append(part);
			}
		}
		String msg = sb.toString();
		if (tr != null) {
			msg = msg + '\n' + Log.getStackTraceString(tr);
		}
		Log.println(level, tag, msg);
	}
}
