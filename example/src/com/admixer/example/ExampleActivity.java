/*
 * Builds a screen that holds only a RelativeLayout and drives each ad class through numbered
 * sendCommand calls: 1 with this activity as the host, then configuration commands whose JSON
 * options carry app_code. The house ad is configured and loaded directly, with a main-looper
 * Handler that prints its messages. UserDialog starts in onCreate, but its dialog config is pushed
 * only in a Runnable posted to the decor view. onDestroy stops each ad before super.onDestroy. The
 * handle methods print each reported event, and they add the error code and data only when the
 * code is non-zero.
 */
package com.admixer.example;

import android.app.Activity;
import android.graphics.Rect;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.widget.RelativeLayout;

import com.admixer.core.APAdHalf;
import com.admixer.core.APAdInterstitial;
import com.admixer.core.APAdView;
import com.admixer.core.InterstitialAdView;
import com.admixer.core.UserDialog;

import org.json.JSONException;
import org.json.JSONObject;

/** A host app's screen: it uses each of the library's entry classes once and prints every event. */
public class ExampleActivity extends Activity {

	/**
	 * The banner is built in onCreate because it needs this Context; the fields are public so
	 * ExampleLauncher can reach each adLoader.
	 */
	public APAdView banner;
	public APAdInterstitial interstitial = new APAdInterstitial();
	public APAdHalf half = new APAdHalf();
	public InterstitialAdView houseAd;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		RelativeLayout root = new RelativeLayout(this);
		setContentView(root);
		try {
			banner = new APAdView(this);
			root.addView(banner, new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT));
			// The banner gets this activity as its host, then a 320 by 50 Rect with command 2,
			// then its options with command 3.
			banner.sendCommand(1, this, null);
			banner.sendCommand(2, new Rect(0, 0, 320, 50), null);
			banner.sendCommand(3, new JSONObject("{app_code:'example', image_mode:2}"), null);

			interstitial.sendCommand(1, this, null);
			// The full-screen and half-size ads take the activity and their options together in
			// command 2, as APAdHalfTest.load does.
			interstitial.sendCommand(2, this, new JSONObject("{app_code:'example', close_delay:2000}"));

			half.sendCommand(1, this, null);
			// half_ad_type 1 selects the popup layout; APAdInfo copies popup_option's keys, and
			// use_right_button true turns the right button on.
			half.sendCommand(2, this, new JSONObject("{app_code:'example', half_ad_type:1,"
					+ " popup_option:{left_button_text:'Close ad', right_button_text:'Quit', use_right_button:true}}"));

			houseAd = new InterstitialAdView(this);
			houseAd.setAdConfig(new JSONObject("{app_code:'example', name:'admixer'}"));
			// The Handler is bound to the main looper, so handleMessage runs on the UI thread.
			houseAd.loadInterstitialAd(this, new Handler(getMainLooper()) {
				@Override
				public void handleMessage(Message msg) {
					System.out.println("house ad: message " + msg.what + (msg.obj != null ? " " + msg.obj : ""));
				}
			});

			// The dialog is started before any config exists; the entries arrive later through
			// pushServerConfigData.
			UserDialog.startUserDialog(this, "example", this);
		} catch (JSONException e) {
			// The JSON here is a fixed literal, so a parse failure is rethrown unchecked rather
			// than handled.
			throw new IllegalStateException(e);
		}
		// The dialog config comes from the server once the screen is up.
		getWindow().getDecorView().post(new Runnable() {
			public void run() {
				try {
					// Both entries have the issue_point start and differ in priority; site is
					// web_landing, so DialogInfo.init refuses it unless landing is set.
					UserDialog.pushServerConfigData(new JSONObject("{last_app_version:1, dialogs:["
							+ "{id:'welcome', issue_point:'start', priority:1, type:'notice', title:'Welcome', content:'Hello'},"
							+ "{id:'site', issue_point:'start', priority:2, type:'web_landing', title:'News',"
							+ " content:'<b>Read</b> the news', content_format:'html', landing:'http://localhost/news'}]}"));
				} catch (JSONException e) {
					throw new IllegalStateException(e);
				}
			}
		});
	}

	@Override
	protected void onDestroy() {
		// Each class uses its own stop number: 4 for the banner and 3 for the full-screen and
		// half-size ads.
		banner.sendCommand(4, null, null);
		interstitial.sendCommand(3, null, null);
		half.sendCommand(3, null, null);
		houseAd.stop();
		UserDialog.stopUserDialog();
		super.onDestroy();
	}

	public void handleAdPackBannerEvent(Object ad, String event, Integer errorCode, Object data) {
		System.out.println("banner: " + event + (errorCode != 0 ? " " + errorCode + " " + data : ""));
	}

	public void handleAdPackInterstitialEvent(Object ad, String event, Integer errorCode, Object data) {
		System.out.println("full-screen ad: " + event + (errorCode != 0 ? " " + errorCode + " " + data : ""));
	}

	public void handleAdPackHalfAdEvent(Object ad, String event, Integer errorCode, Object data) {
		System.out.println("half-size ad: " + event + (errorCode != 0 ? " " + errorCode + " " + data : ""));
	}

	public void handleDialogEvent(Integer event, Object data) {
		System.out.println("app dialog: event " + event + " " + data);
	}
}
