/*
 * Caches the red, green and blue channels of three colour resources so top-bar colours can be
 * rebuilt with any alpha without reading resources again. colorWithAlpha cross-fades from dark
 * grey, or white, to the top-bar text colour, and fadeBackground tints a given view with the
 * top-bar background colour at the given alpha.
 */
package com.velbevik.view.loader;

import android.content.Context;
import android.graphics.Color;
import android.view.View;

import com.runawaytrips.guides.alicante.R;

public final class ThemeColors {
	// -----------------------------------------------------------------------
	// Fields
	// -----------------------------------------------------------------------
	private final int topBarTextIconColor;
	private final int topBarTextRed;
	private final int topBarTextGreen;
	private final int topBarTextBlue;
	
	private final int darkGreyRed;
	private final int darkGreyGreen;
	private final int darkGreyBlue;
	
	private final int topBarBkgColor;
	private final int topBarBkgRed;
	private final int topBarBkgGreen;
	private final int topBarBkgBlue;
	

	// -----------------------------------------------------------------------
	// CONSTRUCTORS
	// -----------------------------------------------------------------------	
	public ThemeColors(final Context context) {
		topBarTextIconColor = androidx.core.content.ContextCompat.getColor(context, R.color.topBarTextIconColor);
		// Shifting and masking keeps one 8-bit channel each; the source colour's own alpha byte is
		// dropped, since each rebuilt colour gets a fresh alpha.
		topBarTextRed = (topBarTextIconColor >> 16) & 0xff;
		topBarTextGreen = (topBarTextIconColor >> 8) & 0xff;
		topBarTextBlue = (topBarTextIconColor >> 0) & 0xff;
		final int darkGreyColor = androidx.core.content.ContextCompat.getColor(context, R.color.darkGreyColor);
		darkGreyRed = (darkGreyColor >> 16) & 0xff;
		darkGreyGreen = (darkGreyColor >> 8) & 0xff;
		darkGreyBlue = (darkGreyColor >> 0) & 0xff;
		topBarBkgColor = androidx.core.content.ContextCompat.getColor(context, R.color.topBarBkgColor);
		topBarBkgRed = (topBarBkgColor >> 16) & 0xff;
		topBarBkgGreen = (topBarBkgColor >> 8) & 0xff;
		topBarBkgBlue = (topBarBkgColor >> 0) & 0xff;
	}
	
	
	// -----------------------------------------------------------------------
	// Methods
	// -----------------------------------------------------------------------
	public final int colorWithAlpha(final float alpha, final boolean invert) {
		// Alpha fades the first colour out and the second in: 0.2 gives 255 - 51 = 204 on dark
		// grey, 0.49 gives 131, 0.5 gives (int)127.5 = 127 on the text colour, and 1.0 gives 255.
		if (alpha < 0.5f) {
			if (invert) {
				return Color.argb(255 - (int)(alpha * 255f), 255, 255, 255);
			}
			return Color.argb(255 - (int)(alpha * 255f), darkGreyRed, darkGreyGreen, darkGreyBlue);
		} else {
			return Color.argb((int)(alpha * 255f), topBarTextRed, topBarTextGreen, topBarTextBlue);
		}
	}
	
	public final void fadeBackground(final float alpha, final View mainContainer) {
		// As with the text colour, the float is truncated, so 0.5 yields alpha 127.
		final int newColor = Color.argb((int)(alpha * 255f), topBarBkgRed, topBarBkgGreen, topBarBkgBlue);
		mainContainer.setBackgroundColor(newColor);
	}
}
