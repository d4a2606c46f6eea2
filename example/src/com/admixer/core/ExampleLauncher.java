/*
 * Runs the example screen from start to finish against a local AdServerStub that holds one house
 * campaign. For each AP loader it waits for the first web view and finishes its page, then waits
 * until every ad reports that it is ready. It shows the full-screen and half-size ads, closes the
 * app dialog and the full-screen ad, and destroys the activity before stopping the server.
 */
package com.admixer.core;

import com.admixer.Common;
import com.admixer.example.ExampleActivity;
import com.admixer.stubs.AdServerStub;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/**
 * Starts ExampleActivity under Robolectric with the stand-in ad server, plays the renderer where a
 * page would finish loading, and displays the ads once they are received.
 */
@RunWith(RobolectricTestRunner.class)
public class ExampleLauncher {

	@Test
	public void run() throws Exception {
		AdServerStub server = new AdServerStub();
		// This must run before the activity is built, so the request URLs that Common builds point
		// at this server.
		Common.setAdServer(server.address());
		server.addHouseCampaign("example", "1", "general", "web", "http://localhost/landing/house");

		ActivityController<ExampleActivity> controller = Robolectric.buildActivity(ExampleActivity.class).setup();
		ExampleActivity activity = controller.get();
		APAdLoader[] loaders = { activity.banner.adLoader, activity.interstitial.adLoader, activity.half.adLoader };
		for (APAdLoader loader : loaders) {
			// The wait comes first because webViewItems stays empty until the loader creates a web
			// view, and get(0) would throw on an empty list.
			EventRecorder.waitUntil(() -> loader.getWebViewCount() > 0);
			EventRecorder.finishPage(loader.webViewItems.get(0).webView);
		}
		// The house ad has no page to finish; it counts as ready once currentAdView is set.
		EventRecorder.waitUntil(() -> activity.interstitial.hasAd && activity.half.hasAd && activity.houseAd.currentAdView != null);
		// Command 4 displays a loaded ad, as APAdHalfTest checks for the half-size ad.
		activity.interstitial.sendCommand(4, null, null);
		activity.half.sendCommand(4, null, null);
		// The 2000 ms matches the close_delay of 2000 that ExampleActivity gives the full-screen
		// ad, and it passes before the close button is clicked.
		EventRecorder.idleFor(2000);

		System.out.println("launcher: the user closes the first app dialog and the full-screen ad");
		UserDialog.getInstance().currentDialog.onBackPressed();
		activity.interstitial.closeButton.performClick();
		EventRecorder.idleFor(0);

		// The activity is destroyed while the server is still up, so the stop calls in onDestroy
		// run before server.stop.
		controller.pause().stop().destroy();
		EventRecorder.idleFor(0);
		server.stop();
	}
}
