/*
 * Forwards debug, error and info messages with their tag directly to android.util.Log, with no
 * filtering or formatting.
 */
package cn.allezo.meet.utils;

import android.util.Log;

/**
 * 日志工具
 */
public class Logger {

	public static void d(String tag, String msg) {
		Log.d(tag, msg);
	}

	public static void e(String tag, String msg) {
		Log.e(tag, msg);
	}

	public static void i(String tag, String msg) {
		Log.i(tag, msg);
	}
}
