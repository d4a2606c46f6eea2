/*
 * Loads an interstitial ad through an APAdLoader and shows it in a full-screen translucent dialog
 * that holds an APAdPager, a close button and a next button, plus a colored button frame for
 * popup-style ads. A host drives it with sendCommand: it sets a listener, loads from JSON options,
 * displays, then stops. The loader reports back through handleSingleEvent; a successful load sets
 * hasAd, and displayAd uses that flag once to lock portrait orientation, build the dialog and send
 * beacons. Every close path (close button, popup buttons, back key, dismissal, loader close event)
 * goes through closeDialog, which reports onClosedAd at most once per display and then calls stop
 * to restore orientation and clear state. Events reach the host by reflection, and the static
 * currentInterstitial points at the instance between loadAd and stop.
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
import android.view.ViewGroup.LayoutParams;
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
import com.admixer.core.APAdInfo.InterstitialAdType;
import com.admixer.core.APAdLoader.ImpType;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The listener interfaces send dialog cancel and dismiss, the delayed close-button timer and
 * loader events back into this one object, so all of them share the fields below.
 */
public class APAdInterstitial implements DialogInterface.OnCancelListener, DialogInterface.OnDismissListener, Command.OnCommandCompletedListener, APSingleEventListener{
	
	/** 광고 모델 정보 */
	APAdInfo	adInfo;
	
	/** 리스너 */
	Object listener;
	
	/** 광고 로더 */
	APAdLoader	adLoader;
	
	/** 현재 활성화된 인터스티셜 */
	static APAdInterstitial currentInterstitial = null;
			
	/** 디스플레이 프레임 */
	Rect displayFrame;
	
	/** 닫기버튼 */
	ImageButton closeButton;
	
	/** 페이져 뷰 */
	APAdPager adPager;
	
	/** onClosedAd 호출했었는지 여부 */
	boolean closeFired = true;
	
	/** 현재 액티비티의 화면 로테이션 값. 종료시 이 값으로 복구해야함 */
	int lastOrientation = -100;
	
	/** 액티비티 reference */
	Activity activity;
	
	/** 광고 수신 여부 */
	boolean hasAd;
	
	/** 다음 페이지 호출 버튼 */
	View nextView;
	
	/**
	 * Created in createAdDialog. stop removes its listeners before dismissing it so the dismissal
	 * does not call back into closeDialog.
	 */
	Dialog dialog;
	
	/** 닫기버튼 노출 딜레이 타이머 */
	DelayedCommand showCloseCommand;
	
	/**
	 * All state is filled in by loadAd. Until a load succeeds, hasAd stays false and displayAd
	 * returns false.
	 */
	public APAdInterstitial() {	
	}
	
	/** 명령 코드에 따라 해당 기능을 호출합니다. */
	public Object sendCommand(int command, Object param1, Object param2) {
		// Command 4 returns displayAd's boolean boxed. Command 5 returns the loader's result data.
		// Command 6 returns the request time as a string. Unknown commands, and commands 5 or 6
		// before a load, return null.
		switch(command) {
		case 1: // 리스너 설정
			setListener(param1);
			break;
		case 2: // 광고 로드
			loadAd((Activity) param1, (JSONObject)param2);
			break;		
		case 3: // 종료
			stop();
			break;
		case 4: // 광고 표시
			return displayAd();
		case 5: // 결과 데이터
			if(adLoader != null)
				return adLoader.getResultData();
			break;
		case 6: // 광고 요청 소요 시간
			if(adInfo != null) {
				// A start time with no end time means the request is still in flight, so "-1" is
				// returned. Otherwise the result is the difference: a start of 1000 and an end of
				// 1250 give "250".
				if(adInfo.adRequestStartTime > 0 && adInfo.adRequestEndTime == 0) {
					return Long.toString(-1);
				}			
				
				return Long.toString(adInfo.adRequestEndTime - adInfo.adRequestStartTime);
			}
			break;
		}
		
		return null;
	}
	
	void setListener(final Object listener) {
		this.listener = listener;		
	}
	
