/*
 * Static helpers shared by trip rows: tag strings are rendered into a flexbox through
 * DetailViewHelper.fillTags with its flag set to false, and row backgrounds switch between two
 * color resources depending on the edit-disabled flag.
 */
package com.velbevik.view.fragment.trip;

import android.content.Context;
import android.view.View;

import androidx.core.content.ContextCompat;

import com.google.android.flexbox.FlexboxLayout;
import com.velbevik.view.fragment.detail.DetailViewHelper;
import com.runawaytrips.guides.alicante.R;

public final class TripViewHelper {
    public static void setFlexTags(FlexboxLayout flexboxLayout, String tags) {
        DetailViewHelper.fillTags(flexboxLayout, tags, false);
    }

    public static void setBackgroundByMode(View view, boolean editDisabled) {
        // A null view is ignored, so callers can pass layouts that may be absent.
        if (view != null) {
            view.setBackgroundColor(getBackgroundColor(editDisabled, view.getContext()));
        }
    }

    private static int getBackgroundColor(boolean editDisabled, Context context) {
        return ContextCompat.getColor(context, editDisabled ? R.color.view_edit_disable_mode : R.color.MainBackGroundcolor);
    }
}
