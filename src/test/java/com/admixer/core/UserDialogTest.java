/*
 * Checks UserDialog's static lifecycle. startUserDialog takes the activity and recorder,
 * pushServerConfigData takes a config built from entry strings, checkIssuePage raises page
 * dialogs, and stopUserDialog in tearDown keeps the singleton from carrying over between tests.
 * handleDialogEvent logs each event as code:data. The tests assert those events, the dialog held
 * in getInstance().currentDialog, and which entries are kept, dropped, ordered or limited by
 * priority, app version, count, the not-today box and orientation.
 */
package com.admixer.core;

import android.app.Activity;
import android.app.Dialog;
import android.content.pm.ActivityInfo;
import android.view.View;
import android.widget.CheckBox;
import android.widget.TextView;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.Arrays;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class UserDialogTest {

	EventRecorder host = new EventRecorder();
	Activity activity;

	@Before
	public void setUp() {
		activity = Robolectric.buildActivity(Activity.class).setup().get();
		// The installed versionCode is set to 3, the value the app version rules in these tests
		// are compared with.
		shadowOf(activity.getPackageManager()).getInternalMutablePackageInfo(activity.getPackageName()).versionCode = 3;
	}

	@After
	public void tearDown() {
		UserDialog.stopUserDialog();
	}

	/**
	 * extra is inserted just before the closing brace and must start with a comma; a key given in
	 * it, such as landing, comes after the default one.
	 */
	static String entry(String id, String point, int priority, String type, String extra) {
		return "{id:'" + id + "', issue_point:'" + point + "', issue_page:'shop', priority:" + priority + ", type:'" + type
				+ "', title:'Title " + id + "', content:'Content " + id + "', landing:'http://localhost/" + id + "'" + extra + "}";
	}

	void start(int lastAppVersion, String... entries) throws Exception {
		UserDialog.startUserDialog(activity, "key", host);
		UserDialog.pushServerConfigData(new JSONObject("{last_app_version:" + lastAppVersion + ", dialogs:["
				+ String.join(",", entries) + "]}"));
		// idleFor(0) runs the posted work so the first qualifying dialog is up before any assert.
		EventRecorder.idleFor(0);
	}

	static Dialog shown() {
		Dialog dialog = UserDialog.getInstance().currentDialog;
		// Gives null both when no dialog was made and when the last one has been dismissed.
		return dialog != null && dialog.isShowing() ? dialog : null;
	}

	static boolean showsText(Dialog dialog, String text) {
		return EventRecorder.findText(dialog, text) != null;
	}

	/**
	 * In these tests id 1 is the close button and id 2 the accept button.
	 */
	static void click(Dialog dialog, int id) {
		dialog.findViewById(id).performClick();
		EventRecorder.idleFor(0);
	}

	@Test
	public void startAndPageDialogsShowCloseAndAccept() throws Exception {
		start(0, entry("n", "start", 2, "notice", ""), entry("w", "start", 1, "web_landing", ", content_format:'html'"),
				entry("p", "page", 1, "download", ""));
		// "w" has priority 1 and "n" priority 2, so the lower number is shown first.
		Dialog dialog = shown();
		assertTrue(showsText(dialog, "Title w"));
		assertTrue(showsText(dialog, "Open"));
		// Event 1 comes from start with no data, then 2 and 3 carry the issue point when a dialog
		// is shown.
		assertEquals(Arrays.asList("1:null", "2:start", "3:start"), host.events);

		click(dialog, 1);
		assertTrue(showsText(shown(), "Title n"));
		assertTrue(showsText(shown(), "OK"));
		// A notice shows only OK; it has no accept button with id 2.
		assertNull(shown().findViewById(2));
		// Closing "w" adds 4:start and 5:start, then "n" is shown with its own 2 and 3.
		assertEquals(Arrays.asList("1:null", "2:start", "3:start", "4:start", "5:start", "2:start", "3:start"), host.events);

		// Back dismisses the last dialog as well, leaving nothing shown.
		shown().onBackPressed();
		EventRecorder.idleFor(0);
		assertNull(shown());
		host.events.clear();

		// The page dialog appears only when checkIssuePage names its issue_page, and its events
		// carry the page name.
		UserDialog.checkIssuePage(activity, "shop");
		dialog = shown();
		assertTrue(showsText(dialog, "Content p"));
		assertTrue(showsText(dialog, "Download"));
		click(dialog, 2);
		assertNull(shown());
		assertEquals("http://localhost/p", shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity().getDataString());
		// Accepting adds 5 without the 4 that closing gave.
		assertEquals(Arrays.asList("2:shop", "3:shop", "5:shop"), host.events);
	}

	@Test
	public void acceptDropsWaitingDialogsAndUpdateFallsBackToMarket() throws Exception {
		// last_app_version 4 is above the installed 3, so the update dialog qualifies; its landing
		// 'none' makes accept open the market page of the package.
		start(4, entry("u", "start", 1, "update", ", landing:'none'"), entry("n", "start", 2, "notice", ""));
		click(shown(), 2);
		// Accepting the update also drops "n", which was waiting behind it.
		assertNull(shown());
		assertEquals("market://details?id=" + activity.getPackageName(),
				shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity().getDataString());
	}

	@Test
	public void notTodayKeepsDialogAwayForTheDay() throws Exception {
		start(0, entry("n", "start", 1, "notice", ""));
		Dialog dialog = shown();
		// The not-today box has no id the test knows, so it is found by walking the view tree.
		findCheckBox((android.view.ViewGroup) dialog.getWindow().getDecorView()).setChecked(true);
		click(dialog, 1);
		// Stopping and starting again with the same entry shows that the choice outlives the
		// UserDialog instance.
		UserDialog.stopUserDialog();

		start(0, entry("n", "start", 1, "notice", ""));
		assertNull(shown());
	}

	static CheckBox findCheckBox(android.view.ViewGroup group) {
		for (int i = 0; i < group.getChildCount(); i++) {
			View child = group.getChildAt(i);
			if (child instanceof CheckBox)
				return (CheckBox) child;
			CheckBox inside = child instanceof android.view.ViewGroup ? findCheckBox((android.view.ViewGroup) child) : null;
			if (inside != null)
				return inside;
		}
		return null;
	}

	@Test
	public void countLimitStopsShowing() throws Exception {
		// count_limit:1 allows one showing, so the second start must show nothing.
		start(0, entry("n", "start", 1, "notice", ", count_limit:1"));
		click(shown(), 1);
		UserDialog.stopUserDialog();

		start(0, entry("n", "start", 1, "notice", ", count_limit:1"));
		assertNull(shown());
	}

	@Test
	public void versionRangeAndLastAppVersionHold() throws Exception {
		// With versionCode 3 the test expects "low" and "high" to be excluded by their versions.
		// "current" is an update while last_app_version equals the installed version, so it is
		// expected to be excluded too. Only "inRange", with first and last both 3, should remain.
		start(3, entry("low", "start", 1, "notice", ", last_app_version:2"),
				entry("high", "start", 2, "notice", ", first_app_version:4"),
				entry("current", "start", 3, "update", ""),
				entry("inRange", "start", 4, "notice", ", first_app_version:3, last_app_version:3"));
		assertTrue(showsText(shown(), "Title inRange"));
		assertTrue(UserDialog.getInstance().waitingDialogs.isEmpty());
	}

	@Test
	public void atMostThreeDialogsInPriorityOrder() throws Exception {
		// Four entries are given with priorities 4 down to 1, to show the order and the cap of
		// three.
		start(0, entry("d", "start", 4, "notice", ""), entry("c", "start", 3, "notice", ""),
				entry("b", "start", 2, "notice", ""), entry("a", "start", 1, "notice", ""));
		ArrayList<String> titles = new ArrayList<>();
		// Closes each dialog with id 1 and reads the next, until none is shown.
		for (Dialog dialog; (dialog = shown()) != null; click(dialog, 1))
			titles.add(((TextView) EventRecorder.findText(dialog, "Title ")).getText().toString());
		assertEquals(Arrays.asList("Title a", "Title b", "Title c"), titles);
	}

	@Test
	public void refusedEntriesLeaveTheOthers() throws Exception {
		// "bad" has the type poll, "noContent" lacks title, content and landing, "noPage" is a
		// page dialog without issue_page, and "noLanding" is a web_landing without a landing; only
		// "ok" should be kept.
		start(0, entry("bad", "start", 1, "poll", ""), "{id:'noContent', issue_point:'start', type:'notice'}",
				entry("noPage", "page", 1, "notice", "").replace("issue_page:'shop',", ""),
				entry("noLanding", "start", 1, "web_landing", "").replace("landing:'http://localhost/noLanding'", "x:0"),
				entry("ok", "start", 2, "notice", ""));
		assertEquals(1, UserDialog.getInstance().dialogList.size());
		assertTrue(showsText(shown(), "Title ok"));
	}

	@Test
	public void configWithoutDialogsIgnoresPages() throws Exception {
		UserDialog.startUserDialog(activity, "key", host);
		// A config with no dialogs key must not make checkIssuePage show anything.
		UserDialog.pushServerConfigData(new JSONObject("{last_app_version:0}"));
		UserDialog.checkIssuePage(activity, "shop");
		assertNull(shown());
	}

	@Test
	public void noDialogInLandscapeAndEventSixWithoutDialogs() throws Exception {
		activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
		// The "+land" qualifier makes the resources landscape along with the requested
		// orientation.
		RuntimeEnvironment.setQualifiers("+land");
		start(0, entry("n", "start", 1, "notice", ""));
		assertNull(shown());
		UserDialog.stopUserDialog();
		host.events.clear();

		start(0);
		// With no entries, start gives 1:null followed by 6:null.
		assertEquals(Arrays.asList("1:null", "6:null"), host.events);
	}
}
