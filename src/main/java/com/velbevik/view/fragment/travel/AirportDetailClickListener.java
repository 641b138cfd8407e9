/*
 * Click handler for an airport detail row that picks one of two dialogs, both shown on the
 * fragment's child fragment manager so they stay tied to that fragment.
 */
package com.velbevik.view.fragment.travel;

import android.view.View;

import com.velbevik.Navigator;
import com.velbevik.guide.InfoItem;
import com.velbevik.offline.FileStorage;
import com.velbevik.view.fragment.article.AirportDialog;
import com.velbevik.view.fragment.travel.model.TravelDetail;

import org.json.JSONObject;

final class AirportDetailClickListener implements View.OnClickListener {

    private final FlightDetailsBaseFragment fragment;
    private final TravelDetail info;
    private final JSONObject option;

    public AirportDetailClickListener(FlightDetailsBaseFragment fragment, TravelDetail info, JSONObject option) {
        this.fragment = fragment;
        this.info = info;
        this.option = option;
    }

    @Override
    public final void onClick(View v) {
        // Show the stored airport text if present, otherwise the airport article by its IATA code
        if (info.infoItem != null) {
            InfoItem item = info.infoItem;
            Navigator.showHtmlDialog(item != null ? item.title : "", item != null && item.description != null ? item.description.replace("\n", "<br/>") : null,
                    "file://" + FileStorage.getInstance(fragment.getContext()).getRootPath(), -1, false, true,
                    fragment.getChildFragmentManager());
            return;
        }
        // optString yields an empty string when iata is absent, so the key is then just
        // "_airport"; with iata OSL the key is OSL_airport.
        AirportDialog.showAutoReply(option.optString("iata") + "_airport", fragment.getChildFragmentManager());
    }
}
