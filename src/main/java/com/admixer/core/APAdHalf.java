/*
 * Runs one half-screen interstitial ad at a time: it loads the ad through APAdLoader, shows it in
 * a translucent Dialog that holds an APAdPager and its buttons, and reports progress to a listener
 * found by reflection. Callers drive it through sendCommand, normally set listener, load, then
 * display once the listener hears onReceviedAd. The loader answers through handleSingleEvent, and
 * a successful load sets hasAd, which displayAd consumes. Every close path (close button, popup
 * buttons, dialog cancel or dismiss, loader event 4) goes through closeDialog, which fires
 * onClosedAd at most once and then calls stop to restore orientation and tear everything down.
 */
package com.admixer.core;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.StateListDrawable;
import android.os.Build;
import android.util.StateSet;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.admixer.Command;
import com.admixer.DelayedCommand;
import com.admixer.DisplayUtil;
import com.admixer.Logger;
import com.admixer.Logger.LogLevel;

import org.json.JSONException;
import org.json.JSONObject;

import java.lang.reflect.Method;

/**
 * Acts as its own dialog cancel/dismiss listener, as the callback for the delayed close-button
 * command, and as the single-event listener of its APAdLoader.
 */
public class APAdHalf implements DialogInterface.OnCancelListener, DialogInterface.OnDismissListener, Command.OnCommandCompletedListener, APSingleEventListener {
	/**
	 * Command codes for sendCommand; CMD_LOAD_AD expects an Activity in param1 and a JSONObject of
	 * options in param2.
	 */
	final static int CMD_SET_LISTENER = 1;
	final static int CMD_LOAD_AD = 2;
	final static int CMD_STOP = 3;
	final static int CMD_DISPLAY_AD = 4;
	final static int CMD_GET_RESULT_DATA = 5;
	final static int CMD_GET_LATENCY = 6;
	
	/**
	 * Tag that lets onCommandCompleted recognise the delayed command that reveals the close
	 * button.
	 */
	final static int TAG_SHOW_CLOSE_BUTTON = 1;
	
	Activity activity = null;
	Object listener = null;
	
	APAdInfo adInfo = null;
	Dialog dialog = null;
	APAdPager adPager = null;
	
	APAdLoader adLoader = null;
	
	/**
	 * Returns a Boolean for CMD_DISPLAY_AD, a String for CMD_GET_LATENCY, the loader's result data
	 * for CMD_GET_RESULT_DATA, and null for every other case, including when no ad has been
	 * loaded.
	 */
	public Object sendCommand(int command, Object param1, Object param2)
	{
		switch(command)
		{
			case CMD_SET_LISTENER :
				setListener(param1);
				break;
			case CMD_LOAD_AD :
				loadAd((Activity)param1, (JSONObject)param2);
				break;
			case CMD_STOP :
				stop();
				break;
			case CMD_DISPLAY_AD :
				return displayAd();
				
			case CMD_GET_RESULT_DATA :
				if (adLoader != null)
				{
					return adLoader.getResultData();
				}
	
				break;
				
	        case CMD_GET_LATENCY :
	        	if (adInfo != null)
	        	{
			        // A request that started but has not ended reports "-1". Otherwise the result
			        // is end minus start, so a start of 1000 and an end of 1350 gives "350", and a
			        // request that never started gives "0".
			        if (adInfo.adRequestStartTime > 0 && adInfo.adRequestEndTime == 0) {
			            return Long.toString(-1);
			        } else {
		                return Long.toString(adInfo.adRequestEndTime - adInfo.adRequestStartTime);
		            }
	        		
	        	}
	        	break;
		}

		return null;
	}
	
	void setListener(Object listener)
	{
		this.listener = listener;
	}
	
