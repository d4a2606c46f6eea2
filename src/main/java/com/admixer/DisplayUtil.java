package com.admixer;

import android.content.Context;
import android.graphics.Color;

/** Display sizes, dp conversion and colour brightness. */
public class DisplayUtil {

	public static int getDisplayWidth(Context context) {
		return context.getResources().getDisplayMetrics().widthPixels;
	}

	public static int getDisplayHeight(Context context) {
		return context.getResources().getDisplayMetrics().heightPixels;
	}

	public static int PixelFromDP(Context context, float dp) {
		// Adding 0.5 rounds to the nearest pixel: 25 dp at density 1.5 is 37.5, which gives 38 px.
		return (int) (dp * context.getResources().getDisplayMetrics().density + 0.5f);
	}

	public static int DPFromPixel(Context context, int pixel) {
		// 75 px at density 2 is 37.5, which gives 38 dp.
		return (int) (pixel / context.getResources().getDisplayMetrics().density + 0.5f);
	}

	/** Perceived brightness from 0 (black) to 1 (white). */
	public static float getColorBrightness(int color) {
		// Pure red gives 0.299 and white gives 1.0; alpha is ignored.
		return (Color.red(color) * 0.299f + Color.green(color) * 0.587f + Color.blue(color) * 0.114f) / 255f;
	}

	/** Scales each colour channel by factor, kept within 0..255; alpha is kept. */
	public static int setColorBrightness(int color, float factor) {
		return Color.argb(Color.alpha(color), scale(Color.red(color), factor), scale(Color.green(color), factor), scale(Color.blue(color), factor));
	}

	static int scale(int channel, float factor) {
		// Only the top is clamped: 200 at factor 1.5 is 300, which gives 255.
		return Math.min(255, (int) (channel * factor));
	}
}
