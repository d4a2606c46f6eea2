/*
 * Requests one ad as JSON over HTTP, turns each returned HTML page into an APAdWebView and reports
 * the outcome through the single-event mechanism of APSingleEventHandler. startRequest builds the
 * query from APAdInfo and device data. The completed command comes back through
 * onCommandCompleted, and handleRequestAd creates one web view per html_code_N page but loads only
 * the first right away. Client callbacks move each item from Init to Loading to Loaded; once none
 * is still Loading, event 1 with code 0 is sent, a bad response or web view error sends event 1
 * with an error instead, and a user click sends event 2 with the URL. The ad rect and display
 * frame must be set before startRequest, and stopRequest tears down the command, the web views and
 * the listener.
 */
package com.admixer.core;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Rect;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.admixer.Command;
import com.admixer.Common;
import com.admixer.DisplayUtil;
import com.admixer.JSONCommand;
import com.admixer.Logger;

import java.util.ArrayList;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

class APAdLoader extends APSingleEventHandler implements Command.OnCommandCompletedListener {

	/**
	 * Parsed from the response's imp_type by getImpType; anything unknown or missing becomes
	 * FrontFull.
	 */
	enum ImpType {
		Band,
		FrontFull,
		Half
	}

	/**
	 * Only Loading holds back checkAllLoaded, so pages still in Init, which are loaded later on
	 * demand, don't delay the load event.
	 */
	enum WebViewStatus{
		Init,
		Loading,
		Loaded
	}
	
	class WebViewItem{
		APAdWebView webView;
		WebViewStatus status;
	}
	
	/**
	 * Set by startRequest and cleared by stopRequest, so a second startRequest while one is active
	 * does nothing.
	 */
	boolean isRequesting = false;
	JSONCommand jsonCommand = null;
	String sspAdNet;
	ArrayList<WebViewItem> webViewItems = new ArrayList<WebViewItem>();
	/**
	 * Once the load outcome has been sent, later page finishes send a beacon (non-banner only)
	 * instead of another load event, and web view errors are no longer reported.
	 */
	boolean isEventFired;
	JSONObject resultData;
	APAdInfo adInfo;
	Rect adRect, displayFrame;
	Context context;
	
	public APAdLoader(Context context, APAdInfo adInfo){
		this.adInfo = adInfo;
		this.context = context;
	}
	
	/**
	 * Keeps a copy, so the caller's Rect is not changed when handleRequestAd overwrites this one
	 * with the response size.
	 */
	public void setAdRect(Rect rect){
		if (rect == null)
			this.adRect = null;
		else
			this.adRect = new Rect(rect);
	}
	
	public void setDisplayFrame(Rect rect){
		if (rect == null)
			this.displayFrame = null;
		else
			this.displayFrame = new Rect(rect);		
	}
	
	/**
	 * Any failure, including resultData still being null before the response, falls back to a
	 * fixed default title.
	 */
	public String getTitle(){
		String title;
		try{
			title = resultData.getString("title");
		}catch(Throwable ex){
			title = "오늘의 추천";
		}
		return title;
	}
	
	/**
	 * For banners the height is proportion percent of the display height but at least 50 dp: a
	 * 2000 px display with proportion 5 gives 100 px, raised to 150 px where 50 dp is 150 px.
	 * Other ads use the ad rect height.
	 */
	public int getHeight(){
		int v;
		if (adInfo.isBanner){
			v = (int)(DisplayUtil.getDisplayHeight(context) * (adInfo.proportion * 0.01));
			int h = DisplayUtil.PixelFromDP(context, 50);
			if (v < h)
				v = h;
		}else{
			v = adRect.height();
		}
		return v;
	}

	public int getWidth(){
		if (adInfo.isBanner)
			return DisplayUtil.getDisplayWidth(context);
		else
			return adRect.width();
	}
	
