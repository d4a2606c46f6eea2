package com.admixer;

import android.content.Context;

import java.nio.charset.StandardCharsets;

import org.json.JSONException;
import org.json.JSONObject;

/** An HttpCommand whose body is read as a JSONObject; a body that is not JSON is an error. */
public class JSONCommand extends HttpCommand {

	public static final int ERROR_INVALID_JSON = -2;

	JSONObject body;

	public JSONCommand(Context context, String url) {
		setUrl(url);
	}

	@Override
	protected void request() {
		super.request();
		// On an HTTP or connection error, body stays null and that error code is kept.
		if (errorCode != 0)
			return;
		try {
			// The body must be a JSON object. An array or an image body gives ERROR_INVALID_JSON.
			body = new JSONObject(new String(getData(), StandardCharsets.UTF_8));
		} catch (JSONException e) {
			errorCode = ERROR_INVALID_JSON;
			errorMsg = "Invalid JSON : " + e.getMessage();
		}
	}

	public JSONObject getBody() {
		return body;
	}
}
