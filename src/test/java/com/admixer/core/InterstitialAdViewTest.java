/*
 * Checks InterstitialAdView's house ad path against AdServerStub. Each test registers a campaign
 * for an app key, sets the config, calls loadInterstitialAd with the recorder's house handler and
 * waits until loadingAdView is set. The campaign's shape and code type pick the expected view:
 * BannerAdView for a general image, RichAdView for shape 2, RTBAdView for html. The tests assert
 * the handler's message codes, the dialog, the started landing intents, the click reports the
 * server keeps and the activity orientation. With load_only the ad waits for displayAd instead of
 * showing itself.
 */
package com.admixer.core;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.webkit.WebView;

import com.admixer.stubs.AdServerStub;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.util.Arrays;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class InterstitialAdViewTest {

	AdServerStub server;
	EventRecorder host = new EventRecorder();
	Activity activity;
	InterstitialAdView ad;

	@Before
	public void setUp() throws Exception {
		server = EventRecorder.startServer();
		activity = Robolectric.buildActivity(Activity.class).setup().get();
		activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
		// Built in setUp rather than at the field because the view needs the activity.
		ad = new InterstitialAdView(activity);
	}

	@After
	public void tearDown() {
		server.stop();
	}

	void load(String config) throws Exception {
		ad.setAdConfig(new JSONObject(config));
		ad.loadInterstitialAd(activity, host.houseHandler());
		// Only loadingAdView is awaited here; tests that need handler messages wait for them
		// separately.
		EventRecorder.waitUntil(() -> ad.loadingAdView != null);
	}

	static Intent nextStarted() {
		// getNextStartedActivity removes the intent it returns, so each call gives the next
		// activity started since the last call.
		return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
	}

	@Test
	public void imageAdShowsAndClosesAndItsTapIsReported() throws Exception {
		server.addHouseCampaign("house1", "1", "general", "web", "http://localhost/landing/house");
		load("{app_code:'house1', name:'admixer'}");
		assertTrue(ad.loadingAdView instanceof BannerAdView);
		// houseHandler records "msg" plus the message's what, adding ":arg1" only when obj is set,
		// so these two messages carry no obj.
		EventRecorder.waitUntil(() -> host.events.size() == 2);
		assertEquals(Arrays.asList("msg3", "msg7"), host.events);
		Dialog dialog = ShadowDialog.getLatestDialog();
		assertTrue(dialog.isShowing());
		assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, activity.getRequestedOrientation());

		((BannerAdView) ad.loadingAdView).imageView.performClick();
		assertEquals("http://localhost/landing/house", nextStarted().getDataString());
		EventRecorder.waitUntil(() -> server.clicks().size() == 1);
		// The stub numbers every house request from 1, counting refused ones too, so the first ad
		// served by a fresh server is H1.
		assertEquals("H1", server.clicks().get(0).get("ad_cd"));

		// View id 100 is the close control of the interstitial dialog.
		dialog.findViewById(100).performClick();
		EventRecorder.idleFor(0);
		assertFalse(dialog.isShowing());
		// Closing adds msg6 then msg5, and the landscape orientation comes back.
		assertEquals(Arrays.asList("msg3", "msg7", "msg6", "msg5"), host.events);
		assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, activity.getRequestedOrientation());
	}

	@Test
	public void loadOnlyWaitsForDisplayAd() throws Exception {
		server.addHouseCampaign("house1", "2", "general", "web", "http://localhost/landing/rich");
		load("{app_code:'house1', name:'admixer', load_only:true}");
		assertTrue(ad.loadingAdView instanceof RichAdView);
		WebView page = ((RichAdView) ad.loadingAdView).webView;
		// The stub puts the landing link in the rich ad's html, so finding the URL proves the page
		// was loaded.
		assertTrue(shadowOf(page).getLastLoadDataWithBaseURL().data.contains("http://localhost/landing/rich"));
		EventRecorder.finishPage(page);
		// load_only gives msg3 but not msg7, and no dialog exists until displayAd.
		assertEquals(Arrays.asList("msg3"), host.events);
		assertNull(ShadowDialog.getLatestDialog());

		assertTrue(ad.displayAd());
		EventRecorder.idleFor(0);
		assertEquals(Arrays.asList("msg3", "msg7"), host.events);
		assertTrue(ShadowDialog.getLatestDialog().isShowing());
		// A second displayAd returns false once the ad is already showing.
		assertFalse(ad.displayAd());
	}

	@Test
	public void followedLinkInHtmlAdOpensAndIsReported() throws Exception {
		server.addHouseCampaign("house1", "1", "html", "web", "http://localhost/landing/rtb");
		load("{app_code:'house1', name:'admixer'}");
		assertTrue(ad.loadingAdView instanceof RTBAdView);
		WebView page = ((RTBAdView) ad.loadingAdView).webView;
		EventRecorder.finishPage(page);
		assertEquals(Arrays.asList("msg3", "msg7"), host.events);

		// true means the ad handled the link itself, opening it as an activity; the click report
		// then reaches the server in the background.
		assertTrue(shadowOf(page).getWebViewClient().shouldOverrideUrlLoading(page, "http://localhost/landing/rtb"));
		assertEquals("http://localhost/landing/rtb", nextStarted().getDataString());
		EventRecorder.waitUntil(() -> server.clicks().size() == 1);
	}

	@Test
	public void failedRequestIsReported() throws Exception {
		ad.setAdConfig(new JSONObject("{app_code:'unknown', name:'admixer'}"));
		ad.loadInterstitialAd(activity, host.houseHandler());
		EventRecorder.waitUntil(() -> !host.events.isEmpty());
		// The stub answers an unknown key with 404; the message carries an obj, so the recorder
		// appends arg1, which holds 404.
		assertEquals(Arrays.asList("msg4:404"), host.events);
		ad.stop();
		// A failed load never shows a dialog, so stop leaves the landscape orientation in place.
		assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, activity.getRequestedOrientation());
	}

	@Test
	public void iserialReachesTheHostsAdDataWithoutExtColor() throws Exception {
		// serveJson replaces AdServerStub for this test; the body holds iserial and no ext_color.
		com.sun.net.httpserver.HttpServer answer = EventRecorder.serveJson(
				"{ad_shape:'1', ad_cd:'H1', code_type:'html', html:'<p>ad</p>', iserial:'S7'}");
		JSONObject config = new JSONObject("{app_code:'house1', name:'admixer', load_only:true, adData:{}}");
		ad.setAdConfig(config);
		ad.loadInterstitialAd(activity, host.houseHandler());
		EventRecorder.waitUntil(() -> ad.loadingAdView != null);
		answer.stop(0);
		// The iserial is expected to be written into the adData object of the same config passed
		// to setAdConfig.
		assertEquals("S7", config.getJSONObject("adData").getString("iserial"));
	}

	@Test
	public void landingTypesOpenTheirStore() throws Exception {
		// Each case is a landing type, the landing value sent for it and the URI the click must
		// open.
		String[][] cases = {
			{ "market", "com.example.game", "market://details?id=com.example.game" },
			{ "tstore", "0000123", "tstore://PRODUCT_VIEW/0000123/0" },
		};
		for (String[] c : cases) {
			server.addHouseCampaign("house1", "1", "general", c[0], c[1]);
			// A fresh view each pass, since a loadingAdView left from the last pass would satisfy
			// load's wait at once; addHouseCampaign replaces the campaign for the same key.
			ad = new InterstitialAdView(activity);
			load("{app_code:'house1', name:'admixer', load_only:true}");
			EventRecorder.waitUntil(() -> host.events.contains("msg3"));
			// onAdClicked is called directly, so the landing type alone decides the started URI.
			ad.onAdClicked(ad.loadingAdView);
			assertEquals(c[2], nextStarted().getDataString());
			// Cleared so the next pass waits for its own msg3.
			host.events.clear();
		}
	}
}
