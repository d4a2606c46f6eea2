/*
 * Decodes button bitmaps from PNG files next to this class on the classpath, reading and decoding
 * a fresh copy on each call.
 */
package com.admixer.core;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.IOException;
import java.io.InputStream;

/** The button images, decoded from the PNG files that ship beside this class. */
class ImageResource {

	static Bitmap load(String name) {
		// A name without a leading slash is resolved against this class's package, and
		// try-with-resources closes the stream.
		try (InputStream in = ImageResource.class.getResourceAsStream(name)) {
			return BitmapFactory.decodeStream(in);
		} catch (IOException e) {
			return null;
		}
	}

	static Bitmap getCloseButtonImage() {
		return load("close_button.png");
	}

	static Bitmap getHalfCloseButtonImage() {
		return load("half_close_button.png");
	}

	static Bitmap getNextButtonImage() {
		return load("next_button.png");
	}

	static Bitmap getHalfNextButtonImage() {
		return load("half_next_button.png");
	}
}
