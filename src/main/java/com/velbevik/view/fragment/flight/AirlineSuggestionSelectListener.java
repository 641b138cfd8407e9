/*
 * Applies a chosen airline suggestion: fills the airline field, stores the IATA and ICAO codes as
 * view tags, hides the suggestion list, loads the logo, refreshes the dependent rows and flags the
 * airline as recent in the local database. It reaches FlightSearchFragment through the adapter it
 * was built with.
 */
package com.velbevik.view.fragment.flight;

import android.content.ContentValues;
import android.view.View;

import com.velbevik.database.Database;
import com.velbevik.database.DatabaseHelper;
import com.velbevik.offline.FileStorage;
import com.velbevik.tools.StringUtils;
import com.velbevik.view.component.ImageLoader;
import com.runawaytrips.guides.alicante.R;

final class AirlineSuggestionSelectListener implements FlightSearchFragment.AirlineSelectedCallback
{

    private final FlightSearchFragment.AirlineAdapter adapter;

    public AirlineSuggestionSelectListener(FlightSearchFragment.AirlineAdapter adapter)
    {
        this.adapter = adapter;
    }

    @Override
    public void onAirlineSelected(String airlineName, String iataCode, String icaoCode)
    {
        final FlightSearchFragment fragment = adapter.fragment;
        // Returns without touching any view once isActivityGone reports true.
        if (fragment.isActivityGone())
        {
            return;
        }
        // Populate the airline edit text with the name of the selected airline
        fragment.airlineEditText.removeTextWatcher(fragment.airlineTextWatcher);
        fragment.airlineEditText.setText(airlineName);
        fragment.airlineEditText.setTag(R.id.IATA_KEY, iataCode);
        fragment.airlineEditText.setTag(R.id.ICAO_KEY, icaoCode);
        // Re-attached only after the tags are set, because the watcher's afterTextChanged clears
        // the IATA and ICAO tags and restarts the suggestion loader.
        fragment.airlineEditText.addTextWatcher(fragment.airlineTextWatcher);
        // hide the airline suggestion view
        fragment.recyclerView.setVisibility(View.GONE);

        // Uses the IATA code unless it is empty, else the ICAO code. For example, IATA "AB" and
        // ICAO "ABC" give refId "AB" and the cache name picture_company_logo_img_AB.png, the same
        // name the list rows use.
        final String refId = StringUtils.defaultIfEmpty(iataCode, icaoCode);
        String airlineImageUrl = "";
        if (!StringUtils.isEmpty(iataCode))
        {
            airlineImageUrl = "https://cdn.travelguide.example/assets/images/manage/airline-logos-small/" + iataCode + ".png";
        }
        else if (!StringUtils.isEmpty(icaoCode))
        {
            airlineImageUrl = "https://cdn.travelguide.example/assets/images/manage/airline-logos/" + icaoCode + ".png";
        }
        ImageLoader.loadCachedImage("picture_company_logo_img_" + refId + ".png",
            airlineImageUrl, fragment.airlineIcon,
            FileStorage.getInstance(fragment.getContext()).getCacheDir());

        // With the codes now set, this reveals the flight number row, and shows the date row only
        // if a flight number is already typed.
        fragment.updateDateGroupVisibility();
        fragment.hideFlightNumberKeyboard();

        // mark the selected airline as recent
        final Database database = DatabaseHelper.getInstance(fragment.getContext());
        final ContentValues cv = new ContentValues();
        cv.put("ZRECENT", 1);
        // Rows matching either code get ZRECENT set to 1.
        database.update("ZAIRLINECOMPANIES",
            "ZIATA='" + iataCode + "'  or ZICAO='" + icaoCode + "'",
            cv);
        cv.clear();
    }

}