	/**
	 * Tag 1 marks this command for onCommandCompleted, and the start time is stamped just before
	 * execute so APAdView can report the round-trip time.
	 */
	public void startRequest() {
		if (isRequesting)
			return;
		
		isRequesting = true;
		StringBuilder url = new StringBuilder(Common.AP_AD_REQUEST_URL);
		// rtb_type 2 switches to the alternate request endpoint; the rest of the query is the
		// same.
		if (adInfo.rtbType == 2)
			url = new StringBuilder(Common.AP_AD_NCPI_REQUEST_URL);
		
		url.append("?ax_key="+adInfo.appCode);
		url.append("&platform=" + Common.PLATFORM);
		url.append("&sdk=" + Common.PLATFORM);
		// Shape codes 1, 2 and 3 map to banner, interstitial and half; any other code sends no
		// ad_shape.
		if(adInfo.adShape.equals("1"))
			url.append("&ad_shape=banner");
		else if (adInfo.adShape.equals("2"))
			url.append("&ad_shape=interstitial");
		else if (adInfo.adShape.equals("3"))
			url.append("&ad_shape=half");
		
		url.append("&device_model="+ Common.getDeviceModel());
		url.append("&os_version="+ Common.getOSVersion());
		url.append("&sdk_version=1.4.7");
		url.append("&module_version=0.624");
		url.append("&network="+Common.getNetworkType(context));
		url.append("&lang=" + Locale.getDefault().getLanguage());
		
		if (adInfo.adShape.equals("2"))
			url.append(adInfo.interstitialAdType.equals(APAdInfo.InterstitialAdType.Basic) ? "&interstitial_ad_type=basic" : "&interstitial_ad_type=popup");
		else if (adInfo.adShape.equals("3"))
			url.append(adInfo.halfAdType.equals(APAdInfo.HalfAdType.Basic) ? "&half_ad_type=basic" : "&half_ad_type=popup");
		
		// Size parameters go only with banners that have an ad rect: the computed size in dp for a
		// proportional height, otherwise a fixed 320 by 50.
		if (adRect != null && adInfo.isBanner){
			if (adInfo.bannerHeight.equals("proportional")){
				url.append("&width=" + DisplayUtil.DPFromPixel(context, getWidth()));
				url.append("&height=" + DisplayUtil.DPFromPixel(context, getHeight()));
			}else{
				url.append("&width=" + "320");
				url.append("&height=" + "50");
			}
		}
		
		// The advertising id is sent only when available, while udid_use is always sent: 0 when ad
		// tracking is limited, 1 otherwise.
		String adId = Common.getAndroidAdId(context);
		if(adId != null){
			url.append("&udid=" + adId);
		}
		
		if(Common.getAdIdLimited()){
			url.append("&udid_use=" + "0");
		} else {
			url.append("&udid_use=" + "1");
		}
				
		url.append("&carrier=" + Common.getCarrier(context));
		url.append("&pack_name=" + Common.getPacakageName(context));
	
		jsonCommand = new JSONCommand(context, url.toString());
		jsonCommand.setOnCommandResult(this);
		jsonCommand.setTag(1);
		adInfo.setAdRequestStartTime();
		jsonCommand.execute();
	}
	
	public void stopRequest() {
		if (!isRequesting)
			return;
		
		Logger.writeLog(Logger.LogLevel.Debug, "AdPack Stop Request");

		isRequesting = false;
		
		if (jsonCommand != null){
			jsonCommand.cancel();
			jsonCommand = null;
		}
		
		// Each web view is blanked, stopped (which in APAdWebView also cancels its click timer and
		// touch listener) and detached from its client, so no callback reaches this loader
		// afterwards.
		while (webViewItems.size() > 0){
			WebViewItem item = webViewItems.get(0);
			webViewItems.remove(0);
			item.webView.loadUrl("about:blank");
			item.webView.stopLoading();		
			item.webView.setWebViewClient(null);
			item.webView = null;
		}
		
		Logger.writeLog(Logger.LogLevel.Debug, "Request Stopped");
        // With the listener cleared, nothing is reported after a stop.
        singleEventListener = null;
	}
	
	public JSONObject getResultData(){
		return resultData;
	}
	