	/**
	 * Looks up a public handleAdPackHalfAdEvent(Object, String, Integer, Object) on the listener's
	 * runtime class and passes this instance as the first argument; errorCode is boxed to Integer
	 * to match. A missing method or an exception inside the handler is printed and swallowed, so
	 * the caller never sees it.
	 */
	void fireEvent(String event, int errorCode, Object data)
	{
		if (listener == null) return;
		
		try {
			Method method = listener.getClass().getMethod("handleAdPackHalfAdEvent", 
								new Class[] {
									Object.class,
									String.class,
									Integer.class,
									Object.class,
								});

			method.invoke(listener,  new Object[] { 
									this,
									event,
									errorCode,
									data,
									});
		} catch (Throwable exception)
		{
			exception.printStackTrace();
		}
	}
	
	/**
	 * Points at the instance from loadAd until stop, and is shared by all instances.
	 */
	static APAdHalf currentHalfAd = null;
	
	void loadAd(Activity activity, JSONObject options)
	{
    	// Options are applied in order inside one try block, so the first bad or missing key skips
    	// the rest. The ad is still requested with whatever was set before that point.
    	APAdInfo adInfo = new APAdInfo();
        adInfo.isBanner = false;
    	adInfo.adShape = "3";
    	
    	try {
    		// Required key; without it a JSONException ends option parsing before any other option
    		// is read.
    		adInfo.appCode = options.getString("app_code");
    		adInfo.closeDelay = 0;
    		
    		if (options.has("rtb_type"))
    			adInfo.rtbType = options.getInt("rtb_type");
    		     		
    		if (options.has("close_delay"))
    			adInfo.closeDelay = options.getInt("close_delay");
    		if (options.has("log_level"))
    			Logger.setLogLevel(LogLevel.values()[options.getInt("log_level")]);
    		if (options.has("use_background_alpha"))
    			adInfo.isSetBackgroundAlpha = options.getBoolean("use_background_alpha");
			if (options.has("half_ad_type")) {
	    		// Also an ordinal index, into HalfAdType.values(), and an out-of-range value is
	    		// caught the same way.
	    		APAdInfo.HalfAdType halfAdType = APAdInfo.HalfAdType.values()[options.getInt("half_ad_type")];
	    		if (halfAdType  != null) adInfo.setHalfAdType(halfAdType);

				// The popup option is read only when half_ad_type selects Popup. When the key is
				// absent, an empty option gives the default buttons and colors.
				if (adInfo.halfAdType.equals(APAdInfo.HalfAdType.Popup)) 
					adInfo.setHalfAdPopupOption(options.has("popup_option") ? options.getJSONObject("popup_option"): new JSONObject());
			}
	    	
    	} catch (JSONException | ArrayIndexOutOfBoundsException exception)
    	{
    		exception.printStackTrace();
    	}
    	
    	loadAd(activity, adInfo);
	}
	
	/**
	 * Refuses a second load while a loader exists; stop clears adLoader on the UI thread, after
	 * which a new load is accepted.
	 */
	void loadAd(Activity activity, APAdInfo adInfo)
	{
		if (adLoader != null)
		{
			Logger.writeLog(LogLevel.Debug, "AdPack HalfAd Already Loaded (2)");
			return;
		}

		this.adInfo = adInfo;
		// Applied again here so an APAdInfo passed straight to this overload is also forced to the
		// non-banner half shape.
		adInfo.isBanner = false;
		adInfo.adShape = "3";
		this.activity = activity;
		
		adLoader = new APAdLoader(activity.getApplicationContext(), adInfo);
		adLoader.setSingleEventListener(this);

		currentHalfAd = this;
		
    	// The visible window area is captured before the request and shared with the loader and,
    	// later, with APAdPager.
    	displayFrame = new Rect();
		activity.getWindow().getDecorView().getWindowVisibleDisplayFrame(displayFrame);

		// The loader always gets a fixed 300x250 ad rectangle.
		Rect adRect = new Rect(0, 0, 300, 250);
		
		adLoader.setAdRect(adRect);
		adLoader.setDisplayFrame(displayFrame);
		adLoader.startRequest();
	}
	
    /**
     * hasAd is true only between a successful load and the next displayAd, so each load can be
     * displayed once. closeFired starts true so a close before display fires no onClosedAd. The
     * value -100 means no orientation has been saved, and stop restores only a saved value.
     */
    boolean hasAd = false;
    boolean closeFired = true;
    int lastOrientation = -100;
	
