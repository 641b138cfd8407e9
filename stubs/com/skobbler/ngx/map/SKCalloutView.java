/*
 * Stand-in for the Skobbler (Telenav) maps SDK, which is not served; only the members the app calls.
 * The balloon shown over a map position; it holds the app's own balloon view.
 */
package com.skobbler.ngx.map;

import android.content.Context;
import android.view.View;
import android.widget.FrameLayout;

import com.skobbler.ngx.SKCoordinate;

public class SKCalloutView extends FrameLayout {

    private float verticalOffset;

    public SKCalloutView(Context context) {
        super(context);
        setVisibility(View.GONE);
    }

    public void setCustomView(View view) {
        removeAllViews();
        if (view != null) {
            addView(view);
        }
    }

    /** Height in dp between the position and the balloon's bottom. */
    public void setVerticalOffset(float verticalOffset) {
        this.verticalOffset = verticalOffset;
    }

    /**
     * Shows the balloon with its bottom centre over a position of the map it sits on; the stand-in
     * map draws no animation.
     */
    public void showAtLocation(SKCoordinate location, boolean animated) {
        if (getParent() instanceof SKMapViewHolder) {
            SKScreenPoint point = ((SKMapViewHolder) getParent()).getMapSurfaceView().coordinateToPoint(location);
            float density = getResources().getDisplayMetrics().density;
            setTranslationX(point.getX() - getWidth() / 2f);
            setTranslationY(point.getY() - getHeight() - verticalOffset * density);
        }
        setVisibility(View.VISIBLE);
    }
}