	/**
	 * Looks up a public method handleAdPackInterstitialEvent(Object, String, Integer, Object) on
	 * the listener's runtime class. resultCode is boxed to Integer to match. A missing method or
	 * any exception inside the listener is printed and swallowed, so callers never see a failure.
	 */
	void fireEvent(String method, int resultCode, Object result) {
		if (listener == null)
        	return;

        try {
            listener.getClass()
                    .getMethod("handleAdPackInterstitialEvent", new Class[] { Object.class, String.class, Integer.class, Object.class })
                    .invoke(listener, this, method, resultCode, result);
        } catch (Throwable e) {
            e.printStackTrace();
        }		
	}
	
	void loadAd(Activity activity, JSONObject options) {
		APAdInfo adInfo = new APAdInfo();
		adInfo.isBanner = false;
		adInfo.adShape = "2";
		
		try {
			adInfo.appCode = options.getString("app_code");
			// A zero delay means createAdDialog shows the close button at once, without starting a
			// timer.
			adInfo.closeDelay = 0;
			
			if(options.has("rtb_type")) {
				adInfo.rtbType = options.getInt("rtb_type");
			}
			
			if(options.has("close_delay")) {
				adInfo.closeDelay = options.getInt("close_delay");
			}
			
			if(options.has("log_level")) {
				// The int is used as a LogLevel ordinal. A value outside the enum range throws
				// ArrayIndexOutOfBoundsException, caught below like a malformed field.
				Logger.setLogLevel(LogLevel.values()[options.getInt("log_level")]);
			}
			
			if(options.has("use_background_alpha")) {
				adInfo.isSetBackgroundAlpha = options.getBoolean("use_background_alpha");
			}
			
			if(options.has("interstitial_ad_type")) {
				// The int is used as an enum ordinal. An out-of-range value throws
				// ArrayIndexOutOfBoundsException, and the catch below handles it.
				int adType = options.getInt("interstitial_ad_type");
				InterstitialAdType type = InterstitialAdType.values()[adType];
				if(type != null) {
					adInfo.setInterstitialAdType(type);
				}
				
				if(adInfo.interstitialAdType.equals(InterstitialAdType.Popup)) {
					JSONObject popupOption = new JSONObject();
					if(options.has("popup_option")) {
						popupOption = options.getJSONObject("popup_option");
					}					
					// An empty popup option, giving the default buttons, is passed when
					// "popup_option" is absent.
					adInfo.setInterstitialPopupOption(popupOption);
				}				
			}
		} catch (JSONException | ArrayIndexOutOfBoundsException e) {
			// Once app_code is missing or a field has the wrong type or an out-of-range ordinal,
			// the fields after it are skipped. The ad is still requested with whatever was set so far.
			e.printStackTrace();
		}
		loadAd(activity, adInfo);	
	}	
		
	/** 광고를 호출 합니다. */
	void loadAd(Activity activity, APAdInfo adInfo)
	{
		// A second load on the same instance is ignored until stop clears adLoader. Because stop
		// clears it inside a runnable posted to the UI thread, a load issued from another thread
		// right after stop can still see the old loader.
		if(this.adLoader != null) {
			Logger.writeLog(LogLevel.Debug, "AdPack Interstitial Already Loaded (2)");
			return;
		}
		this.adInfo = adInfo;
		// These two fields are forced here as well, so an APAdInfo passed in directly is also
		// treated as a non-banner ad.
		adInfo.isBanner = false;
		adInfo.adShape = "2";
		
		this.activity = activity;
		this.adLoader = new APAdLoader(activity.getApplicationContext(), adInfo);	
		this.adLoader.setSingleEventListener(this);
		
		// Set before the request starts, so the static reference exists while the load is pending.
		// stop clears it again.
		currentInterstitial = this;
		
		this.displayFrame = new Rect();
		// Captures the area of the activity window the user can currently see. The loader and,
		// later, the pager size the ad against this area.
		activity.getWindow().getDecorView().getWindowVisibleDisplayFrame(displayFrame);
		Rect rcAdPosition = new Rect(0,0,640, 960);
		this.adLoader.setAdRect(rcAdPosition);
		this.adLoader.setDisplayFrame(displayFrame);
		this.adLoader.startRequest();		
	}
	
