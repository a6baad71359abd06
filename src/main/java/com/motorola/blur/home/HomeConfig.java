package com.motorola.blur.home;

/**
 * LOGD is not final, so it can be changed at runtime.
 */
public class HomeConfig {
	// Enables debug logging.
	public static boolean LOGD = true;
}
