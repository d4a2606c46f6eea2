package com.admixer;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.provider.Settings;
import android.telephony.TelephonyManager;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

/**
 * The platform name, the request URLs and the device facts that the requests send. All URLs are
 * built from one ad-server address: the system property admixer.server, or setAdServer.
 */
public class Common {

	public static final String PLATFORM = "android";

	public static String AP_AD_REQUEST_URL;
	public static String AP_AD_NCPI_REQUEST_URL;
	public static String HOUSE_AD_IMPRESS_URL;
	public static String HOUSE_AD_CLICK_URL;

	static {
		// Used when the admixer.server property is unset.
		setAdServer(System.getProperty("admixer.server", "http://localhost:8080"));
	}

	public static void setAdServer(String address) {
		AP_AD_REQUEST_URL = address + "/ap/request";
		AP_AD_NCPI_REQUEST_URL = address + "/ap/ncpi_request";
		HOUSE_AD_IMPRESS_URL = address + "/house/impress";
		HOUSE_AD_CLICK_URL = address + "/house/click";
	}

	/**
	 * Stays true until getAndroidAdId reads a non-empty id.
	 */
	static boolean adIdLimited = true;

	/**
	 * null is sent as "". Spaces become "+", so a model "Nexus 5" is sent as "Nexus+5".
	 */
	static String encode(String value) {
		try {
			return URLEncoder.encode(value == null ? "" : value, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			return "";
		}
	}

	public static String getDeviceModel() {
		return encode(Build.MODEL);
	}

	public static String getOSVersion() {
		return encode(Build.VERSION.RELEASE);
	}

	/** "wifi", "mobile", another connection's type name, or "none". */
	public static String getNetworkType(Context context) {
		try {
			ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
			NetworkInfo info = cm.getActiveNetworkInfo();
			if (info == null || !info.isConnected())
				return "none";
			if (info.getType() == ConnectivityManager.TYPE_WIFI)
				return "wifi";
			if (info.getType() == ConnectivityManager.TYPE_MOBILE)
				return "mobile";
			// Any other connected type is lowercased, so "ETHERNET" gives "ethernet".
			return encode(info.getTypeName().toLowerCase());
		} catch (Throwable e) {
			return "none";
		}
	}

	public static String getCarrier(Context context) {
		try {
			TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
			return encode(tm.getNetworkOperatorName());
		} catch (Throwable e) {
			return "";
		}
	}

	public static String getPacakageName(Context context) {
		return encode(context.getPackageName());
	}

	/**
	 * The device's ANDROID_ID, or null when it has none; getAdIdLimited then reports true until an
	 * id is found.
	 */
	public static String getAndroidAdId(Context context) {
		String id = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
		// An empty id counts the same as none.
		adIdLimited = id == null || id.length() == 0;
		return adIdLimited ? null : encode(id);
	}

	public static boolean getAdIdLimited() {
		return adIdLimited;
	}
}
