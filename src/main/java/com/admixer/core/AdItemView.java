/*
 * Base view for a house ad: the caller sets the listener and calls setAdInfo before startLoad, and
 * subclasses report load, failure, click and URL requests to the listener.
 */
package com.admixer.core;

import android.content.Context;
import android.view.View;
import android.widget.RelativeLayout;

import org.json.JSONObject;

/** One house ad's view: it loads the response's content and tells its listener what happened. */
public abstract class AdItemView extends RelativeLayout {

	public interface AdItemViewListener {
		void onAdLoaded(AdItemView adItemView);
		void onAdLoadFailed(AdItemView adItemView, int errorCode, String errorMessage);
		void onAdClicked(AdItemView adItemView);
		void onNeedOpenUrl(AdItemView adItemView, String url);
	}

	/**
	 * Subclasses call the listener without a null check, so it must be set before a load or a tap.
	 */
	AdItemViewListener listener;
	JSONObject adConfig;
	JSONObject adInfo;

	public AdItemView(Context context) {
		super(context);
	}

	public void setAdItemViewListener(AdItemViewListener listener) {
		this.listener = listener;
	}

	public void setAdInfo(JSONObject adConfig, JSONObject adInfo) {
		this.adConfig = adConfig;
		this.adInfo = adInfo;
	}

	public JSONObject getAdInfo() {
		return adInfo;
	}

	/**
	 * The view itself is the displayed view, so getView always returns this.
	 */
	public View getView() {
		return this;
	}

	public abstract void startLoad();

	public abstract void stopLoad();
}
