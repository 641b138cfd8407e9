/*
 * Text view that hides its own text and instead paints a price string followed by a suffix string,
 * using a separate paint in the icon typeface: the price in one color and the suffix in an "off"
 * color. init makes the text transparent but keeps a placeholder so the view has a size. It then
 * sets up the paint from the view's text size at that moment. The background is forced to
 * transparent whatever color callers pass.
 */
package com.velbevik.view.component;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatTextView;
import androidx.core.content.ContextCompat;

import com.velbevik.tools.FontUtils;
import com.runawaytrips.guides.alicante.R;

public class PriceIconTextView extends AppCompatTextView {
	private Paint pricePaint; 
	private Rect textBounds = new Rect();
	private int priceColor;
	private int priceOffColor; 
	private float scale = 1f;
	private String priceText = "";
	private String suffixText = "";
	private boolean whiteMode = true;

	public PriceIconTextView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	public PriceIconTextView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init();
	}

	
	private void init() {
		// The placeholder gives the view a measurable width and height, while the transparent text
		// color keeps it invisible outside edit mode.
		setText("jjj"); //"jjj" For standard IDE renderer
		Typeface pricingFont = FontUtils.getIconTypeface(getContext());
		this.setTypeface(pricingFont);
		this.setBackgroundColor(Color.TRANSPARENT);
		this.setTextColor(isInEditMode() ? Color.WHITE : Color.TRANSPARENT);  //Set text color with transparent alpha.
		setWillNotDraw(false);

		pricePaint = new Paint(Paint.LINEAR_TEXT_FLAG |
	    Paint.ANTI_ALIAS_FLAG);
		// The text size is copied once, so later text-size changes on the view do not reach this
		// paint.
		pricePaint.setTextSize(this.getTextSize());
		pricePaint.setTypeface(pricingFont);

		// whiteMode is true here, so the white-mode color resources are chosen.
		priceColor = ContextCompat.getColor(getContext(), whiteMode ? R.color.pref_color_dollar_on_white_mode_draw : R.color.pref_color_dollar_on_draw);				
		priceOffColor = ContextCompat.getColor(getContext(), whiteMode ? R.color.pref_color_dollar_off_white_mode_draw : R.color.pref_color_dollar_off_draw);		
		pricePaint.setColor(priceColor);
		pricePaint.setTextAlign(Paint.Align.LEFT);
	}
	
	@Override
	public void setBackgroundColor(int color) {
		// Every call, including the one in init, ends up transparent.
		super.setBackgroundColor(Color.TRANSPARENT);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		canvas.drawColor(Color.TRANSPARENT); // Clear canvas
        
		if (pricePaint == null || priceText == null) return; // Exit

		// Text vertical center
		final int y = (int) (canvas.getHeight() / 2 - (pricePaint.descent() + pricePaint.ascent()) / 2f);

		if (isInEditMode()) {
			canvas.drawText("jjj", 1, y, pricePaint); // "jjj" for in edit mode
			return;
		}

		// Example: a scale of 5 is lowered to 3 and drawing goes on, while 0.5 stops before
		// anything is drawn.
		if (scale > 3) scale = 3; //Scale bigger than standard
		if (scale < 1) return; //Scale smaller than standard
		
		//First draw the price, then the suffix in the off color.
		textBounds.setEmpty(); 
		pricePaint.getTextBounds(priceText, 0, priceText.length(), textBounds);
		final float totalPriceTextBounds = pricePaint.measureText(priceText);

		pricePaint.setColor(priceColor); 
		canvas.drawText(priceText, 0, y, pricePaint); // drawn text
		pricePaint.setColor(priceOffColor);
		// The suffix starts where the price's advance width ends, so the two parts read as one
		// string.
		canvas.drawText(suffixText, totalPriceTextBounds, y, pricePaint);
	}
}
