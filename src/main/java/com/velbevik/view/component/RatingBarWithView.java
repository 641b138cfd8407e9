/*
 * Row of star toggle buttons used as a rating input. A click colors every star up to and including
 * the clicked one with the on color and the rest with the off color, and it stores the zero-based
 * index as the rating. onFinishInflate wires each star child to this listener, and setRating
 * colors the stars for a given value.
 */
package com.velbevik.view.component;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;

import androidx.core.content.ContextCompat;

import com.runawaytrips.guides.alicante.R;

/**
 * Not really a ratingBar: a row of star toggle buttons
 */
public class RatingBarWithView extends LinearLayout implements View.OnClickListener{
	/**
	 * -1 means no rating; any other value is a zero-based star index.
	 */
	private float rating = -1;
	private int colorOn;
	private int colorOff;

	public RatingBarWithView(Context context, AttributeSet attrs) {
		super(context, attrs);
		if (!isInEditMode()){
			colorOn = ContextCompat.getColor(getContext(), R.color.pref_color_stars_on);
			colorOff = ContextCompat.getColor(getContext(), R.color.pref_color_stars_off);
		} else {
			colorOn = Color.BLUE;
			colorOff = Color.YELLOW;			
		}
	}

	@Override
	public void onClick(View v) {
		if (!(v instanceof StarsRatingBarWithToggleButton)) return;		
		
		// Icons are clicked
		int num = getChildCount(); 
		int j; 
		for(j = 0; j < num; j++) {
			View vv = getChildAt(j);
			((StarsRatingBarWithToggleButton)vv).setTextColor(colorOn);
			// Stars are matched by id, so they need distinct ids; if none matches, every child
			// ends up colored on and the rating stays as it was.
			if (vv.getId() == v.getId()){
				rating = j;
				break;
			}
		}
		
		// The pre-increment starts just after the clicked star. Example: with five stars and the
		// third clicked, j stops at 2, stars 0-2 are on, stars 3-4 are off, and the rating is 2.
		while (++j < num) {
			View vv = getChildAt(j);
			((StarsRatingBarWithToggleButton)vv).setTextColor(colorOff);
		}
	}

	public float getRatingPosition() {
		return rating;
	}

	public void setRating(float newRating) {
		rating = newRating;
		float clampedRating = rating < 0 ? 0 : rating;
		int num = getChildCount(); 
		for(int j = 0; j < num; j++) {
			StarsRatingBarWithToggleButton vv = (StarsRatingBarWithToggleButton)getChildAt(j);
			// Only turns stars on, up to the truncated rating; for example, 2.7 colors stars 0, 1
			// and 2, and a rating of -1 or lower changes none.
			if (rating > -1 && (j <= (int) clampedRating)){
				vv.setTextColor(colorOn);
			} 
		}
	}

	@Override
	protected void onFinishInflate() {
		super.onFinishInflate();
		int num = getChildCount(); 
		for(int j = 0; j < num; j++) {
			View vv = getChildAt(j);
			if (vv instanceof StarsRatingBarWithToggleButton){
				((StarsRatingBarWithToggleButton)vv).setOnClickListener(this);
			}
		}
	}
}