	/** 광고가 Ready 되었을 경우 표시합니다. */
	@SuppressLint("InlinedApi") boolean displayAd() {
		Logger.writeLog(LogLevel.Debug, "AdPack Interstitial try to display");
		// hasAd is set only when a load succeeds. Clearing it here means each received ad can be
		// displayed once, and a second call returns false.
		if(!this.hasAd) {
			Logger.writeLog(LogLevel.Debug, "AdPack Interstitial has no ad");
			return false;
		}
		this.hasAd = false;
		// Saved so stop can restore the orientation. The initial value of -100 tells stop that
		// displayAd never ran, so stop leaves the orientation alone.
		lastOrientation = activity.getRequestedOrientation();
		activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		dialog = createAdDialog(adLoader);
		if(adInfo.isSetBackgroundAlpha) {
			ColorDrawable background = new ColorDrawable(Color.BLACK);
			// An alpha of 150 out of 255 dims the activity behind the ad to roughly 59% black.
			background.setAlpha(150);
			dialog.getWindow().setBackgroundDrawable(background);
		}
		
		// The hardware acceleration flag is set only on API levels above GINGERBREAD_MR1, where
		// the flag exists.
		if(Build.VERSION.SDK_INT > Build.VERSION_CODES.GINGERBREAD_MR1) {
			dialog.getWindow().setFlags(WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED,
	                WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED);
		}
		
		if(adLoader.adInfo.interstitialAdType.equals(InterstitialAdType.Popup)) {
			if(adLoader.adInfo.adPopupOption != null) {
				Logger.writeLog(LogLevel.Debug, "AdPack Interstitial DisableBackKey : " + String.valueOf(adLoader.adInfo.adPopupOption.isDisableBackKey));
				// The back key can cancel the dialog only when isDisableBackKey is false. For
				// other types, or when the popup option is null, the dialog keeps its default
				// cancelable state.
				dialog.setCancelable(adLoader.adInfo.adPopupOption.isDisableBackKey == false);
			}			
		}		
		
		dialog.show();
		// Reset only after the dialog is shown, so the next close from any path fires onClosedAd
		// exactly once.
		closeFired = false;
		
		fireEvent("onDisplayedAd", 0, null);
		
		int webViewCount = adLoader.getWebViewCount();
		int pageSize = adLoader.getPageSize();
		// The loop stops at whichever limit comes first. With a page size of 3 and 2 web views,
		// beacons go to positions 0 and 1. With 0 web views, no beacon is sent.
		for(int pos=0;pos<pageSize && pos != webViewCount; pos++) {
			sendBeacon(adLoader.webViewItems.get(pos).webView);
		}
		
		Logger.writeLog(LogLevel.Debug, "AdPack Interstitial displayed");
		
		return true;
	}
	
	void sendBeacon(WebView webView) {
		// Calls that arrive after stop has cleared the loader are ignored.
		if(adLoader == null) return;
		
		adLoader.sendBeacon(webView);		
	}
	
	/** 호출된 광고를 종료합니다. 로더 정리는 UI 스레드에서 처리합니다. */
	void stop() {
		// After the first stop, adLoader is null or about to be cleared, so repeated close paths
		// do little here. Orientation is restored only when displayAd saved a value, and failures
		// are ignored.
		if(adLoader == null)
			return;
		
		if(activity != null && lastOrientation != -100) {
			try{
				activity.setRequestedOrientation(lastOrientation);
			} catch(Throwable e){}
		}
		
		Logger.writeLog(LogLevel.Debug, "AdPack Interstitial stopped");
				
		if(activity != null) {
			// The loader is stopped and the references dropped on the UI thread. If stop already
			// runs on that thread, runOnUiThread runs the runnable at once.
			Runnable recycler = new Runnable() {
				public void run() {
					adLoader.stopRequest();
					adLoader = null;
					activity = null;
				}
			};		
			
			activity.runOnUiThread(recycler);
		}
		
		adInfo = null;
		hasAd = false;
		// Listeners are detached first. Otherwise dismiss would trigger onDismiss, then
		// closeDialog, then stop again while the fields are still being cleared.
		if(dialog != null) {
			dialog.setOnCancelListener(null);
			dialog.setOnDismissListener(null);			
			dialog.dismiss();
			dialog = null;
		}
		
		if(showCloseCommand != null) {
			showCloseCommand.cancel();
			showCloseCommand = null;
		}
		
		// From here on, fireEvent returns early, so nothing after stop reaches the host.
		listener = null;
		currentInterstitial = null;
	}
	