	@SuppressLint("DefaultLocale")
	public ImpType getImpType(){
		try {
			String impType = resultData.getString("imp_type").toLowerCase();
			if ("band".equals(impType))
				return ImpType.Band;
			else if ("frontfull".equals(impType))
				return ImpType.FrontFull;
			else if ("half".equals(impType))
				return ImpType.Half;
			else
				return ImpType.FrontFull;
			
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return ImpType.FrontFull;
	}
	
	/**
	 * pageIndex must be below getWebViewCount. A page in Init is loaded only when isLoadingWanted
	 * is set, from html_code_(pageIndex + 1); a page already Loading or Loaded is just returned,
	 * and a failed lookup leaves it in Init.
	 */
	public WebView getWebView(int pageIndex, boolean isLoadingWanted){
		WebViewItem item = webViewItems.get(pageIndex);
		if (isLoadingWanted && item.status == WebViewStatus.Init){
			int page = pageIndex + 1;	// 1부터 만들어져야 하기 때문.
			resultData = jsonCommand.getBody();
	
			try {
				JSONObject html = resultData.getJSONObject("html");
				loadHtmlWithWebView(item, html.getString("html_code_" + page));
			} catch (Throwable ex) {
				ex.printStackTrace();
			}
		}
		return item.webView;
	}
	
	public int getWebViewCount(){
		return webViewItems.size();
	}

	public class VideoManager{
		@JavascriptInterface
		public void onReady(){
		}
		
		public void onPlay(){
		}
		
		public void onPause(){
		}
		
		public void onEnd(){
		}
		
		public void onMute(){
		}
		
		public void onClose(String url){
		}
		
		public void onReach(){
		}
	}
	
	@Override
	public void onCommandCompleted(Command command) {
		if (command.getTag() == 1){
			adInfo.setAdRequestEndTime();
			handleRequestAd();
		}
	}

	/**
	 * Every imp type yields 1, so each pager page is one web view and handleRequestAd loads only
	 * html_code_1 up front.
	 */
	public int getPageSize(){
		int pageSize = 1;
		switch (getImpType()) {
		case Band:
			pageSize = 1;
			break;
		case FrontFull:
			pageSize = 1;
			break;
		case Half:
			pageSize = 1;
			break;
		default:
			break;
		}
		return pageSize;
	}
	
	/**
	 * A non-zero command error is passed straight on as event 1. On success ssp_adnet, width and
	 * height are required, a missing one taking the invalid-response path; positive width and
	 * height replace the ad rect, e.g. 300 and 250 make it 0, 0, 300, 250.
	 */
	void handleRequestAd() {
		int errorCode = jsonCommand.getErrorCode();
		if (errorCode == 0) {
			resultData = jsonCommand.getBody();

            try {
                // width, height
                sspAdNet = resultData.getString("ssp_adnet");
                    int resultWidth = resultData.getInt("width");
                    int resultHeight = resultData.getInt("height");

                    if (resultWidth > 0 && resultHeight > 0){
                        adRect.set(0, 0, resultWidth, resultHeight);
                    }

				JSONObject html = resultData.getJSONObject("html");
				// Pages count from 1 and stop at the first gap: html_code_1 and html_code_3 give
				// only one web view.
				int page = 1;
				int bufferingPageCount = getPageSize();
				// one web view per html_code_N entry, until the next one is missing
				while (true) {
					String htmlCode;
					try {
						htmlCode = html.getString("html_code_" + page);
						Logger.writeLog(Logger.LogLevel.Debug, "Html" + page + " : " + htmlCode);
					} catch (Throwable ex) {
						break;
					}
					// Every page gets its web view now so the pager can count them, but only the
					// first bufferingPageCount pages start loading.
					WebViewItem item = createWebViewItem();
					if (page <= bufferingPageCount){
						Logger.writeLog(Logger.LogLevel.Debug, "Initial HTML Loading");
						loadHtmlWithWebView(item, htmlCode);
					}
					page++;
				}
				// page still 1 means html_code_1 was missing, which is treated as an invalid
				// response.
				if (page == 1)
					throw new JSONException("No value for html_code_1");
			} catch (Throwable ex) {
				// A response without its fields or pages fails the load once.
				isEventFired = true;
				sendSingleEvent(1, JSONCommand.ERROR_INVALID_JSON, 0, "Invalid Response : " + ex.getMessage());
			}
		} else {
			sendSingleEvent(1, errorCode, 0, jsonCommand.getErrorMsg());
		}
	}

	@SuppressLint({ "SetJavaScriptEnabled", "NewApi" })
	WebViewItem createWebViewItem(){
		WebViewItem item = new WebViewItem();
		webViewItems.add(item);
		item.status = WebViewStatus.Init;
		item.webView = new APAdWebView(context);
		item.webView.setWebViewClient(new WebViewClient() {
			@Override
			public void onPageFinished(WebView view, String url) {
				super.onPageFinished(view, url);
				// Repeat finishes for a Loaded item are ignored. The touch listener goes on only
				// after load, so clicks are tracked only on shown content.
				WebViewItem item = findWebViewItem(view);
				if (item.status == WebViewStatus.Loaded)
					return;
				item.status = WebViewStatus.Loaded;
				
				item.webView.initOnTouchListener();	
				
				// Before the load event this may complete it; afterwards a late page, loaded by
				// the pager, sends its beacon instead, except for banners.
				if (!isEventFired)
					checkAllLoaded();
				else if (adInfo.isBanner == false)
					sendBeacon(view);
			}

			@Override
			public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
				WebViewItem item = findWebViewItem(view);
				if (item.status == WebViewStatus.Loaded)
					return;
				// A failed page counts as Loaded so it no longer holds back checkAllLoaded; the
				// error, code 2, is reported only if no load outcome was sent yet.
				item.status = WebViewStatus.Loaded;
				if (!isEventFired) {
					isEventFired = true;
					sendSingleEvent(1, 2, 0, "WebView Error");
				}
			}

			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
			    // Navigation after a recent user touch is reported as event 2 with the URL and
			    // cancelled here, and the click flag is reset so the next navigation needs a new
			    // touch; navigation without a touch returns false and loads in place.
			    APAdWebView wv = (APAdWebView)view;	    
				if (wv.wasClicked()){//클릭한 경우
                    sendSingleEvent(2, 0, 0, url);
                    wv.resetUserClick();
                }else{//클릭을 by pass시킨 경우
                    return false;
                }
				
				return true;
			}
			
		});
		
