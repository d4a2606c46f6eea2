/*
 * Fetches img_url with an HttpCommand, decodes the bytes into a bitmap shown with FIT_CENTER, and
 * reports loaded or failed to the listener. A tap on the image reports a click. stopLoad cancels
 * the pending request, so no result reaches the listener after it.
 */
package com.admixer.core;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.view.View;
import android.widget.ImageView;

import com.admixer.Command;
import com.admixer.HttpCommand;

/** A house ad of code_type "general": the image at the response's img_url; a tap is a click. */
public class BannerAdView extends AdItemView implements Command.OnCommandCompletedListener, View.OnClickListener {

	ImageView imageView;
	HttpCommand imageRequest;

	public BannerAdView(Context context) {
		super(context);
		imageView = new ImageView(context);
		imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
		addView(imageView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
		imageView.setOnClickListener(this);
	}

	@Override
	public void startLoad() {
		imageRequest = new HttpCommand();
		// optString returns "" for a missing img_url; new URL("") then throws a
		// MalformedURLException, an IOException, so the load fails with ERROR_CONNECTION.
		imageRequest.setUrl(adInfo.optString("img_url"));
		imageRequest.setOnCommandResult(this);
		imageRequest.execute();
	}

	@Override
	public void stopLoad() {
		if (imageRequest != null) {
			// Command.complete checks the cancelled flag, so this result is dropped.
			imageRequest.cancel();
			imageRequest = null;
		}
	}

	@Override
	public void onCommandCompleted(Command command) {
		// The field is cleared first, so a stopLoad after completion has nothing to cancel.
		imageRequest = null;
		HttpCommand request = (HttpCommand) command;
		// A non-zero code is the HTTP status or ERROR_CONNECTION, passed on with its message.
		if (request.getErrorCode() != 0) {
			listener.onAdLoadFailed(this, request.getErrorCode(), request.getErrorMsg());
			return;
		}
		Bitmap image = BitmapFactory.decodeByteArray(request.getData(), 0, request.getData().length);
		// decodeByteArray returns null for bytes it can't decode, such as an HTML error page.
		if (image == null) {
			listener.onAdLoadFailed(this, -1, "Invalid image");
			return;
		}
		imageView.setImageBitmap(image);
		listener.onAdLoaded(this);
	}

	@Override
	public void onClick(View v) {
		listener.onAdClicked(this);
	}
}
