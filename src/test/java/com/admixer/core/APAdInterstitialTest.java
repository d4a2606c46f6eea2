/*
 * Drives APAdInterstitial through its numbered sendCommand entry points against a local
 * AdServerStub under Robolectric. The tests check the events EventRecorder collects, the dialog,
 * the close and next controls, and the host activity's orientation. Each test gets a fresh server
 * and an activity locked to landscape, and registers the recorder with command 1. load then sends
 * command 2 with the options, waits for two WebViews and finishes the first page. Command 4 shows
 * the loaded ad; the asserts expect portrait while the ad shows and landscape again once it
 * closes.
 */
package com.admixer.core;

import android.app.Activity;
import android.app.Dialog;
import android.content.pm.ActivityInfo;
import android.view.View;
import android.webkit.WebView;
import android.widget.Button;

import com.admixer.stubs.AdServerStub;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.util.Arrays;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class APAdInterstitialTest {

	/**
	 * Replaced in every setUp and stopped in tearDown, so each test talks to its own server bound
	 * to a free loopback port.
	 */
	AdServerStub server;
	EventRecorder host = new EventRecorder();
	Activity activity;
	/**
	 * JUnit builds a new test object for each test method, so this ad, its adLoader and its
	 * controls never carry over from another test.
	 */
	APAdInterstitial ad = new APAdInterstitial();

	@Before
	public void setUp() throws Exception {
		server = EventRecorder.startServer();
		activity = Robolectric.buildActivity(Activity.class).setup().get();
		// Landscape is set before anything loads so the tests can tell the portrait switch while
		// the ad shows from the restore after it closes.
		activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
		// Command 1 passes the recorder as the host, and every event asserted below is recorded by
		// it.
		ad.sendCommand(1, host, null);
	}

	@After
	public void tearDown() {
		server.stop();
	}

	void load(String options) throws Exception {
		ad.sendCommand(2, activity, new JSONObject(options));
		// The interstitial shape gets two html pages from the stub, so a count of two WebViews
		// means the response has been turned into pages. waitUntil keeps idling the main looper
		// while the request runs in the background, and fails after ten seconds.
		EventRecorder.waitUntil(() -> ad.adLoader.getWebViewCount() == 2);
		// Robolectric does not run the page load, so the first page's onPageFinished is called by
		// hand; the tests expect onReceviedAd only after this step.
		EventRecorder.finishPage(ad.adLoader.webViewItems.get(0).webView);
	}

	@Test
	public void fullScreenAdLoadsDisplaysAndCloses() throws Exception {
		load("{app_code:'app1', interstitial_ad_type:0}");
		// The event has no ":code" suffix because the recorder drops a code of 0.
		assertEquals(Arrays.asList("onReceviedAd"), host.events);

		// Command 4 returns true here because an ad was loaded; after a failed load it returns
		// false.
		assertEquals(true, ad.sendCommand(4, null, null));
		Dialog dialog = ShadowDialog.getLatestDialog();
		assertTrue(dialog.isShowing());
		assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, activity.getRequestedOrientation());
		assertEquals(View.VISIBLE, ad.closeButton.getVisibility());
		assertEquals(View.VISIBLE, ad.nextView.getVisibility());
		assertEquals(Arrays.asList("onReceviedAd", "onDisplayedAd"), host.events);

		ad.closeButton.performClick();
		// idleFor(0) runs the tasks the click posted to the main looper, so the dismissal and
		// onClosedAd have happened before the asserts.
		EventRecorder.idleFor(0);
		assertFalse(dialog.isShowing());
		assertEquals(Arrays.asList("onReceviedAd", "onDisplayedAd", "onClosedAd"), host.events);
		assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, activity.getRequestedOrientation());
		// Closing is expected to drop the loader, so a closed ad holds no pages.
		assertNull(ad.adLoader);
	}

	@Test
	public void nextShowsAndLoadsTheFollowingPageAndWraps() throws Exception {
		load("{app_code:'app1'}");
		ad.sendCommand(4, null, null);
		WebView first = ad.adLoader.webViewItems.get(0).webView;
		WebView second = ad.adLoader.webViewItems.get(1).webView;
		// The second page gets no html until next is pressed; only its WebView exists, hidden.
		assertNull(shadowOf(second).getLastLoadDataWithBaseURL());
		assertEquals(View.INVISIBLE, second.getVisibility());

		ad.nextView.performClick();
		assertEquals(View.VISIBLE, second.getVisibility());
		assertEquals(View.INVISIBLE, first.getVisibility());
		// "frontfull ad page 2" is the text of the stub's html_code_2, so this proves page 2 was
		// loaded on demand.
		assertTrue(shadowOf(second).getLastLoadDataWithBaseURL().data.contains("frontfull ad page 2"));

		ad.nextView.performClick();
		// Next on the last of the two pages wraps to page 0 and shows the first WebView again.
		assertEquals(0, ad.adPager.getCurrentPage());
		assertEquals(View.VISIBLE, first.getVisibility());
	}

	@Test
	public void closeButtonWaitsForCloseDelay() throws Exception {
		// close_delay is in milliseconds, so the close button should appear 3000 ms after display.
		load("{app_code:'app1', close_delay:3000}");
		ad.sendCommand(4, null, null);
		assertEquals(View.INVISIBLE, ad.closeButton.getVisibility());
		// At 2900 ms the button is still hidden; the next 200 ms take the clock to 3100, past the
		// delay.
		EventRecorder.idleFor(2900);
		assertEquals(View.INVISIBLE, ad.closeButton.getVisibility());
		EventRecorder.idleFor(200);
		assertEquals(View.VISIBLE, ad.closeButton.getVisibility());
	}

	@Test
	public void popupStripShowsOptionsAndItsButtonsClose() throws Exception {
		load("{app_code:'app1', interstitial_ad_type:1, popup_option:{left_button_text:'Later', right_button_text:'Quit',"
				+ " right_button_color:'#ffffff', use_right_button:true, disable_back_key:true}}");
		ad.sendCommand(4, null, null);
		Dialog dialog = ShadowDialog.getLatestDialog();
		android.widget.LinearLayout strip = (android.widget.LinearLayout) EventRecorder.findText(dialog, "Later").getParent();
		assertEquals(2, strip.getChildCount());
		Button right = (Button) strip.getChildAt(1);
		assertEquals("Quit", right.getText().toString());
		// With right_button_color '#ffffff' the right button's text is expected black, while the
		// left button keeps white text.
		assertEquals(android.graphics.Color.BLACK, right.getCurrentTextColor());
		assertEquals(android.graphics.Color.WHITE, ((Button) strip.getChildAt(0)).getCurrentTextColor());

		// disable_back_key:true means back does not dismiss the dialog.
		dialog.onBackPressed();
		assertTrue(dialog.isShowing());

		right.performClick();
		EventRecorder.idleFor(0);
		assertFalse(dialog.isShowing());
		// onRightButtonClicked comes before onClosedAd, so the host learns which button closed the
		// ad.
		assertEquals(Arrays.asList("onReceviedAd", "onDisplayedAd", "onRightButtonClicked", "onClosedAd"), host.events);
	}

	@Test
	public void failedRequestIsReported() throws Exception {
		// Without app_code the request has no ax_key, so the stub answers 400 and the recorder
		// logs onFailedToReceiveAd:400.
		ad.sendCommand(2, activity, new JSONObject("{close_delay:1}"));
		EventRecorder.waitUntil(() -> !host.events.isEmpty());
		assertEquals(Arrays.asList("onFailedToReceiveAd:400"), host.events);
		assertEquals(false, ad.sendCommand(4, null, null));
		ad.sendCommand(3, null, null);
		// Nothing was shown, so the orientation set in setUp is untouched after command 3.
		assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, activity.getRequestedOrientation());
	}

	@Test
	public void popupWithoutOptionsShowsTheDefaultStrip() throws Exception {
		load("{app_code:'app1', interstitial_ad_type:1}");
		assertEquals(true, ad.sendCommand(4, null, null));
		// Without popup_option the popup strip falls back to its default button text.
		assertNotNull(EventRecorder.findText(ShadowDialog.getLatestDialog(), "광고종료"));
	}
}
