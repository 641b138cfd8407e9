/*
 * Click handler for a city row. It flips the bound item's checked flag, reports the chosen city to
 * the dialog's listener, and then dismisses the dialog.
 */
package com.velbevik.view.fragment.choice;

import android.view.View;

import com.velbevik.tools.StringUtils;
import com.velbevik.view.fragment.choice.CitySelectorDialogFragment.CitySelectionListener;
import com.velbevik.view.fragment.choice.CitySelectorDialogFragment.CityViewHolder;

final class CityClickListener implements View.OnClickListener {

    private final CityViewHolder holder;

    @Override
    public final void onClick(View view) {
        CitySelectorDialogFragment selectorDialogFragment = this.holder.getSelector();
        this.holder.item.checked = !this.holder.item.checked;

        // The all-cities row, marked by its empty key, reports an empty string. Other rows report
        // their stored key rather than their displayed title.
        String city = StringUtils.isEmpty(this.holder.item.key) ? "" : this.holder.item.key;

        // The parent fragment takes precedence over the activity. If neither implements the
        // listener, nothing is reported, but the dialog still closes.
        if (selectorDialogFragment.getParentFragment() instanceof CitySelectionListener) {
            ((CitySelectionListener) selectorDialogFragment.getParentFragment()).onCitySelected(city);
        } else if (selectorDialogFragment.getActivity() instanceof CitySelectionListener) {
            ((CitySelectionListener) selectorDialogFragment.getActivity()).onCitySelected(city);
        }
        selectorDialogFragment.dismiss();
    }

    public CityClickListener(CityViewHolder cityViewHolder) {
        this.holder = cityViewHolder;
    }
}