	/** 이벤트 처리 */
	@Override
	public void handleSingleEvent(final int eventCode, int resultCode, int loadCount, Object result) {
		// Loader event codes are 1 for load finished (with a result message), 2 for ad click (with
		// the URL as a string) and 3 for a close request. loadCount is not used.
		switch(eventCode) {
		case 1: // 로딩 완료
			handleLoadCompleted(resultCode, (String)result);
			break;
		case 2: // 광고 클릭
			APConfig.openUrl(activity, (String)result);
			fireEvent("onClickedAd", 0, null);
			break;
		case 3: // 닫기
			closeDialog();
			break;
		}
	}
	
	/** 광고 로딩 상태 */
	void handleLoadCompleted(int resultCode, String result) {
		// With no listener set, load results are dropped and hasAd stays false, so displayAd will
		// refuse. setListener must therefore come before the load finishes.
		if(listener != null) {
			
			if(resultCode == 0) {
				Logger.writeLog(LogLevel.Debug, "AdPack Interstitial received ad");
				this.hasAd = true;
				// The host receives the event name exactly as spelled here and must match that
				// string.
				fireEvent("onReceviedAd", 0, null);
			}
			else {
				Logger.writeLog(LogLevel.Debug, "AdPack Interstitial failed to receive ad");
				fireEvent("onFailedToReceiveAd", resultCode, result);
			}
		}
	}

	/**
	 * This is the back-key path. closeFired keeps onClosedAd from firing twice if a dismissal also
	 * arrives.
	 */
	public void onCancel(DialogInterface dialog) {
		Logger.writeLog(LogLevel.Debug, "AdPack Interstitial dialog canceled");
		closeDialog();
	}
	
	/**
	 * closeFired limits onClosedAd to once per display, even when a button, a cancel and a dismiss
	 * all fire. stop runs every time.
	 */
	void closeDialog() {
		if(closeFired == false) {
			closeFired = true;
			fireEvent("onClosedAd", 0, null);
		}
		
		stop();		
	}

	public void onDismiss(DialogInterface dialog) {
		Logger.writeLog(LogLevel.Debug, "AdPack Interstitial dialog dismissed");
		closeDialog();
	}	
	