    @SuppressLint("InlinedApi")
	boolean displayAd()
	{	
		Logger.writeLog(LogLevel.Debug, "AdPack HalfAd try to display");
		
		if (hasAd == false)
		{
			Logger.writeLog(LogLevel.Debug, "AdPack HalfAd has no ad");
			return false;
		}
		
		// Cleared before building the dialog so a repeated displayAd call returns false.
		hasAd = false;
		
        lastOrientation = activity.getRequestedOrientation();
        // 화면 회전을 막아준다.
        activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        
		dialog = createAdDialog(adLoader);
		if(adInfo.isSetBackgroundAlpha)
		{
			ColorDrawable colorDrawable = new ColorDrawable(Color.BLACK);
			// Alpha 150 of 255 gives a partly see-through black behind the ad.
			colorDrawable.setAlpha(150);
			dialog.getWindow().setBackgroundDrawable(colorDrawable);
		}

        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.GINGERBREAD_MR1)
        {
        	dialog.getWindow().setFlags(WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED, WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED);
        }
        
		// 하프팝업인 경우 backkey 비활성화 여부 확인
		
		if(adLoader.adInfo.halfAdType.equals(APAdInfo.HalfAdType.Popup) && adLoader.adInfo.halfAdPopupOption != null)
		{
			Logger.writeLog(LogLevel.Debug, "AdPack HalfAd DisableBackKey : " + String.valueOf(adLoader.adInfo.halfAdPopupOption.isDisableBackKey));
			// With isDisableBackKey true the dialog is not cancelable, so the back key cannot
			// close a popup.
			dialog.setCancelable(!adLoader.adInfo.halfAdPopupOption.isDisableBackKey);
		}
		
		dialog.show();

		// Armed only after show, so the first close from here on fires onClosedAd.
		closeFired = false;
		fireEvent("onDisplayedAd", 0, null);
		
		int webViewCount = adLoader.getWebViewCount();
		int totalSize = adLoader.getPageSize();
		
		// Sends a beacon for the first min(pageSize, webViewCount) web views; with 3 pages and 2
		// web views, only indices 0 and 1 are sent.
		for(int i = 0; i < totalSize; ++i)
		{
			if(i == webViewCount) break;
			sendBeacon(adLoader.webViewItems.get(i).webView);
		}

		Logger.writeLog(LogLevel.Debug, "AdPack HalfAd displayed");
		
