/*
 * Tests the half-size ad with EventRecorder as the host registered by command 1. Each test starts
 * a server and an activity, and load sends the options with command 2, waits for the loader's two
 * web views and finishes the first page. The tests check the event order, the 300 by 250 size,
 * display with command 4, the portrait lock during display and its release on close, the popup
 * buttons, the default strip, stopping with command 3, and that band pages are not paged.
 */
package com.admixer.core;

import android.app.Activity;
import android.app.Dialog;
import android.content.pm.ActivityInfo;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;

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
public class APAdHalfTest {

	AdServerStub server;
	EventRecorder host = new EventRecorder();
	Activity activity;
	APAdHalf ad = new APAdHalf();

	@Before
	public void setUp() throws Exception {
		server = EventRecorder.startServer();
		activity = Robolectric.buildActivity(Activity.class).setup().get();
		ad.sendCommand(1, host, null);
	}

	@After
	public void tearDown() {
		server.stop();
	}

	void load(String options) throws Exception {
		ad.sendCommand(2, activity, new JSONObject(options));
		// The loader must have created both web views before the first one can be finished.
		EventRecorder.waitUntil(() -> ad.adLoader.getWebViewCount() == 2);
		// Only the first page is finished; that alone brings the onReceviedAd event.
		EventRecorder.finishPage(ad.adLoader.webViewItems.get(0).webView);
	}

	@Test
	public void halfAdLoadsDisplaysAndCloses() throws Exception {
		load("{app_code:'app1', half_ad_type:0, use_background_alpha:true}");
		assertEquals(Arrays.asList("onReceviedAd"), host.events);
		// With half_ad_type 0, the loader is sized to 300 by 250.
		assertEquals(300, ad.adLoader.getWidth());
		assertEquals(250, ad.adLoader.getHeight());

		// Command 4 returns true once the ad is displayed in a dialog.
		assertEquals(true, ad.sendCommand(4, null, null));
		Dialog dialog = ShadowDialog.getLatestDialog();
		assertTrue(dialog.isShowing());
		assertEquals(View.VISIBLE, ad.nextView.getVisibility());
		// The activity is locked to portrait while the dialog shows, and it goes back to
		// unspecified after closing, as checked below.
		assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, activity.getRequestedOrientation());

		dialog.onBackPressed();
		// idleFor(0) runs the close work posted to the main looper before the checks.
		EventRecorder.idleFor(0);
		assertFalse(dialog.isShowing());
		assertEquals(Arrays.asList("onReceviedAd", "onDisplayedAd", "onClosedAd"), host.events);
		assertEquals(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED, activity.getRequestedOrientation());
	}

	@Test
	public void popupWithOneButtonClosesOnIt() throws Exception {
		load("{app_code:'app1', half_ad_type:1, popup_option:{left_button_text:'Skip', button_frame_color:'#102030'}}");
		ad.sendCommand(4, null, null);
		Dialog dialog = ShadowDialog.getLatestDialog();
		Button left = (Button) EventRecorder.findText(dialog, "Skip");
		// use_right_button is absent, so only the left button is in the strip, and the popup
		// layout has no close button.
		assertEquals(1, ((LinearLayout) left.getParent()).getChildCount());
		assertNull(ad.closeButton);

		// The first page's layout width is written into the page's script as Device.width.
		int pageWidth = ad.adPager.findPageView(0).getLayoutParams().width;
		String page = shadowOf(ad.adLoader.webViewItems.get(0).webView).getLastLoadDataWithBaseURL().data;
		assertTrue(page.contains("Device.width = " + pageWidth + ";"));

		left.performClick();
		EventRecorder.idleFor(0);
		assertFalse(dialog.isShowing());
		// A left button click reports onLeftButtonClicked before onClosedAd.
		assertEquals(Arrays.asList("onReceviedAd", "onDisplayedAd", "onLeftButtonClicked", "onClosedAd"), host.events);
	}

	@Test
	public void popupWithoutOptionsShowsTheDefaultStrip() throws Exception {
		load("{app_code:'app1', half_ad_type:1}");
		assertEquals(true, ad.sendCommand(4, null, null));
		// Without popup_option, the strip shows its default label.
		assertNotNull(EventRecorder.findText(ShadowDialog.getLatestDialog(), "광고종료"));
	}

	@Test
	public void stopWithoutDisplayKeepsOrientation() throws Exception {
		load("{app_code:'app1'}");
		// Command 3 stops the ad without displaying it, so the orientation is never locked.
		ad.sendCommand(3, null, null);
		assertEquals(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED, activity.getRequestedOrientation());
	}

	@Test
	public void bandPagesAreNotPaged() throws Exception {
		load("{app_code:'app1'}");
		// imp_type is set to band after loading; a new pager given this loader then adds no pages.
		ad.adLoader.resultData.put("imp_type", "band");
		APAdPager pager = new APAdPager(activity, new android.graphics.Rect(0, 0, 320, 470));
		pager.setAdLoader(ad.adLoader);
		assertEquals(0, pager.getChildCount());
	}
}
