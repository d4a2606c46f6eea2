/*
 * Configures a WebView for ad HTML: transparent, without scroll bars, with JavaScript and DOM
 * storage on, no caching, and a wide viewport in overview mode so the page fits. It also records
 * whether the user touched it recently: a touch release sets a flag that a 2000 ms DelayedCommand
 * clears, and the loader reads wasClicked to tell a user click from navigation the page starts
 * itself.
 */
package com.admixer.core;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Color;
import android.os.Build;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;

import com.admixer.Command;
import com.admixer.DelayedCommand;

public class APAdWebView extends WebView implements Command.OnCommandCompletedListener{

	@SuppressLint({ "SetJavaScriptEnabled", "NewApi" })
	public APAdWebView(Context context) {
		super(context);
		setBackgroundColor(Color.TRANSPARENT);
		setInitialScale(1);
		setVerticalScrollBarEnabled(false);
		setHorizontalScrollBarEnabled(false);
		
		getSettings().setJavaScriptEnabled(true);
		getSettings().setLoadWithOverviewMode(true);
		getSettings().setUseWideViewPort(true);
		getSettings().setDomStorageEnabled(true);
		getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);
		getSettings().setAppCacheEnabled(false);
		
		// setMediaPlaybackRequiresUserGesture exists from API 17, the first level above
		// JELLY_BEAN; there, media may play without a tap.
		if (Build.VERSION.SDK_INT > Build.VERSION_CODES.JELLY_BEAN){
			getSettings().setMediaPlaybackRequiresUserGesture(false);
		}
	}
	
	@Override
	public void stopLoading() {
		// Besides stopping the page, the pending click timer is cancelled and touches stop being
		// tracked.
		super.stopLoading();
		if (expireClickCommand != null) {
			expireClickCommand.cancel();
			expireClickCommand = null;
		}
		setOnTouchListener(null);
	}
	
	@SuppressLint("ClickableViewAccessibility")
	public void initOnTouchListener() {
		setOnTouchListener(new OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				// Returning false leaves the touch to the WebView. The timer starts only if none
				// is pending, so the flag clears 2 s after the first tap of a burst, not the last.
				if (event.getAction() == MotionEvent.ACTION_UP) {
					setUserClick();
					if (expireClickCommand == null) {
						expireClickCommand = new DelayedCommand(2000);
						expireClickCommand.setTag(1);
						expireClickCommand.setOnCommandResult(APAdWebView.this);
						expireClickCommand.execute();
					}
				}
				return false;
			}
		});
	}
	
	private boolean isClicked = false;
    DelayedCommand expireClickCommand;
	
    private void setUserClick() {
        isClicked = true;
    }
    
    public void resetUserClick() {
        isClicked = false;
    }
    
    public boolean wasClicked() {
        return isClicked;
    }

	@Override
	public void onCommandCompleted(Command command) {
		// Tag 1 is the click expiry; clearing the command lets the next tap start a new timer.
		if (command.getTag() == 1){
			resetUserClick();
			expireClickCommand = null;
		}
		
	}
	
}
