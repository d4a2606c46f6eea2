package com.admixer.core;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import com.admixer.Logger;

class APConfig {

	/** Opens url in a viewer; false when nothing could open it. */
	static boolean openUrl(Context context, String url) {
		try {
			Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
			// NEW_TASK lets a context that is not an activity start the viewer.
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			context.startActivity(intent);
			return true;
		} catch (Throwable e) {
			Logger.writeLog(Logger.LogLevel.Warn, "Can't open " + url + " : " + e);
			return false;
		}
	}
}
