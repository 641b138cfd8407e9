/*
 * Fills the guide header off the UI thread. compute returns a two-element array: the selected
 * guide name in upper case, and whether augmented reality can be enabled. onResult writes these
 * into the fragment's localTV and augmentedRealityButton. The button is enabled only when the
 * device has GPS, a camera and a compass and is also online.
 */
package com.velbevik.view.guide;

import android.content.Context;
import android.view.View;
import android.widget.TextView;

import com.velbevik.async.BackgroundTask;
import com.velbevik.database.DatabaseHelper;
import com.velbevik.guide.GuideQueries;
import com.velbevik.tools.CursorUtils;
import com.velbevik.tools.StringUtils;
import com.runawaytrips.guides.alicante.R;

import java.util.Locale;

final class LoadGuideHeaderTask extends BackgroundTask {

    LoadGuideHeaderTask(GuideActivityFragment fragment) {
        super();
        this.fragment = fragment;
    }

    @Override
    public void onResult(final java.lang.Object object) {
        java.lang.Object[] objArray = (Object[]) object;
        // The fragment or its view may be gone if the user left while compute ran.
        if(fragment != null && !fragment.isActivityGone()) {
            GuideActivityFragment guideFragment = fragment;
            View view = guideFragment.getView();
            if(view != null) {
                TextView localTV = (TextView) view.findViewById(R.id.localTV);
                // Index 0 is the name and index 1 the flag, and either one is skipped when null.
                // The label becomes visible only once its text is set.
                if((localTV != null) && (objArray[0] != null)) {
                    localTV.setText(objArray[0].toString());
                    localTV.setVisibility(View.VISIBLE);
                }
                if(guideFragment.augmentedRealityButton != null && objArray[1] != null) {
                    guideFragment.augmentedRealityButton.setEnabled(StringUtils.toBoolean(objArray[1]));
                }
            }
        }
    }

    @Override
    public java.lang.Object[] compute() throws Exception {
        Context context = fragment.getContext();
        // Upper-cased with the default locale, so "old town" becomes "OLD TOWN".
        String selectedName = GuideQueries.getSelectedName(true, DatabaseHelper.getInstance(fragment.getContext())).toUpperCase(Locale.getDefault());
        boolean hasAugmentedReality = CursorUtils.hasGps(context) && CursorUtils.hasCamera(context) && CursorUtils.hasCompass(context);
        // Because && short-circuits, isOnline is checked only when all three sensors are present.
        boolean enabled = hasAugmentedReality != false && CursorUtils.isOnline(context);
        return new Object[]{selectedName, enabled};
    }

    final GuideActivityFragment fragment;
}
