/*
 * Builds a two-state button from an inflated layout that holds a clickable main view, an icon
 * label and an instruction label, and restyles them when the checked flag changes. Setters store
 * on/off background resources, on/off icon texts and on/off instruction colors. setChecked applies
 * whichever of these are configured, but only while the control's own enabled field is true.
 * setEnabledState switches enablement together with visibility, hiding the control when it is
 * disabled and replaying setChecked when it is re-enabled, so styling skipped while disabled
 * catches up. Click listeners and backgrounds go to the main view rather than to this layout.
 */
package com.velbevik.view.component;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.velbevik.tools.StringUtils;
import com.runawaytrips.guides.alicante.R;

public class IconTextViewToggle extends LinearLayout {
	
	protected TextView instructionText;
	public boolean checked;
	private TextView iconText;
	private String textOn;
	private String textOff;
	/**
	 * -1 means no resource is set; setChecked swaps backgrounds only when both of these are set.
	 */
	protected int bkgOn = -1;
	protected int bkgOff = -1;
	protected boolean enabled = true;
	/**
	 * -1 is also a valid color int (0xFFFFFFFF, opaque white), so an unset color makes setChecked
	 * paint both labels white.
	 */
	private int instructionTextColorOn = -1;
	private int instructionTextColorOff = -1;
	private View mainButton;
	
	public IconTextViewToggle(Context context, AttributeSet attrs) {
		super(context, attrs);
		initViews(context);
	}
	
	protected int getLayout() {
		return R.layout.icon_text_view_toggle;
	}

	protected void initViews(Context context) {
		LayoutInflater inflater = LayoutInflater.from(context);
		inflater.inflate(getLayout(), this, true);

		mainButton = findViewById(R.id.mainButton);
		// The main view takes this layout's id, so a click listener forwarded to it still receives
		// a view carrying the id given to this control in XML.
		mainButton.setId(getId());

		iconText = (TextView) findViewById(R.id.iconBtn);

		instructionText = (TextView) findViewById(R.id.instructionTV);
	}
	
	@Override
	public void setOnClickListener(OnClickListener listener) {
		if (mainButton != null)
			mainButton.setOnClickListener(listener);
	}
	
	@Override
	public void setBackgroundColor(int color) {
		if (mainButton != null)
			mainButton.setBackgroundColor(color);
	}
	
	@Override
	public void setBackgroundResource(int resid) {
		mainButton.setBackgroundResource(resid);
	}
	
	@Override
	public void setBackgroundDrawable(Drawable d) {
		if (mainButton != null) mainButton.setBackgroundDrawable(d);
	}
	
	public void setIconText(String text) {
		if (iconText != null) iconText.setText(text);
	}
	
	public void setText(String text) {
		if (instructionText != null) instructionText.setText(text);
	}
	
	public final void setEnabledState(boolean enable) {

		// The method stops here only when the flag already matches and the visibility agrees with
		// it; for example, enabled already true with the view GONE still falls through and shows
		// it.
		if (enabled == enable) {
			if (enable && getVisibility() == View.VISIBLE)
				return;
			if (!enable && getVisibility() == View.GONE)
				return;
		}

		// super.setEnabled calls LinearLayout's version directly, so a subclass override of
		// setEnabled does not run from here.
		super.setEnabled(enable);
		mainButton.setEnabled(enable);
		enabled = enable;
		
		if (enable) {
			// setChecked returns early while disabled, so the stored checked state is applied
			// again once the enabled field is true.
			setChecked(checked);
			setVisibility(View.VISIBLE);
		} else {
			setVisibility(View.GONE);
		}
	}
	
	public void setChecked(boolean checked) {
		// The flag is stored even while disabled, so setEnabledState can restore the matching look
		// later.
		this.checked = checked;

		if (!enabled) return;

		if (bkgOn != -1 && bkgOff != -1 ) {
			setBackgroundResource(checked ? bkgOn : bkgOff);
		}
		// The icon text switches only when both the on and off texts are non-empty; otherwise the
		// text from setIconText stays.
		if (!StringUtils.isEmpty(textOff) && !StringUtils.isEmpty(textOn)) {
			iconText.setText(checked ? textOn : textOff);
		}
		setTextColor(checked ? instructionTextColorOn : instructionTextColorOff);
	}
	
	public void setTextColor(int color) {
		setIconTextColor(color);
		setInstructionTextColor(color);
	}
	
	public void setIconTextColor(int color) {
		if (iconText != null)
			iconText.setTextColor(color);
	}
	
	public void setInstructionTextColor(int color) {
		if (instructionText != null)
			instructionText.setTextColor(color);
	}
	
	public void setBkgOn(int bkgOn) {
		this.bkgOn = bkgOn;
	}
	
	public void setBkgOff(int bkgOff) {
		this.bkgOff = bkgOff;
	}
	
	public final void setTexts(String textNormal, String textOn, String textOff) {
		setText(textNormal);
		setTextOn(textOn);
		setTextOff(textOff);
	}
	
	public void setTextOn(String textOn) {
		this.textOn = textOn;
	}
	
	public void setTextOff(String textOff) {
		this.textOff = textOff;
	}
	
	public void setInstructionTextColorOff(int colorOff) {
		this.instructionTextColorOff = colorOff;
	}
	
	public void setInstructionTextColorOn(int colorOn) {
		this.instructionTextColorOn = colorOn;
	}
	
	/**
	 * Drops the view and text references; after this the null-checked setters do nothing.
	 */
	public final void clearViews() {
		mainButton = null;
		textOn = null;
		textOff = null;
		iconText = null;
		instructionText = null;
	}
}
