/*
 * Restyles an add/remove text button from its inherited checked flag. When checked it gets a green
 * rounded background and the white icon color list; when unchecked it gets a transparent
 * background and the green color list.
 */
package com.velbevik.view.component;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;

import androidx.core.content.ContextCompat;

import com.runawaytrips.guides.alicante.R;

public class IconWalkButton extends AddRemoveButtonTextView {

	public IconWalkButton(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	public IconWalkButton(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	public final void updateAppearance() {
		// The layout editor preview skips the resource lookups and keeps the default look.
		if (isInEditMode()) return;
		
		if (checked)
			setBackgroundResource(R.drawable._bkg_button_dialog_green_rounded);
		else
			setBackgroundColor(Color.TRANSPARENT);

		// Set color
		setTextColor(checked ? ContextCompat.getColorStateList(getContext(), R.drawable._txt_icon_white_color) :
							   ContextCompat.getColorStateList(getContext(), R.drawable._txt_icon_green_color));
	}
}
