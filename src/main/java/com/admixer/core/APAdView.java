/*
 * Hosts a banner ad driven by integer commands through sendCommand, creating an APAdLoader forced
 * to banner shape and listening for its single events. On a successful load it colors its
 * background, sizes and aligns the first web view and adds it; results and clicks reach the
 * listener object by reflection. The parent rect must be set before loading because the loader
 * copies it at start, and only one loader runs until stop.
 */
package com.admixer.core;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Rect;
import android.webkit.WebView;
import android.widget.RelativeLayout;

import com.admixer.DisplayUtil;
import com.admixer.Logger;

import org.json.JSONException;
import org.json.JSONObject;

public class APAdView extends RelativeLayout implements APSingleEventListener {

	APAdLoader adLoader = null;
	Rect rtParent;
	APAdInfo adInfo;
	/**
	 * Any object; it is reached only through the reflective call in fireEvent.
	 */
	Object listener;
	
	public APAdView(Context context){
		super(context);
		setBackgroundColor(Color.TRANSPARENT);
	}
	
	/**
	 * Commands: 1 listener, 2 parent rect, 3 load from JSON, 4 stop, 5 response body, 6 request
	 * time. Only 5 and 6 return a value; every other case returns null.
	 */
	public Object sendCommand(int command, Object param1, Object param2){

		switch (command){
			case 1:
				setListener(param1);
				break;
			case 2:
				setParentRect((Rect)param1);
				break;
			case 3:
				loadAd((JSONObject)param1);
				break;
			case 4:
				stop();
				break;
			case 5:
				if (adLoader != null){
					return adLoader.getResultData();
				}
				break;
			case 6:
				if (adInfo != null){
					// While a request is in flight (started, no end time yet) the answer is -1;
					// otherwise end minus start, e.g. 1000 and 1350 give 350.
					if (adInfo.adRequestStartTime > 0 && adInfo.adRequestEndTime == 0)
						return Long.toString(-1);
					else
						return Long.toString(adInfo.adRequestEndTime - adInfo.adRequestStartTime);
				}
				break;
		}
		return null;
	}
	
	
	// ################################################################################
	// ## PACKAGE
	// ################################################################################
	
	void setListener(Object listener){
		this.listener = listener;
	}

	void setParentRect(Rect rt){
		this.rtParent = rt;
	}

	/**
	 * app_code and image_mode are required; rtb_type, log_level and banner_height are optional,
	 * and proportion is read only for a proportional banner height. A parse error or a log_level
	 * outside the enum is printed and loading goes on with the fields set so far.
	 */
	void loadAd(JSONObject param){
		APAdInfo adInfo = new APAdInfo();
		adInfo.isBanner = true;
		adInfo.adShape = "1";

    	try {
    		adInfo.appCode = param.getString("app_code");
    		adInfo.imageMode = param.getInt("image_mode");
    		if (param.has("rtb_type"))
    			adInfo.rtbType = param.getInt("rtb_type");
    		
    		if (param.has("log_level")){
    			Logger.setLogLevel(Logger.LogLevel.values()[param.getInt("log_level")]);
    		}
    		
    		if (param.has("banner_height")){
    			adInfo.bannerHeight = param.getString("banner_height");
    			if (adInfo.bannerHeight.equals("proportional")){
    				if (param.has("proportion")){
    					adInfo.proportion = param.getInt("proportion");
    				}
    			}
    		}
		} catch (JSONException | ArrayIndexOutOfBoundsException e) {
			e.printStackTrace();
		}
    	
    	loadAd(adInfo);
	}
	
	void loadAd(APAdInfo adInfo){
		// A second load while a loader exists is ignored; stop must run first.
		if (adLoader != null){
			Logger.writeLog(Logger.LogLevel.Debug, "AdPack Banner Already Started");
			return;
		}
		// Banner flags are set again here, so an APAdInfo passed directly is still requested as a
		// banner.
		adInfo.isBanner = true;
		adInfo.adShape = "1";

		Logger.writeLog(Logger.LogLevel.Debug, "AdPack Banner Starting");
		this.adInfo = adInfo;
		adLoader = new APAdLoader(getContext(), adInfo);
		adLoader.setSingleEventListener(this);
		// The rect must be given before startRequest, which reads it to decide whether to send
		// size parameters.
		adLoader.setAdRect(rtParent);
		adLoader.startRequest();
		Logger.writeLog(Logger.LogLevel.Debug, "AdPack Banner Started");
	}
	
