/*
 * Named loggers that share one static threshold: each call prefixes the logger's name to the
 * message and writes it under the logger's tag through Log.println, and setLevel changes the
 * threshold for every logger already made.
 */
package com.lanrenia.sdk.analy.util;

import android.util.Log;

/**
 * 日志输出：优先级（android.util.Log的VERBOSE到WARN）不低于level的日志写入Log。
 * level为1时全部输出，为4时只输出info和warn
 */
public final class AnalyLogger {
	private static int level = Log.INFO;

	private final String tag;
	private final String name;

	private AnalyLogger(String tag, String name) {
		this.tag = tag;
		this.name = name;
	}

	public static AnalyLogger getLogger(String tag, String name) {
		return new AnalyLogger(tag, name);
	}

	public static void setLevel(int newLevel) {
		level = newLevel;
	}

	public static int getLevel() {
		return level;
	}

	public void verbose(String msg) {
		print(Log.VERBOSE, msg);
	}

	public void debug(String msg) {
		print(Log.DEBUG, msg);
	}

	public void info(String msg) {
		print(Log.INFO, msg);
	}

	public void warn(String msg) {
		print(Log.WARN, msg);
	}

	private void print(int priority, String msg) {
		// Log priorities run VERBOSE 2, DEBUG 3, INFO 4, WARN 5, so the default INFO drops verbose
		// and debug calls until setLevel lowers the threshold.
		if (priority >= level) {
			Log.println(priority, tag, name + ": " + msg);
		}
	}
}
