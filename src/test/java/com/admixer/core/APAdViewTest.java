/*
 * Drives the APAdView banner through sendCommand against AdServerStub. setUp registers the
 * recorder with command 1 and gives a 320 by 50 rectangle with command 2; command 3 sends the load
 * options and command 4 clears the banner. The tests check the received, clicked and failed
 * events, and the page's placement and size. They also check the background colour taken from the
 * response, and that only a navigation after a tap counts as a click.
 */
package com.admixer.core;

import android.app.Activity;
import android.app.Application;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.drawable.ColorDrawable;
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

import java.util.Arrays;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class APAdViewTest {

	AdServerStub server;
	EventRecorder host = new EventRecorder();
	APAdView banner;

	@Before
	public void setUp() throws Exception {
		server = EventRecorder.startServer();
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		banner = new APAdView(activity);
		banner.sendCommand(1, host, null);
		// The rectangle's 320 by 50 size is what the page's layout params are expected to get
		// after loading.
		banner.sendCommand(2, new Rect(0, 0, 320, 50), null);
	}

	@After
	public void tearDown() {
		server.stop();
	}

	@Test
	public void bannerLoadsShowsAndOpensTappedLink() throws Exception {
		banner.sendCommand(3, new JSONObject("{app_code:'app1', image_mode:2, log_level:1}"), null);
		// The banner shape gets one html page from the stub, so one WebView means the response is
		// in.
		EventRecorder.waitUntil(() -> banner.adLoader.getWebViewCount() == 1);
		WebView page = banner.adLoader.webViewItems.get(0).webView;
		assertTrue(shadowOf(page).getLastLoadDataWithBaseURL().data.contains("band ad page 1"));

		EventRecorder.finishPage(page);
		assertEquals(Arrays.asList("onReceivedAd"), host.events);
		assertSame(page, banner.getChildAt(0));
		assertEquals(320, page.getLayoutParams().width);
		assertEquals(50, page.getLayoutParams().height);
		// The stub sends ext_color FF8000, which read as hex is rgb(255, 128, 0), the expected
		// background.
		assertEquals(Color.rgb(255, 128, 0), ((ColorDrawable) banner.getBackground()).getColor());
		// Command 5 is expected to return the ad's JSON and command 6 a string holding a
		// non-negative number.
		assertEquals("band", ((JSONObject) banner.sendCommand(5, null, null)).getString("imp_type"));
		assertTrue(Long.parseLong((String) banner.sendCommand(6, null, null)) >= 0);

		// followLink taps the page first. true means the banner took over the URL, and it opens
		// the landing page as an activity, as the next asserts show.
		assertTrue(EventRecorder.followLink(page, "http://localhost/landing/band/1"));
		assertEquals(Arrays.asList("onReceivedAd", "onClickedAd"), host.events);
		Application app = RuntimeEnvironment.getApplication();
		assertEquals("http://localhost/landing/band/1", shadowOf(app).getNextStartedActivity().getDataString());

		banner.sendCommand(4, null, null);
		assertEquals(0, banner.getChildCount());
	}

	@Test
	public void navigationWithoutTapIsNoClick() throws Exception {
		banner.sendCommand(3, new JSONObject("{app_code:'app1', image_mode:0}"), null);
		EventRecorder.waitUntil(() -> banner.adLoader.getWebViewCount() == 1);
		WebView page = banner.adLoader.webViewItems.get(0).webView;
		EventRecorder.finishPage(page);
		// With no tap before it, the navigation returns false, so the WebView loads the URL itself
		// and no onClickedAd is recorded.
		assertFalse(shadowOf(page).getWebViewClient().shouldOverrideUrlLoading(page, "http://localhost/redirect"));
		assertEquals(Arrays.asList("onReceivedAd"), host.events);
	}

	@Test
	public void failedRequestIsReported() throws Exception {
		// No app_code, so the stub refuses with 400 and no page is added to the banner.
		banner.sendCommand(3, new JSONObject("{image_mode:0}"), null);
		EventRecorder.waitUntil(() -> !host.events.isEmpty());
		assertEquals(Arrays.asList("onFailedToReceiveAd:400"), host.events);
		assertEquals(0, banner.getChildCount());
	}

	@Test
	public void outOfRangeLogLevelStillLoads() throws Exception {
		// A log_level outside the range used elsewhere must not stop the request from loading a
		// page.
		banner.sendCommand(3, new JSONObject("{app_code:'app1', image_mode:0, log_level:9}"), null);
		EventRecorder.waitUntil(() -> banner.adLoader.getWebViewCount() == 1);
	}

	@Test
	public void incompleteResponsesAreReportedAsFailures() throws Exception {
		// The first response lacks width and height, the second has an empty html object; each is
		// expected to fail with code -2.
		String[] responses = { "{ssp_adnet:'x', html:{html_code_1:'<p>ad</p>'}}",
			"{ssp_adnet:'x', width:320, height:50, html:{}}" };
		for (String response : responses) {
			// serveJson points the library at a server that answers every path with this body, in
			// place of AdServerStub.
			com.sun.net.httpserver.HttpServer answer = EventRecorder.serveJson(response);
			// Command 4 clears the previous attempt and command 1 registers the recorder again.
			// Clearing the events after both leaves only this load's result.
			banner.sendCommand(4, null, null);
			banner.sendCommand(1, host, null);
			host.events.clear();
			banner.sendCommand(3, new JSONObject("{app_code:'app1', image_mode:0}"), null);
			EventRecorder.waitUntil(() -> !host.events.isEmpty());
			// stop(0) shuts the server at once, so the next pass can point the library at a new
			// one.
			answer.stop(0);
			assertEquals(Arrays.asList("onFailedToReceiveAd:-2"), host.events);
		}
	}
}