	Dialog createAdDialog(APAdLoader adLoader) {
		// The dialog is built on the activity, which provides the window. Child views are created
		// with the application context.
		dialog = new Dialog(activity, android.R.style.Theme_Translucent_NoTitleBar);
		
		Context context = activity.getApplicationContext();
		
		dialog.setOnDismissListener(this);
		dialog.setOnCancelListener(this);
		
		adPager = new APAdPager(context, displayFrame);
		adPager.setAdLoader(adLoader);
		RelativeLayout controlLayout = createControlLayout(adLoader.getImpType(), adPager);
		
		dialog.setContentView(controlLayout, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
		
		// When a delay is set and a close button exists, the button starts invisible. A
		// DelayedCommand tagged 1 is started, and onCommandCompleted reveals the button when it
		// finishes. closeDelay is passed to the command unchanged.
		if(adInfo.closeDelay != 0) {
			if(closeButton != null) { 
				closeButton.setVisibility(View.INVISIBLE);
				showCloseCommand = new DelayedCommand(adInfo.closeDelay);
				showCloseCommand.setTag(1);
				showCloseCommand.setOnCommandResult(this);
				showCloseCommand.execute();
			}
		}
	
		// Sets the initial next-button visibility once the pager has its loader, so a single-page
		// ad never shows the button.
		checkControlState();
		
		return dialog;
	}
	
	RelativeLayout createControlLayout(ImpType impType, APAdPager adPager) {
		Context context = activity.getApplicationContext();
		RelativeLayout adView = new RelativeLayout(context);
		
		// Every interstitial type other than Basic uses the popup layout, and that layout requires
		// adPopupOption to be non-null, which loading a Popup type ensures.
		boolean isBasicType = adPager.adLoader.adInfo.interstitialAdType.equals(InterstitialAdType.Basic);
		
		// Only the FrontFull impression type builds a layout. Basic ads get the plain layout, and
		// every other interstitial type gets the popup layout.
		switch(impType) {
		case FrontFull:
			if(isBasicType) {
				makeFrontFullControlLayout(adView, adPager);
			} else { 
				makeFrontFullPopupControlLayout(adView, adPager);
			}
			return adView;
		default:
			return null;
		}		
	}
	
	ImageButton createCloseButton(boolean isHalf) {
		ImageButton button = new ImageButton(activity.getApplicationContext());
		
		BitmapDrawable image;
		// On API levels above DONUT, the Resources constructor is used so the bitmap is scaled for
		// screen density. The older constructor takes only the bitmap.
		if(Build.VERSION.SDK_INT > Build.VERSION_CODES.DONUT) {
			image = new BitmapDrawable(activity.getApplicationContext().getResources(), 
										isHalf ? ImageResource.getHalfCloseButtonImage() : ImageResource.getCloseButtonImage());
		} else {
			image = new BitmapDrawable(isHalf ? ImageResource.getHalfCloseButtonImage() : ImageResource.getCloseButtonImage());
		}
		
		// SRC_IN keeps the image's alpha shape and replaces its colors with grey.
		image.setColorFilter(Color.parseColor("#a4a4a4"), PorterDuff.Mode.SRC_IN);
		
		button.setBackgroundColor(Color.TRANSPARENT);
		button.setImageDrawable(image);
		button.setScaleType(ImageView.ScaleType.FIT_XY);		
		button.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				closeDialog();
			}
		});
		
		return button;
	}
	
	/** Next 버튼 생성 */
	@SuppressLint("NewApi") Button createNextButton(boolean isHalf) {
		Button button = new Button(activity.getApplicationContext());
		
		BitmapDrawable image;
		if(Build.VERSION.SDK_INT > Build.VERSION_CODES.DONUT) {
			image = new BitmapDrawable(activity.getApplicationContext().getResources(), 
										isHalf ? ImageResource.getHalfNextButtonImage() : ImageResource.getNextButtonImage());
		} else {
			image = new BitmapDrawable(isHalf ? ImageResource.getHalfNextButtonImage() : ImageResource.getNextButtonImage());
		}
		
		// setBackground is used on API levels above ICE_CREAM_SANDWICH_MR1. Older levels use
		// setBackgroundDrawable.
		if(Build.VERSION.SDK_INT > Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1) {
			button.setBackground(image);
		} else {
			button.setBackgroundDrawable(image);
		}	
		
		button.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				next();
			}
		});
		
		return button;
	}
	
	/**
	 * After the pager advances, the next button is re-checked so it hides on the last page.
	 */
	void next() {
		adPager.next();
		checkControlState();
	}
	
	/**
	 * INVISIBLE hides the button but keeps its space, so the layout does not shift when the pager
	 * reaches its end.
	 */
	void checkControlState() {
		if(nextView != null) {
			if(adPager.canNext()) {
				nextView.setVisibility(View.VISIBLE);
			} else {
				nextView.setVisibility(View.INVISIBLE);
			}
		}
	}
	
	/** 
	 * Front Full Control Layout 생성 요청 처리
	 * @param adView 상위 RelativeLayout 객체
	 * @param adPager 컨트롤 처리된 APAdPager
	 */
	void makeFrontFullControlLayout(RelativeLayout adView, APAdPager adPager) {
		// The ad area is the pager's goods size times its scale ratio. For example, a goods width
		// of 640 with a ratio of 1.5 gives 960 pixels.
		float ratio = adPager.getScaleRatio(adPager.adLoader.getImpType());
		
		int width = (int) (adPager.goodsWidth * ratio);
		int height = (int) (adPager.goodsHeight * ratio); 
		
		Context context = adView.getContext();
				
		RelativeLayout mainLayout = new RelativeLayout(context);
		
		RelativeLayout.LayoutParams mainParam = new RelativeLayout.LayoutParams(width, height);
		mainParam.addRule(RelativeLayout.CENTER_IN_PARENT);
		
		adView.addView(mainLayout, mainParam);		
		
		//LAYOUT_DPMODE에 따라서 마진객체를 재설정한다.
		int DP_MODE = context.getApplicationContext().getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK;
		float MODE = 1;
		if(DP_MODE == Configuration.SCREENLAYOUT_SIZE_LARGE) { // LARGE
			MODE=(float) 1.5;
		} else if(DP_MODE > Configuration.SCREENLAYOUT_SIZE_LARGE) { // XLARGE 이상
			MODE=2;
		}
		
		LayoutParams adPagerParams = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
		
		mainLayout.addView(adPager, adPagerParams);
		
		//CloseButton
		int TOPMARGIN = (int) (5*MODE);
		int BOTTOMMARGIN= (int) (15*MODE);
		int LEFTMARGIN = (int) (15*MODE);
		int RIGHTMARGIN = (int) (5*MODE);
		
		int closeImageWidth=(int) (20*MODE);
		LEFTMARGIN = DisplayUtil.PixelFromDP(context, LEFTMARGIN);
		RIGHTMARGIN= DisplayUtil.PixelFromDP(context, RIGHTMARGIN);
		TOPMARGIN= DisplayUtil.PixelFromDP(context, TOPMARGIN);
		BOTTOMMARGIN= DisplayUtil.PixelFromDP(context, BOTTOMMARGIN);
		closeImageWidth= DisplayUtil.PixelFromDP(context, closeImageWidth);
		
		// The touch area is the 20dp×MODE image plus its padding. At MODE 1 that is 15+5+20=40dp
		// wide and 5+15+20=40dp tall, with each part converted to pixels.
		int closeButtonWidth = LEFTMARGIN+RIGHTMARGIN+closeImageWidth;
		int closeButtonHeight= TOPMARGIN+BOTTOMMARGIN+closeImageWidth;
		RelativeLayout.LayoutParams closeParams = new RelativeLayout.LayoutParams(closeButtonWidth,closeButtonHeight);
		
		closeParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
		
		closeButton=createCloseButton(false);
		closeButton.setPadding(LEFTMARGIN,TOPMARGIN,RIGHTMARGIN,BOTTOMMARGIN);
		mainLayout.addView(closeButton, closeParams);
		
		//NextButton
				
		int nextButtonWidth = (int) (126 * ratio);
		
		RelativeLayout.LayoutParams nextParams = new RelativeLayout.LayoutParams(nextButtonWidth, nextButtonWidth);
		nextParams.addRule(RelativeLayout.CENTER_HORIZONTAL);
		nextParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
		nextParams.setMargins(0, 0, 0, (int) (124 * ratio / 2 ));		
		Button nextButton = createNextButton(false);
		
		mainLayout.addView(nextButton, nextParams);		
				
		nextView = nextButton;
	}
	
	/** 
	 * Front Full Popup Control Layout 생성 요청 처리
	 * @param adView 상위 RelativeLayout 객체
	 * @param adPager 컨트롤 처리된 APAdPager
	 */
	void makeFrontFullPopupControlLayout(RelativeLayout adView, APAdPager adPager) {
		Logger.writeLog(LogLevel.Debug, "AdPack Interstitial Full Popup");
		
		Context context = adView.getContext();
		
		float ratio = adPager.getScaleRatio(adPager.adLoader.getImpType());
		int width = (int) (adPager.goodsWidth * ratio);
		int height = (int) (adPager.goodsHeight * ratio);
		
		// The button frame is 12% of the ad height, but never less than 55dp×MODE. An ad 400
		// pixels tall gives 48 pixels, which is raised to 55dp×MODE if that converts to fewer dp.
		int hFrame = (int) (height * 0.12);
		
		int DP_MODE = context.getApplicationContext().getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK;
		float MODE = 1;
		if(DP_MODE == Configuration.SCREENLAYOUT_SIZE_LARGE) { // LARGE
			MODE=(float) 1.5;
		} else if(DP_MODE > Configuration.SCREENLAYOUT_SIZE_LARGE) { // XLARGE 이상
			MODE=2;
		}
		
		if(DisplayUtil.DPFromPixel(context, hFrame) < 55*MODE) {
			hFrame = DisplayUtil.PixelFromDP(context, 55*MODE); 
		}
		
		RelativeLayout mainLayout = new RelativeLayout(context);
		
		// The outer layout is taller than the ad by hFrame so the button frame fits beneath the
		// pager.
		RelativeLayout.LayoutParams mainParam = new RelativeLayout.LayoutParams(width, height+hFrame);
		mainParam.addRule(RelativeLayout.CENTER_IN_PARENT);
		
		adView.addView(mainLayout, mainParam);	
		
		RelativeLayout contentLayout = new RelativeLayout(context);
		contentLayout.setBackgroundColor(Color.argb(204, 0, 0, 0));
		LinearLayout.LayoutParams contentParam = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
		
		
		contentParam.weight=1;
		contentParam.setMargins(0, 0, 0, 0);
		mainLayout.addView(contentLayout, contentParam);
		
		RelativeLayout.LayoutParams adPagerParams = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, height); 
		contentLayout.addView(adPager, adPagerParams);
		
		int nextButtonWidth = (int) (126 * ratio);
		RelativeLayout.LayoutParams nextParams = new RelativeLayout.LayoutParams(nextButtonWidth, nextButtonWidth);
		nextParams.addRule(RelativeLayout.CENTER_HORIZONTAL);
		nextParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
		// The next button is lifted above the button frame by hFrame, plus the same 62×ratio gap
		// the basic layout uses.
		nextParams.setMargins(0, 0, 0, hFrame+ (int)((124 * ratio) / 2));
		
		Button nextButton = createNextButton(false);
		contentLayout.addView(nextButton, nextParams);
		
		nextView = nextButton;		
				
		RelativeLayout buttonFrameLayout = new RelativeLayout(context);
		// This call needs adPopupOption to be non-null. loadAd sets it for the Popup type.
		buttonFrameLayout.setBackgroundColor(adPager.adLoader.adInfo.adPopupOption.getButtonFrameColor());
		RelativeLayout.LayoutParams frameParam = new RelativeLayout.LayoutParams(width, hFrame);
		frameParam.addRule(RelativeLayout.CENTER_HORIZONTAL);
		frameParam.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
		frameParam.setMargins(0, 0, 0, 0);
		
		contentLayout.addView(buttonFrameLayout, frameParam);
		
		int margin = (int) (20 * ratio);
		int padding = 20;
		int buttonWidth = 0;
		int buttonHeight = -1;
		
		// With only a left button, the width grows by 60 and width/4 is used as both left padding
		// and right margin to center the single button. A width of 600 becomes 660, which gives a
		// margin of 165.
		if (!adPager.adLoader.adInfo.adPopupOption.isUseRightButton) {
			width = width + 60;
			margin = width / 4;
		}		
		
		LinearLayout buttonViewLayout = new LinearLayout(context);
		buttonViewLayout.setOrientation(LinearLayout.HORIZONTAL);
		buttonViewLayout.setPadding(margin, padding, 0, padding);
		buttonFrameLayout.addView(buttonViewLayout, new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));		
		
		Button leftButton = createColorButton(context, ratio, ratio, adPager.adLoader.adInfo.adPopupOption.getLeftbuttonText(), adPager.adLoader.adInfo.adPopupOption.getLeftButtonColor(), false);
		leftButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// The button event is fired before closeDialog, so the host sees it before
				// onClosedAd.
				fireEvent("onLeftButtonClicked", 0, null);
				closeDialog();
			}
		});		
		
		// A zero width with weight 1 splits the row evenly between the buttons, and a height of -1
		// is MATCH_PARENT. The right button reuses the same params object.
		LinearLayout.LayoutParams buttonParams = new LinearLayout.LayoutParams(buttonWidth, buttonHeight);
		buttonParams.weight = 1;
		buttonParams.setMargins(0, 0, margin, 0);
		
		buttonViewLayout.addView(leftButton, buttonParams);
		
		if(adPager.adLoader.adInfo.adPopupOption.isUseRightButton) {
			Button rightButton = createColorButton(context, ratio, ratio, adPager.adLoader.adInfo.adPopupOption.getRightbuttonText(), adPager.adLoader.adInfo.adPopupOption.getRightButtonColor(), false);
			rightButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					fireEvent("onRightButtonClicked", 0, null);
					closeDialog();
				}
			});
			buttonViewLayout.addView(rightButton, buttonParams);
		}	
	}
	
	@SuppressLint("NewApi") Button createColorButton(Context context, float rx, float ry, String title, int color, boolean enableBlackBorder) {
		
		// The normal state is a gradient from 1.36× brightness at the top to 0.88× at the bottom.
		// The pressed state reverses it. The border is 0.67× brightness unless a black border is
		// requested.
		int COLOR_BRIGHTNESS_LEVEL1 = DisplayUtil.setColorBrightness(color, 1.36f);
		int COLOR_BRIGHTNESS_LEVEL2 = DisplayUtil.setColorBrightness(color, 0.88f);
		int COLOR_BORDER = enableBlackBorder ? Color.BLACK : DisplayUtil.setColorBrightness(color, 0.67f);
		
		GradientDrawable gd = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, new int[]{COLOR_BRIGHTNESS_LEVEL1, COLOR_BRIGHTNESS_LEVEL2});		
		
		int STROKE_WIDTH = (int) (3 * rx);
		float CORNER_RADIUS = 6 * rx;
		
		/** normal 상태의 배경 그리기 설정 값 */
		gd.setStroke(STROKE_WIDTH, COLOR_BORDER);
	    gd.setCornerRadius(CORNER_RADIUS);
	    
	    /** pressed 상태의 배경 그리기 설정 값 */
	    GradientDrawable gdPressed = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, new int[]{COLOR_BRIGHTNESS_LEVEL2, COLOR_BRIGHTNESS_LEVEL1});
	    gdPressed.setStroke(STROKE_WIDTH, COLOR_BORDER);
	    gdPressed.setCornerRadius(CORNER_RADIUS);
	    
	    /** State에 따른 Drawable 생성 */
	    StateListDrawable states = new StateListDrawable();
	    // Order matters. A StateListDrawable uses the first matching state, and WILD_CARD matches
	    // everything, so the pressed state must be added before it.
	    states.addState(new int[]{android.R.attr.state_pressed}, gdPressed);
	    states.addState(StateSet.WILD_CARD, gd);
	    
	    Button button = new Button(context);		
		button.setText(title);
		
		int LAYOUT_DPMODE = context.getApplicationContext().getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK;
		float MODE = 1;
		if(LAYOUT_DPMODE == Configuration.SCREENLAYOUT_SIZE_LARGE) { // LARGE
			MODE=(float) 1.5;
		} else if(LAYOUT_DPMODE > Configuration.SCREENLAYOUT_SIZE_LARGE) { // XLARGE 이상
			MODE=2;
		}
		
		// Text is black on colors brighter than 0.5 and white otherwise, so the label contrasts
		// with the button color.
		if(DisplayUtil.getColorBrightness(color) > 0.5f){
			button.setTextColor(Color.BLACK);
		} else {
			button.setTextColor(Color.WHITE);
		}
		button.setPadding(0, 0, 0, 0);
		
		// The 15dp text grows with MODE, to 22.5dp on large screens and 30dp on xlarge.
		float buttonTextSize=15;
		buttonTextSize*=MODE;
		
		button.setTextSize(TypedValue.COMPLEX_UNIT_DIP, buttonTextSize);
		button.setTypeface(Typeface.DEFAULT_BOLD);
		
		if(Build.VERSION.SDK_INT > Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1) {
			button.setBackground(states);
		} else {
			button.setBackgroundDrawable(states);	
		}	
		
		return button;
	}
	
	@Override
	public void onCommandCompleted(Command command) {
		// Tag 1 is the close-delay timer. It is started only when closeButton was non-null, and
		// here it reveals the button and drops the finished command.
		if(command.getTag() == 1) {
			closeButton.setVisibility(View.VISIBLE);
			showCloseCommand = null;
		}
	}	
}
