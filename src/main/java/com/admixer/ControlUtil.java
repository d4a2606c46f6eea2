/*
 * Walks a view tree depth-first and releases what each view holds: background callbacks, web view
 * loading and client, image drawables. Each group is emptied after its children.
 */
package com.admixer;

import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ImageView;

/** Releases what a view tree holds so that a closed ad is not kept alive. */
public class ControlUtil {

	/**
	 * A null view returns at once, so callers may pass a missing view.
	 */
	public static void unbindViewReferences(View view) {
		if (view == null)
			return;
		if (view.getBackground() != null)
			view.getBackground().setCallback(null);
		if (view instanceof WebView) {
			((WebView) view).stopLoading();
			((WebView) view).setWebViewClient(null);
		} else if (view instanceof ImageView) {
			((ImageView) view).setImageDrawable(null);
		}
		// A WebView is a ViewGroup, but its children are neither walked nor removed.
		if (view instanceof ViewGroup && !(view instanceof WebView)) {
			ViewGroup group = (ViewGroup) view;
			for (int i = 0; i < group.getChildCount(); i++)
				unbindViewReferences(group.getChildAt(i));
			// Removal waits until after the loop, since removing children mid-loop would shift the
			// indexes.
			group.removeAllViews();
		}
	}
}
