/*
 * Binds a list row's photo view to the symbol read from a POI cursor, and can also size the photo
 * and show or hide it as the image loads.
 */
package com.velbevik.view.fragment.poi.list;

import android.database.Cursor;
import android.view.View;

import com.velbevik.database.Database;
import com.velbevik.tools.AppPreferences;
import com.velbevik.tools.StringUtils;
import com.velbevik.view.component.PositionImageView;
import com.velbevik.view.component.ImageCallback;
import com.runawaytrips.guides.alicante.R;

public class PhotoHolder {
    public final PositionImageView photoView;//photoIV
    public String defaultText = "";

    public PhotoHolder(View view, boolean fixHeight, boolean useCallback) {
        photoView = (PositionImageView) view.findViewById(R.id.photoIV);
        if (fixHeight) {
            // Divides screen height by the tablet column count, so 1920 pixels over 3 columns
            // gives a photo 640 pixels tall.
            final int height = AppPreferences.getInstance(view.getContext()).screenHeight / AppPreferences.getTabletColumnCount();
            photoView.getLayoutParams().height = height;
        }
        if (useCallback) {
            // Shows the photo once it loads and removes it from the layout when loading fails.
            photoView.setImageCallBack(new ImageCallback() {
                @Override
                public final void onLoaded() {
                    setPhotoVisibility(View.VISIBLE);
                }

                @Override
                public final boolean onFailed() {
                    setPhotoVisibility(View.GONE);
                    return false;
                }
            });
        }
    }

    public final void setPhotoVisibility(int visibility) {
        photoView.setVisibility(visibility);
    }

    /**
     * Falls back to defaultText when ZSYMBOL is empty, so defaultText must be set before binding.
     */
    public void bind(Cursor poiCursor) {
        final String symbol = Database.getString(poiCursor, "ZSYMBOL");

        photoView.symbol = StringUtils.defaultIfEmpty(symbol, defaultText);

    }
}
