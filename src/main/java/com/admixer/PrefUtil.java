/*
 * Reads and writes string and int values in one private SharedPreferences file named admixer,
 * fetched from the Context again on each call.
 */
package com.admixer;

import android.content.Context;
import android.content.SharedPreferences;

/** String and int values kept in the app's shared preferences. */
public class PrefUtil {

	static final String PREF_NAME = "admixer";

	static SharedPreferences prefs(Context context) {
		return context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
	}

	public static String getStrValue(Context context, String key, String defaultValue) {
		return prefs(context).getString(key, defaultValue);
	}

	public static void setStrValue(Context context, String key, String value) {
		// apply updates the in-memory values at once and writes to disk in the background, so a
		// read right after it already sees the new value.
		prefs(context).edit().putString(key, value).apply();
	}

	/**
	 * SharedPreferences.getInt throws ClassCastException when the key holds a string value.
	 */
	public static int getIntValue(Context context, String key, int defaultValue) {
		return prefs(context).getInt(key, defaultValue);
	}

	public static void setIntValue(Context context, String key, int value) {
		prefs(context).edit().putInt(key, value).apply();
	}
}
