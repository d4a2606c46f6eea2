package com.admixer.core;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;

import com.admixer.Logger;

import org.json.JSONObject;

/** One server-configured app dialog, read from an entry of the config's "dialogs" array. */
class DialogInfo {

	String id;
	/** "start" or "page". */
	String issuePoint;
	String issuePage;
	int priority;
	DialogType dialogType;
	ContentFormat contentFormat;
	String title;
	String content;
	int color;
	/** How many times it may show; 0 is no limit. */
	int count;
	int startAppVersion;
	int endAppVersion;
	String dialogLanding;
	Activity parentActivity;

	static final String[] TYPES = { "notice", "web_landing", "download", "update", "review" };

	/** Reads entry; false for an entry that can't be used. */
	boolean init(Context context, JSONObject entry) {
		try {
			id = entry.getString("id");
			issuePoint = entry.getString("issue_point");
			issuePage = entry.optString("issue_page", null);
			// "page" is accepted only together with an issue_page.
			if (!"start".equals(issuePoint) && !("page".equals(issuePoint) && issuePage != null))
				return false;
			priority = entry.optInt("priority");
			// The index into TYPES picks the DialogType, so the two lists must stay in the same
			// order.
			int type = java.util.Arrays.asList(TYPES).indexOf(entry.getString("type"));
			if (type < 0)
				return false;
			dialogType = DialogType.values()[type];
			String format = entry.optString("content_format", "text");
			if (!format.equals("text") && !format.equals("html"))
				return false;
			contentFormat = format.equals("html") ? ContentFormat.Html : ContentFormat.Text;
			title = entry.optString("title", "");
			// content is required, while title defaults to "".
			content = entry.getString("content");
			// A bad colour string throws, and the catch below refuses the entry.
			color = Color.parseColor(entry.optString("color", "#3d8fd1"));
			// A missing count_limit or version reads as 0.
			count = entry.optInt("count_limit");
			startAppVersion = entry.optInt("first_app_version");
			endAppVersion = entry.optInt("last_app_version");
			dialogLanding = entry.optString("landing", null);
			// Web landing and download have nowhere to go without a landing.
			return dialogLanding != null || (dialogType != DialogType.WebLanding && dialogType != DialogType.Download);
		} catch (Exception e) {
			Logger.writeLog(Logger.LogLevel.Warn, "Dialog entry refused : " + e.getMessage());
			return false;
		}
	}

	/** The key under which this dialog's count and "not today" are kept. */
	String getBaseKey() {
		return "UserDialog:" + id;
	}
}