		return true;
	}
	
	void sendBeacon(final WebView view)
	{   
		if (adLoader == null) return;
		adLoader.sendBeacon(view);
	}
	
	void stop()
	{
		if (adLoader == null) return; // 중복 호출 방지
		
	    // Restores the orientation saved by displayAd; errors from the activity are ignored so
	    // teardown continues.
	    if (activity != null && lastOrientation != -100)
	    {
	        try {
	            activity.setRequestedOrientation(lastOrientation);
	        } catch (Throwable t) { }
	    }
		
		Logger.writeLog(LogLevel.Debug, "AdPack HalfAd stopped");
		
		// The loader is stopped and cleared on the UI thread. Until that runnable runs, adLoader
		// is still non-null.
		if (activity != null)
			activity.runOnUiThread(new Runnable() {

				@Override
				public void run() {
					adLoader.stopRequest();
					adLoader = null;
					APAdHalf.this.activity = null;
				}
				
			});
		
		adInfo = null;
		hasAd = false;
		
		if (dialog != null)
		{
			// Listeners are removed before dismiss so the dismiss does not call onDismiss, and
			// through it closeDialog and stop, again.
			dialog.setOnCancelListener(null);
			dialog.setOnDismissListener(null);
			dialog.dismiss();
			
			dialog = null;
		}
		
		// Cancelling the pending command keeps it from touching the close button after teardown.
		if (showCloseCommand != null)
		{
			showCloseCommand.cancel();
			showCloseCommand = null;
		}
		
		// With the listener gone, fireEvent does nothing and handleLoadCompleted returns early, so
		// no events reach the caller after stop.
		listener = null;
		currentHalfAd = null;
	}
	
	Rect displayFrame = null;
	
	/**
	 * Event 1 means load finished, with the error message in param2; event 2 means the ad was
	 * clicked, with the URL in param2; event 4 asks to close. Other ids and param1 are ignored.
	 */
	@Override
	public void handleSingleEvent(int eventId, int errorCode, int param1,
			Object param2) {
		switch(eventId)
		{
			case 1 :
				handleLoadCompleted(errorCode, (String)param2);
				break;
			case 2 :
				APConfig.openUrl(activity, (String)param2);
				fireEvent("onClickedAd", 0, null);
				break;
			case 4 :
				closeDialog();
				break;
		}
	}
	
	void handleLoadCompleted(int errorCode, String errorMessage)
	{
		// Without a listener the result is dropped and hasAd stays false, so displayAd will then
		// report no ad.
		if (listener == null) return;
		
		if (errorCode == 0)
		{
			Logger.writeLog(LogLevel.Debug, "AdPack HalfAd received ad");
			hasAd = true;
			
			// Listeners receive the event name exactly as written here and must compare against
			// the same string.
			fireEvent("onReceviedAd", 0, null);	
		}
		else
		{
			Logger.writeLog(LogLevel.Debug, "AdPack HalfAd failed to receive ad");
			fireEvent("onFailedToReceiveAd", errorCode, errorMessage);	
		}
	}

	@Override
	public void onCancel(DialogInterface dialog) {
		Logger.writeLog(LogLevel.Debug, "AdPack HalfAd dialog canceled");
		closeDialog();
	}
	
	/**
	 * Fires onClosedAd only if the ad was displayed and not yet reported closed, then always tears
	 * down through stop.
	 */
	void closeDialog() {
		if (closeFired == false)
		{
			closeFired = true;
			fireEvent("onClosedAd", 0, null);
		}

		stop();
	}
	
	@Override
	public void onDismiss(DialogInterface dialog) {
		Logger.writeLog(LogLevel.Debug, "AdPack HalfAd dialog dismissed");
		closeDialog();
	}
	
	/**
	 * Non-null only while the close-button delay is pending.
	 */
	DelayedCommand showCloseCommand = null;
	ImageButton closeButton = null;
	
	Dialog createAdDialog(APAdLoader adLoader)
	{
		// The dialog is also stored in the field here because the layout builders and the close
		// logic read it.
		dialog = new Dialog(activity, android.R.style.Theme_Translucent_NoTitleBar);
		Context context = activity.getApplicationContext();
		dialog.setOnDismissListener(this);
		dialog.setOnCancelListener(this);
		
		adPager = new APAdPager(context, displayFrame);
		adPager.setAdLoader(adLoader);
		
		// Only the Half impression type gets a layout; any other type yields null content.
		RelativeLayout pagerLayout = createControlLayout(adLoader.getImpType(), adPager);
		
		dialog.setContentView(pagerLayout, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
		
		// Only the Basic layout creates closeButton, so a close delay has an effect only there;
		// the button stays hidden until onCommandCompleted runs.
		if (adInfo.closeDelay != 0)
		{
			if (closeButton != null) {
				closeButton.setVisibility(View.INVISIBLE);

				showCloseCommand = new DelayedCommand(adInfo.closeDelay);
				showCloseCommand.setTag(TAG_SHOW_CLOSE_BUTTON);
				showCloseCommand.setOnCommandResult(this);
				showCloseCommand.execute();
				
			}
		}

		// Runs after the layout has set nextView, so the next button starts visible only when the
		// pager has a further page.
		checkControlState();
		return dialog;
	}
	
	RelativeLayout createControlLayout(APAdLoader.ImpType impType, APAdPager adPager)
	{
		Context context = activity.getApplicationContext();
		RelativeLayout relativeLayout = new RelativeLayout(context);
		// Basic gets the plain layout with a corner close button, and every other type gets the
		// popup layout with a button strip.
		boolean isBasicType = adPager.adLoader.adInfo.halfAdType.equals(APAdInfo.HalfAdType.Basic);
		
		switch(impType)
		{
			case Half :
					if(isBasicType)
						makeHalfControlLayout(relativeLayout, adPager);
					else
						makeHalfPopupControlLayout(relativeLayout, adPager);
					break;
				
		default :
			relativeLayout = null;
		}
		
		return relativeLayout;
	}
	
	ImageButton createCloseButton(boolean isHalf)
	{
        ImageButton button = new ImageButton(activity.getApplicationContext());

        BitmapDrawable drawable = null;
        
        // Above API 4 the Resources-aware BitmapDrawable constructor is used so the image is
        // scaled for screen density.
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.DONUT)
        {
        	drawable = new BitmapDrawable(activity.getApplicationContext().getResources(),
        			isHalf ? ImageResource.getHalfCloseButtonImage() : ImageResource.getCloseButtonImage());
        }
        else
        {
        	drawable = new BitmapDrawable(isHalf ? ImageResource.getHalfCloseButtonImage() : ImageResource.getCloseButtonImage());
        }
        
        // SRC_IN recolours every opaque pixel of the image to grey while keeping its shape.
        drawable.setColorFilter(Color.parseColor("#a4a4a4"), PorterDuff.Mode.SRC_IN);
        
        button.setBackgroundColor(Color.TRANSPARENT);
        button.setImageDrawable(drawable);
        button.setScaleType(ImageView.ScaleType.FIT_XY);
        button.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				closeDialog();
			}
		});

        return button;
    }
	
	@SuppressLint("NewApi")
	Button createNextButton(boolean isHalf)
	{
		Button button = new Button(activity.getApplicationContext());
        BitmapDrawable drawable = null;

        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.DONUT)
            drawable = new BitmapDrawable(activity.getApplicationContext().getResources(),
            		isHalf ? ImageResource.getHalfNextButtonImage() : ImageResource.getNextButtonImage());
        else
            drawable = new BitmapDrawable(isHalf ? ImageResource.getHalfNextButtonImage() : ImageResource.getNextButtonImage());
        
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1)
        	button.setBackground(drawable);
        else
        	button.setBackgroundDrawable(drawable);
        
        button.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				next();
			}
		});

        return button;
	}
	
	View nextView = null;
	
	/**
	 * Moves the pager forward, then re-checks whether another page remains so the next button can
	 * hide on the last page.
	 */
	void next()
	{
		adPager.next();
		checkControlState();
	}
	
	void checkControlState()
	{
		// INVISIBLE rather than GONE keeps the button's space, so the layout does not shift.
		if (nextView != null)
		{
			if (adPager.canNext())
				nextView.setVisibility(View.VISIBLE);			
			else
				nextView.setVisibility(View.INVISIBLE);
		}
	}
	
	void makeHalfControlLayout(RelativeLayout parent, APAdPager adPager)
	{
		float scale = adPager.getScaleRatio(adPager.adLoader.getImpType());

		// The frame is the pager's goods size times its scale, so a 300x250 goods size at scale 2
		// gives a 600x500 frame centred on screen.
		int width = (int)(adPager.goodsWidth * scale);
		int height = (int)(adPager.goodsHeight * scale);

		Context context = parent.getContext();
		
		RelativeLayout contentFrameLayout = new RelativeLayout(context);
		RelativeLayout.LayoutParams contentFrameLP = new RelativeLayout.LayoutParams(width, height);
		contentFrameLP.addRule(RelativeLayout.CENTER_IN_PARENT);
		
		parent.addView(contentFrameLayout, contentFrameLP);
		
		Configuration configuration = context.getApplicationContext().getResources().getConfiguration();
		int screenLayout = configuration.screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK;
		
		float cf;
		
		// Size factor for padding and the close image: normal screens 1, large 1.5, anything
		// bigger 2, and small or undefined sizes 1.
		switch(screenLayout) {
		case Configuration.SCREENLAYOUT_SIZE_NORMAL :
			cf = 1.0f;
			break;
			
		case Configuration.SCREENLAYOUT_SIZE_LARGE :
			cf = 1.5f;
			break;
			
		default :
			if (screenLayout > Configuration.SCREENLAYOUT_SIZE_LARGE)
				cf = 2.0f;
			else
				cf = 1.0f;
			break;
		}

		contentFrameLayout.addView(adPager, new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT));
		
		// On a large screen (cf 1.5) these come to 22, 7, 7 and 22 dp after the int cast, so the
		// close button's touch area reaches further left and down than the image itself.
		int leftPadding = DisplayUtil.PixelFromDP(context, (int)(15 * cf));
		int rightPadding = DisplayUtil.PixelFromDP(context, (int)(5 * cf));
		int topPadding = DisplayUtil.PixelFromDP(context, (int)(5 * cf));
		int bottomPadding = DisplayUtil.PixelFromDP(context, (int)(15 * cf));
		
		// Close Button Layout: 20dp image plus padding
		int crossButtonWidth = DisplayUtil.PixelFromDP(context, (int)(20 * cf)) + leftPadding + rightPadding;
		int crossButtonHeight = DisplayUtil.PixelFromDP(context, (int)(20 * cf)) + topPadding + bottomPadding;
		RelativeLayout.LayoutParams crossButtonLP = new RelativeLayout.LayoutParams(crossButtonWidth, crossButtonHeight);
		crossButtonLP.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
		
		closeButton = createCloseButton(false);
		closeButton.setPadding(leftPadding, topPadding, rightPadding, bottomPadding);
		contentFrameLayout.addView(closeButton, crossButtonLP);
		
		// Next Button
		Button nextButton = createNextButton(false);
		
		// The next button is a square of 126*scale lifted by 62*scale from the bottom; at scale 2
		// that is 252 px with a 124 px margin.
		int nextButtonSize = (int)(126 * scale);
		RelativeLayout.LayoutParams nextButtonLP = new RelativeLayout.LayoutParams(nextButtonSize, nextButtonSize);
		nextButtonLP.addRule(RelativeLayout.CENTER_HORIZONTAL);
		nextButtonLP.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
		
		nextButtonLP.setMargins(0, 0, 0, (int)(124 * scale / 2));
		contentFrameLayout.addView(nextButton, nextButtonLP);
		nextView = nextButton;		
	}
	/**
	 * Popup layout: the ad area with a button strip under it. This reads halfAdPopupOption without
	 * a null check; loading a Popup type always sets it.
	 */
	void makeHalfPopupControlLayout(RelativeLayout parent, APAdPager adPager) 
	{
		Logger.writeLog(LogLevel.Debug, "AdPack HalfAd Popup");
		Context context = parent.getContext();
		
		float scale = adPager.getScaleRatio(adPager.adLoader.getImpType());
		int width = (int)(adPager.goodsWidth * scale);
		int adHeight = (int)(adPager.goodsHeight * scale);
		// The button strip starts at 12% of the ad height and is raised below to at least 55*cf in
		// DisplayUtil's DP units.
		int buttonHeight = (int)(adHeight * 0.12);
		
		Configuration configuration = context.getApplicationContext().getResources().getConfiguration();
		int screenLayout = configuration.screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK;
		
		float cf = 1.0f;
		
		switch(screenLayout) {
		case Configuration.SCREENLAYOUT_SIZE_NORMAL :
			cf = 1.0f;
			break;
			
		case Configuration.SCREENLAYOUT_SIZE_LARGE :
			cf = 1.5f;
			break;
			
		default :
			if (screenLayout > Configuration.SCREENLAYOUT_SIZE_LARGE)
				cf = 2.0f;
			else
				cf = 1.0f;
			break;
		}
						
		if(DisplayUtil.DPFromPixel(context, buttonHeight) < 55*cf){
			buttonHeight = DisplayUtil.PixelFromDP(context, 55*cf);
		}
		
		RelativeLayout adPanelLayout = new RelativeLayout(context);
		// The panel is tall enough for the ad plus the strip, so the strip sits under the ad
		// instead of over it.
		RelativeLayout.LayoutParams adPanelLP = new RelativeLayout.LayoutParams(width, adHeight + buttonHeight);
		adPanelLP.addRule(RelativeLayout.CENTER_IN_PARENT);
		parent.addView(adPanelLayout, adPanelLP);
		
		RelativeLayout contentFrameLayout = new RelativeLayout(context);
		// Alpha 204 of 255 gives a mostly opaque black frame.
		contentFrameLayout.setBackgroundColor(Color.argb(204, 0, 0, 0));
		
		LinearLayout.LayoutParams contentFrameLP = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
		
		contentFrameLP.weight = 1f;
		contentFrameLP.setMargins(0, 0, 0, 0);

		adPanelLayout.addView(contentFrameLayout, contentFrameLP);
		
		contentFrameLayout.addView(adPager, new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, adHeight));
		
		// Next Button
		Button nextButton = createNextButton(false);
		
		int nextButtonSize = (int)(126 * scale);
		RelativeLayout.LayoutParams nextButtonLP = new RelativeLayout.LayoutParams(nextButtonSize, nextButtonSize);
		nextButtonLP.addRule(RelativeLayout.CENTER_HORIZONTAL);
		nextButtonLP.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
		
		// The margin adds the strip height so the next button stays above the button strip.
		nextButtonLP.setMargins(0, 0, 0, (int)((buttonHeight + (124 * scale)/2)));
		contentFrameLayout.addView(nextButton, nextButtonLP);
		nextView = nextButton;
		
		// 하프팝업 버튼 부분 설정
		
		RelativeLayout buttonPanelLayout = new RelativeLayout(context);
		buttonPanelLayout.setBackgroundColor(adPager.adLoader.adInfo.halfAdPopupOption.getButtonFrameColor());
		
		RelativeLayout.LayoutParams buttonPanelLP = new RelativeLayout.LayoutParams(width, buttonHeight);
		buttonPanelLP.addRule(RelativeLayout.CENTER_HORIZONTAL);
		buttonPanelLP.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
		buttonPanelLP.setMargins(0, 0, 0, 0);
		
		contentFrameLayout.addView(buttonPanelLayout, buttonPanelLP);

		// 활성화 버튼 종류에 따라... 크기 변경
		
		int buttonInset = (int)(20 * scale);
		
		if(!adPager.adLoader.adInfo.halfAdPopupOption.isUseRightButton)
		{
			width += 60;
			buttonInset = width / 4;
		}
		
		LinearLayout linearLayout = new LinearLayout(context);
		linearLayout.setOrientation(LinearLayout.HORIZONTAL);
		// Fixed 20 px top and bottom padding inside the strip, not scaled.
		linearLayout.setPadding(buttonInset, 20, 0, 20);
		
		RelativeLayout.LayoutParams linearLayoutLP = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
		buttonPanelLayout.addView(linearLayout, linearLayoutLP);
		
		// Left (Cancel) 버튼 생성
		Button button = createColorButton(context, scale, scale, adPager.adLoader.adInfo.halfAdPopupOption.getLeftbuttonText(), adPager.adLoader.adInfo.halfAdPopupOption.getLeftButtonColor(), false);
		button.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View view) {
				fireEvent("onLeftButtonClicked", 0, null);
				closeDialog();						
			}
		});
		
		// Width 0 with weight 1 splits the row evenly; the right button reuses these params, so
		// both buttons are the same size.
		LinearLayout.LayoutParams buttonLP = new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.MATCH_PARENT);
		buttonLP.weight = 1.0f;
		buttonLP.setMargins(0, 0, buttonInset, 0);
		
		linearLayout.addView(button, buttonLP);
		
		// Right 버튼 생성
		if(adPager.adLoader.adInfo.halfAdPopupOption.isUseRightButton)
		{
			button = createColorButton(context, scale, scale, adPager.adLoader.adInfo.halfAdPopupOption.getRightbuttonText(), adPager.adLoader.adInfo.halfAdPopupOption.getRightButtonColor(), false);
			button.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View view) {
					fireEvent("onRightButtonClicked", 0, null);
					closeDialog();						
				}
			});
			
			linearLayout.addView(button, buttonLP);
		}
	}
	/**
	 * Builds a gradient button that flips its gradient direction while pressed. The stroke width
	 * and corner radius come from cfHeight alone, so cfWidth is unused; enableBlackBorder gives a
	 * black stroke in place of the darker shade.
	 */
	@SuppressLint("NewApi")
	Button createColorButton(Context context, float cfHeight, float cfWidth, String text, int buttonColor, boolean enableBlackBorder)
	{
		// Only cfHeight sets stroke and corner size, so at scale 2 the stroke is 6 px and the
		// radius 12 px.
		float scale = cfHeight;
		
		// The top of the gradient is lighter (1.36) and the bottom darker (0.88) than the base
		// colour; the pressed state below swaps them.
		int colorStart = DisplayUtil.setColorBrightness(buttonColor, 1.36f);
		int colorEnd = DisplayUtil.setColorBrightness(buttonColor, 0.88f);
		int strokeColor;
		if(enableBlackBorder)
			strokeColor = Color.BLACK;
		else
			strokeColor = DisplayUtil.setColorBrightness(buttonColor, 0.67f);

		GradientDrawable buttonDrawable = new GradientDrawable(
				GradientDrawable.Orientation.TOP_BOTTOM,
				new int[] {
					colorStart,
					colorEnd,
				});

		
		buttonDrawable.setStroke((int)(3 * scale), strokeColor);
		buttonDrawable.setCornerRadius(6 * scale);
		
		GradientDrawable buttonDrawablePressed = new GradientDrawable(
				GradientDrawable.Orientation.TOP_BOTTOM,
				new int[] {
					colorEnd,
					colorStart,
				});

		buttonDrawablePressed.setStroke((int)(3 * scale), strokeColor);
		buttonDrawablePressed.setCornerRadius(6 * scale);
		
        StateListDrawable stateListDrawable = new StateListDrawable();
        
        // The pressed state must be added before the wildcard, because StateListDrawable uses the
        // first matching entry and WILD_CARD matches every state.
        stateListDrawable.addState(new int[] {android.R.attr.state_pressed}, buttonDrawablePressed);
        stateListDrawable.addState(StateSet.WILD_CARD, buttonDrawable);
		
        Button button = new Button(context);
        button.setText(text);
        
        // Black text on colours brighter than 0.5 and white text otherwise keeps the label
        // readable on any button colour.
        if(DisplayUtil.getColorBrightness(buttonColor) > 0.5f)
        	button.setTextColor(Color.BLACK);
        else
        	button.setTextColor(Color.WHITE);
        
        button.setPadding(0, 0, 0, 0);
        
        // 기기의 스크린 크기 체크
    	Configuration configuration = context.getApplicationContext().getResources().getConfiguration();
    	int screenLayout = configuration.screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK;
        
    	float cf = 1.0f;
    	
    	switch(screenLayout) {
		case Configuration.SCREENLAYOUT_SIZE_NORMAL :
			cf = 1.0f;
			break;
			
		case Configuration.SCREENLAYOUT_SIZE_LARGE :
			cf = 1.5f;
			break;
			
		default :
			if (screenLayout > Configuration.SCREENLAYOUT_SIZE_LARGE)
				cf = 2.0f;
			else
				cf = 1.0f;
			break;
		}
    	
        // Text is 15 dp scaled by the same screen-size factor, for example 22.5 dp on large
        // screens.
        button.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 15 * cf);
        button.setTypeface(Typeface.DEFAULT_BOLD);
        
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1)
        	button.setBackground(stateListDrawable);
        else
        	button.setBackgroundDrawable(stateListDrawable);
        
		return button;
	}
	
	@Override
	public void onCommandCompleted(Command command) {
		switch(command.getTag())
		{
			case TAG_SHOW_CLOSE_BUTTON :
				// Reveals the close button once the configured delay has passed and drops the
				// finished command so stop has nothing to cancel.
				closeButton.setVisibility(View.VISIBLE);
				showCloseCommand = null;
				break;
		}
	}
}
