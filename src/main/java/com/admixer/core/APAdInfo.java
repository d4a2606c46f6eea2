/*
 * Holds one request's settings in package fields that other core classes fill, plus the request's
 * start and end times in epoch milliseconds. Starting a request resets the end time to 0, so 0
 * means the request has not ended. Each popup-option setter copies seven JSON keys into a new
 * option object, or clears the option when it is given null.
 */
package com.admixer.core;

import org.json.JSONObject;

/** What one AP ad request asks for, and when it started and ended. */
public class APAdInfo {

	public enum InterstitialAdType {
		Basic,
		Popup
	}

	public enum HalfAdType {
		Basic,
		Popup
	}

	String appCode;
	boolean isBanner;
	/** "1" banner, "2" full-screen, "3" half-size. */
	String adShape = "1";
	int rtbType;
	int imageMode;
	/** "proportional" sizes the banner by proportion, a percent of the display height. */
	String bannerHeight = "fixed";
	int proportion;
	int closeDelay;
	boolean isSetBackgroundAlpha;
	InterstitialAdType interstitialAdType = InterstitialAdType.Basic;
	HalfAdType halfAdType = HalfAdType.Basic;
	APAdInterstitialPopupOption adPopupOption;
	APAdHalfPopupOption halfAdPopupOption;
	long adRequestStartTime;
	long adRequestEndTime;

	void setAdRequestStartTime() {
		adRequestStartTime = System.currentTimeMillis();
		// A duration is end minus start only while end is non-zero, for example 1350 minus 1000
		// gives 350 ms; the reset keeps an earlier request's end time out of the sum.
		adRequestEndTime = 0;
	}

	void setAdRequestEndTime() {
		adRequestEndTime = System.currentTimeMillis();
	}

	void setInterstitialAdType(InterstitialAdType type) {
		interstitialAdType = type;
	}

	void setHalfAdType(HalfAdType type) {
		halfAdType = type;
	}

	void setInterstitialPopupOption(JSONObject option) {
		// A null option clears any popup option set earlier, so nothing carries over from an
		// earlier configuration.
		if (option == null) {
			adPopupOption = null;
			return;
		}
		adPopupOption = new APAdInterstitialPopupOption();
		// optString with a null fallback leaves each text or colour null when its key is absent.
		adPopupOption.leftButtonText = option.optString("left_button_text", null);
		adPopupOption.leftButtonColor = option.optString("left_button_color", null);
		adPopupOption.rightButtonText = option.optString("right_button_text", null);
		adPopupOption.rightButtonColor = option.optString("right_button_color", null);
		adPopupOption.buttonFrameColor = option.optString("button_frame_color", null);
		// optBoolean gives false for a missing key, so the back key stays enabled and the right
		// button stays off unless they are asked for.
		adPopupOption.isDisableBackKey = option.optBoolean("disable_back_key");
		adPopupOption.isUseRightButton = option.optBoolean("use_right_button");
	}

	void setHalfAdPopupOption(JSONObject option) {
		if (option == null) {
			halfAdPopupOption = null;
			return;
		}
		// This is the same key mapping as the interstitial option, but into the half-size ad's
		// option type.
		halfAdPopupOption = new APAdHalfPopupOption();
		halfAdPopupOption.leftButtonText = option.optString("left_button_text", null);
		halfAdPopupOption.leftButtonColor = option.optString("left_button_color", null);
		halfAdPopupOption.rightButtonText = option.optString("right_button_text", null);
		halfAdPopupOption.rightButtonColor = option.optString("right_button_color", null);
		halfAdPopupOption.buttonFrameColor = option.optString("button_frame_color", null);
		halfAdPopupOption.isDisableBackKey = option.optBoolean("disable_back_key");
		halfAdPopupOption.isUseRightButton = option.optBoolean("use_right_button");
	}
}
