/*
 * Gives the arrow balloon a second look. The base constructors call initStyle, so this override
 * sets the colours, and the inherited onDraw paints both triangles with them.
 */
package com.velbevik.osm.views.overlay;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;

import androidx.core.content.ContextCompat;

import com.velbevik.tools.CursorUtils;
import com.runawaytrips.guides.alicante.R;

public class ArrowAreaBallon extends ArrowBalloon {

	@Override
	protected final void initStyle() {
		if (!isInEditMode()) {
			borderColor = ContextCompat.getColor(this.getContext(), R.color.bottomBarBkgColor);
			arrowColor = ContextCompat.getColor(this.getContext(), R.color.bottomBarBkgColor_pressed);
		} else {
			borderColor = Color.RED;
			arrowColor = Color.BLUE;
		}
		
		paint.setStyle(Paint.Style.FILL);
		
		final int px = (int) CursorUtils.dpToPx(6, this.getResources().getDisplayMetrics()); 
		paint.setStrokeWidth(px);
		
		if (!isInEditMode()) {
			path.setFillType(Path.FillType.EVEN_ODD);
		}
		// Alpha applies to the whole view, so both triangles drawn by the inherited onDraw show at
		// 70 percent opacity.
		setAlpha(0.7f);
	}
	
	public ArrowAreaBallon(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	public ArrowAreaBallon(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
}
