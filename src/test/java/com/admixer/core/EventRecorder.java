package com.admixer.core;

import android.app.Dialog;
import android.os.Handler;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebView;

import com.admixer.Common;
import com.admixer.stubs.AdServerStub;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** A host's listener for every entry class, recording each event, and the tests' shared steps. */
public class EventRecorder {

	public final List<String> events = new ArrayList<>();

	public void handleAdPackBannerEvent(Object ad, String event, Integer code, Object data) {
		// A code of 0 leaves the event name bare. Any other code is appended, as in
		// "onFailedToReceiveAd:400". The code must not be null, because comparing it with 0
		// unboxes it.
		events.add(event + (code != 0 ? ":" + code : ""));
	}

	public void handleAdPackInterstitialEvent(Object ad, String event, Integer code, Object data) {
		handleAdPackBannerEvent(ad, event, code, data);
	}

	public void handleAdPackHalfAdEvent(Object ad, String event, Integer code, Object data) {
		handleAdPackBannerEvent(ad, event, code, data);
	}

	public void handleDialogEvent(Integer code, Object data) {
		events.add(code + ":" + data);
	}

	/** A house ad handler that records the message codes. */
	public Handler houseHandler() {
		return new Handler(Looper.getMainLooper()) {
			@Override
			public void handleMessage(android.os.Message msg) {
				// arg1 is appended only when obj is set, giving "msg4:404" but plain "msg3".
				events.add("msg" + msg.what + (msg.obj != null ? ":" + msg.arg1 : ""));
			}
		};
	}

	static AdServerStub startServer() throws Exception {
		AdServerStub server = new AdServerStub();
		// Points the library at the stub for the rest of the test.
		Common.setAdServer(server.address());
		return server;
	}

	/** A server that answers every request with the JSON body, the library pointed at it. */
	static HttpServer serveJson(String body) throws IOException {
		// Port 0 lets the system pick a free port, and the server listens on loopback only.
		HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		server.createContext("/", ex -> {
			byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
			ex.sendResponseHeaders(200, bytes.length);
			ex.getResponseBody().write(bytes);
			ex.close();
		});
		server.start();
		// This replaces the server set by startServer until setAdServer is called again.
		Common.setAdServer("http://localhost:" + server.getAddress().getPort());
		return server;
	}

	/** Runs the main looper until cond holds, letting background requests finish meanwhile. */
	public static void waitUntil(BooleanSupplier cond) throws InterruptedException {
		long end = System.currentTimeMillis() + 10000;
		while (true) {
			// Idling before each check runs the main-thread callbacks that background requests
			// posted. The wait gives up after 10 s.
			shadowOf(Looper.getMainLooper()).idle();
			if (cond.getAsBoolean())
				return;
			assertTrue("timed out", System.currentTimeMillis() < end);
			Thread.sleep(10);
		}
	}

	public static void idleFor(long ms) {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
	}

	/** Plays the renderer: the page in webView has finished loading. */
	static void finishPage(WebView webView) {
		shadowOf(webView).getWebViewClient().onPageFinished(webView, "http://localhost");
		// Runs whatever onPageFinished posted, so its events are recorded on return.
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Plays the renderer: the user taps webView, then the tapped link navigates to url. */
	static boolean followLink(WebView webView, String url) {
		tap(webView);
		// The tap comes first so the library sees this navigation as user-initiated.
		return shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView, url);
	}

	/** The views in dialog that show text, or null when none does. */
	static View findText(Dialog dialog, String text) {
		ArrayList<View> found = new ArrayList<>();
		// Views match when their text contains the given text, so a prefix such as "Title " finds
		// a full title. Only the first match is returned.
		dialog.getWindow().getDecorView().findViewsWithText(found, text, View.FIND_VIEWS_WITH_TEXT);
		return found.isEmpty() ? null : found.get(0);
	}

	static void tap(View view) {
		// A DOWN then an UP at (1, 1) makes one tap.
		view.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 1, 1, 0));
		view.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 1, 1, 0));
		shadowOf(Looper.getMainLooper()).idle();
	}
}