	void stop(){
		if (adLoader == null)
			return;
		Logger.writeLog(Logger.LogLevel.Debug, "AdPack Banner Stopping");
		adLoader.stopRequest();
		adLoader = null;
		// Clearing the listener leaves fireEvent nothing to call once stop returns.
		listener = null;
		removeAllViews();
		Logger.writeLog(Logger.LogLevel.Debug, "AdPack Banner Stopped");
	}
	
	void fireEvent(String eventName, int errorCode, Object errorData){
		if (listener == null)
			return;
		try {
			// Looks up the listener's public handleAdPackBannerEvent(Object, String, Integer,
			// Object), boxing the code to Integer; a missing method or a failure inside it is only
			// printed.
			listener.getClass().getMethod("handleAdPackBannerEvent", Object.class, String.class, Integer.class, Object.class).invoke(listener, this, eventName, errorCode, errorData);
		} catch (Throwable ex) {
			ex.printStackTrace();
		}
	}
	
	// ################################################################################
	// ## APSingleEventListener
	// ################################################################################
	
	@Override
	public void handleSingleEvent(int event, int param1, int param2, Object param3) {
		// Event 1 carries the load error code in param1 and a message in param3; event 2 carries
		// the clicked URL, and onClickedAd fires only if APConfig.openUrl reports success.
		switch (event){
		case 1:	// loaded
			handleLoadCompleted(param1, (String)param3);
			break;
		case 2:	// clicked
			if (APConfig.openUrl(getContext(), (String)param3))
				fireEvent("onClickedAd", 0, null);
			break;
		}
	}
	
	void handleLoadCompleted(int errorType, String errorMsg){
		if (errorType == 0){
			Logger.writeLog(Logger.LogLevel.Debug, "AdPack Banner Loaded");
			
			try{
				// ext_color is read as six hex digits RRGGBB: FF8000 gives 255, 128, 0. Any
				// failure, such as a missing key or a shorter string, keeps the transparent
				// background.
				String bgColor = adLoader.resultData.getString("ext_color");
				if (bgColor != null && bgColor.length() > 0){
					int r = Integer.parseInt(bgColor.substring(0, 2), 16);
					int g = Integer.parseInt(bgColor.substring(2, 4), 16);
					int b = Integer.parseInt(bgColor.substring(4, 6), 16);

					setBackgroundColor(Color.rgb(r, g, b));
				}
			}catch (Throwable ex){
			}
			
			int width, height;
			// adpacker or adspoon (any case) with a proportional height take the loader's full
			// size; adpacker or adspoon otherwise get full width by 50 dp; every other network
			// gets 320 by 50 dp.
			if((adLoader.sspAdNet.toLowerCase().equals("adpacker") || adLoader.sspAdNet.toLowerCase().equals("adspoon")) &&
					adLoader.adInfo.bannerHeight.equals("proportional")){
					width = adLoader.getWidth();
					height = adLoader.getHeight();
			}else{
				if(adLoader.sspAdNet.toLowerCase().equals("adpacker") || adLoader.sspAdNet.toLowerCase().equals("adspoon")){
					width = adLoader.getWidth();
				} else {
					width = DisplayUtil.PixelFromDP(getContext(), 320);
				}
				height = DisplayUtil.PixelFromDP(getContext(), 50);
			}

			LayoutParams params = new LayoutParams(width, height);
			
			// image_mode 0 aligns top, 1 centers, 2 aligns bottom; other values add no rule,
			// leaving the view at the top left.
			switch (adInfo.imageMode){
			case 0:
				params.addRule(RelativeLayout.ALIGN_PARENT_TOP);
				params.addRule(RelativeLayout.CENTER_HORIZONTAL);
				break;
			case 1:
				params.addRule(RelativeLayout.CENTER_IN_PARENT);
				break;
			case 2:
				params.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
				params.addRule(RelativeLayout.CENTER_HORIZONTAL);
				break;
			}

			// The first page already started loading in handleRequestAd, so this returns it
			// without loading again.
			WebView wv = adLoader.getWebView(0, true);
			addView(wv, params);
			fireEvent("onReceivedAd", 0, null);
		}else{
			Logger.writeLog(Logger.LogLevel.Debug, "AdPack Banner Load Failed : errorCode - " + errorType + ", errorMsg : " + errorMsg);
			fireEvent("onFailedToReceiveAd", errorType, errorMsg);
		}
	}
}