		return item;
	}

	void sendBeacon(WebView view){
		// Calls a function the ad page itself must define; it runs only for pages that finish
		// after the load event.
		view.loadUrl("javascript:Nas.setSendBeacon()");
	}
	
	void loadHtmlWithWebView(WebViewItem item, String html){
		Logger.writeLog(Logger.LogLevel.Debug, html);
		
		// Non-banner ads get a script ahead of their HTML defining Device.width and Device.height
		// as the scaled size in dp, e.g. a 300 by 500 rect at ratio 2.0 passes 600 and 1000 px to
		// DPFromPixel.
		if (!adInfo.isBanner){
			int w = adRect.width();
			int h = adRect.height();
			float ratio = getScaleRatio(w, h);
			String customCode = "<script type=\"text/javascript\">" +
					"Device = {}; Device.width = "+DisplayUtil.DPFromPixel(context, (int)(w*ratio))+";" +
					"Device.height = " + DisplayUtil.DPFromPixel(context, (int)(h*ratio))+";" +
					"</script>";
			html = customCode + html;
		}
		// Loading is set before the load starts so checkAllLoaded waits for this page; the
		// localhost base URL gives relative links in the HTML a base to resolve against.
		item.status = WebViewStatus.Loading;
		item.webView.loadDataWithBaseURL("http://localhost", html, "text/html", "utf-8", null);
	}
	
	/**
	 * Matches by reference; null when the view is no longer listed, as after stopRequest.
	 */
	WebViewItem findWebViewItem(WebView view){
		for (int i = 0; i < webViewItems.size(); i++){
			WebViewItem item = webViewItems.get(i);
			if (item.webView == view){
				return item;
			}
		}
		return null;
	}
	
	/**
	 * Items in Init are skipped, so only pages that were started must finish; with one buffered
	 * page, that page finishing fires the event.
	 */
	void checkAllLoaded(){
		
		int size = webViewItems.size();
		for (int i = 0; i < size; i++){
			WebViewItem item = webViewItems.get(i);
			if (item.status == WebViewStatus.Loading)
				return;
		}
		
		isEventFired = true;
		sendSingleEvent(1, 0);
	}
	
	/**
	 * Fits w by h inside the display frame, keeping the aspect: 300x500 (0.6) in 1080x1920
	 * (0.5625) is wider, so scale is 1080 / 300 = 3.6, reduced to 3.06 for a popup. displayFrame
	 * must be set.
	 */
	public float getScaleRatio(int w, int h){
		float goodsRatio = w * 1.0f / h;
		float baseRatio = displayFrame.width() * 1.0f / displayFrame.height();
		float scale = 1;

		if (goodsRatio > baseRatio)
			scale = displayFrame.width() * 1.0f / w;
		else
			scale = displayFrame.height() * 1.0f / h;
		
		// Popup ads are shrunk to 85% of the fitted size, the type chosen by imp type as
		// APAdPager chooses it.
		if (getImpType().equals(ImpType.Half) ? adInfo.halfAdType.equals(APAdInfo.HalfAdType.Popup)
				: adInfo.interstitialAdType.equals(APAdInfo.InterstitialAdType.Popup))
			scale = (float)(scale * 0.85);
		
		return scale;
	}
	
}
