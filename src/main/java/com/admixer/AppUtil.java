package com.admixer;

import android.content.Context;

public class AppUtil {

	/** This app's version code, or 0 when it can't be read. */
	public static int getAppVersionCode(Context context) {
		try {
			// Any failure, such as the package not being found, gives 0.
			return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode;
		} catch (Exception e) {
			return 0;
		}
	}
}
