package com.velbevik.view.trip.dialog;

import android.widget.RadioGroup;

/**
 * Keeps the visit dialog's period in step with the checked radio button, so later checks of the
 * place's opening use the period now chosen.
 */
final class PeriodCheckedListener implements RadioGroup.OnCheckedChangeListener {
    private final PoiVisitDialog dialog;

    PeriodCheckedListener(PoiVisitDialog dialog) {
        this.dialog = dialog;
    }

    @Override
    public void onCheckedChanged(RadioGroup group, int checkedId) {
        if (checkedId != -1) {
            dialog.periodId = checkedId;
        }
    }
}
