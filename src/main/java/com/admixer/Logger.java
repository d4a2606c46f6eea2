package com.admixer;

import android.util.Log;

/** Writes to Android's log the messages at or above the set level; None writes nothing. */
public class Logger {

	/**
	 * The order must match Android's log priorities, since writeLog derives the priority from
	 * ordinal.
	 */
	public enum LogLevel {
		Verbose,
		Debug,
		Info,
		Warn,
		Error,
		None
	}

	static final String TAG = "AdMixer";
	static LogLevel logLevel = LogLevel.Warn;

	public static void setLogLevel(LogLevel level) {
		logLevel = level;
	}

	public static void writeLog(LogLevel level, String message) {
		// Ordinal order filters messages: at Warn, Info and Debug are dropped.
		if (level == LogLevel.None || level.ordinal() < logLevel.ordinal())
			return;
		// Log.VERBOSE is 2, so Verbose through Error map to priorities 2 through 6.
		Log.println(Log.VERBOSE + level.ordinal(), TAG, String.valueOf(message));
	}
}
