/*
 * Loads getContent into a WebView that has JavaScript and DOM storage on, with localhost as its
 * base URL. Whichever comes first, page finished or error, is reported once; the loadReported flag
 * guards it. startLoad clears the flag and stopLoad sets it, so callbacks that arrive late are
 * ignored.
 */
package com.admixer.core;

import android.annotation.SuppressLint;
import android.content.Context;
import android.webkit.WebView;
import android.webkit.WebViewClient;

/**
 * A house ad of ad_shape "2": the response's html page in a web view. A link that the user follows
 * goes to the listener to open.
 */
public class RichAdView extends AdItemView {

	WebView webView;
	/**
	 * Set once a result has been reported or loading has stopped; a later finish or error is then
	 * dropped.
	 */
	boolean loadReported;

	@SuppressLint("SetJavaScriptEnabled")
	public RichAdView(Context context) {
		super(context);
		webView = new WebView(context);
		webView.getSettings().setJavaScriptEnabled(true);
		webView.getSettings().setDomStorageEnabled(true);
		webView.setWebViewClient(new WebViewClient() {
			@Override
			public void onPageFinished(WebView view, String url) {
				if (loadReported)
					return;
				loadReported = true;
				listener.onAdLoaded(RichAdView.this);
			}

			@Override
			public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
				if (loadReported)
					return;
				loadReported = true;
				listener.onAdLoadFailed(RichAdView.this, errorCode, description);
			}

			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				listener.onNeedOpenUrl(RichAdView.this, url);
				// Returning true keeps the web view from navigating; the listener decides how to
				// open the URL.
				return true;
			}
		});
		addView(webView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
	}

	/**
	 * RTBAdView wraps this html in a full page with no margins.
	 */
	String getContent() {
		return adInfo.optString("html");
	}

	@Override
	public void startLoad() {
		loadReported = false;
		// The base URL gives relative links and scripts an origin of localhost.
		webView.loadDataWithBaseURL("http://localhost", getContent(), "text/html", "utf-8", null);
	}

	@Override
	public void stopLoad() {
		loadReported = true;
		webView.stopLoading();
	}
}
