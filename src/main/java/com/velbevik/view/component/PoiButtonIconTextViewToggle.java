/*
 * Toggle button preset with green rounded backgrounds and main-color/white instruction text, which
 * greys itself out when the underlying View is disabled. It reads two separate flags: View's
 * isEnabled and the parent's enabled field, which setEnabledState sets.
 */
package com.velbevik.view.component;

import android.content.Context;
import android.util.AttributeSet;

import androidx.core.content.ContextCompat;

import com.runawaytrips.guides.alicante.R;

public class PoiButtonIconTextViewToggle extends IconTextViewToggle {
	
	public PoiButtonIconTextViewToggle(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

	@Override
	public void setEnabled(boolean enable) {	
		super.setEnabled(enable);
		// This reads the parent's enabled field, not the View state just set, so the grey branch
		// below runs only when disabling while that field is still true.
		if (!enabled) return;
		
		// Background
		if (enable) {
			if (bkgOn != -1 && bkgOff != -1 ) {
				setBackgroundResource(checked ? bkgOn : bkgOff);
			}
		} else {
			setBackgroundResource(0);
			// Simple gray background
			setBackgroundColor(ContextCompat.getColor(getContext(), R.color.ultraultraLightGreyColor_pressed));
			setTextColor(ContextCompat.getColor(getContext(), R.color.ultraultraLightGreyColor_pressed));
		}		
	}
	
	@Override
	protected final void initViews(Context context) {
		// Runs from the parent constructor, so these backgrounds and colors are in place before
		// any setChecked call.
		super.initViews(context);
		setBkgOn(R.drawable._dialog_button_cancel_bkg_green_border_rounded);
        setBkgOff(R.drawable._dialog_button_green_rounded_radius_card_bkg);
        setInstructionTextColorOn(ContextCompat.getColor(getContext(), R.color.mainColor));
        setInstructionTextColorOff(ContextCompat.getColor(getContext(), R.color.white));
	}
	
	@Override
	public void setChecked(boolean checked) {
		super.setChecked(checked);
		// The parent's styling is applied first. If the View was disabled through setEnabled, its
		// background is then replaced with plain grey, and the text color from the parent is kept.
		if (!isEnabled()) {
			setBackgroundResource(0);
			setBackgroundColor(ContextCompat.getColor(getContext(), R.color.ultraultraLightGreyColor_pressed));
		} // Do not change color here
	}
}
