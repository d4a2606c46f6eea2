package com.admixer.core;

import android.content.Context;

/**
 * A house ad of code_type "html": an ad network's HTML snippet, put into a page with no margins
 * and shown like a rich ad.
 */
public class RTBAdView extends RichAdView {

	public RTBAdView(Context context) {
		super(context);
	}

	@Override
	String getContent() {
		// The viewport stops scaling, and zero margins let the snippet fill the view.
		return "<!DOCTYPE html><html><head><meta name=\"viewport\" content=\"width=device-width, user-scalable=no\"/></head>"
				+ "<body style=\"margin:0;padding:0\">" + super.getContent() + "</body></html>";
	}
}
