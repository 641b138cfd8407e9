/*
 * Loads the form's starting values. compute reads ID_POI_KEY from the fragment arguments and
 * builds an array whose first slot holds a start/end Date pair; when an existing place is being
 * edited, the second slot holds that Poi. onResult unpacks the array into the fragment's date
 * picker and fields.
 */
package com.velbevik.view.fragment.accommodation;

import android.view.View;

import com.velbevik.async.BackgroundTask;
import com.velbevik.database.DatabaseHelper;
import com.velbevik.guide.Poi;
import com.velbevik.guide.TripVisit;
import com.velbevik.guide.VoyageQueries;

import java.util.Date;
import java.util.List;

final class LoadAccommodationTask extends BackgroundTask<Object[]> {
    final SearchAccommodationFragment fragment;

    LoadAccommodationTask(SearchAccommodationFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public final void onResult(final Object[] result) {
        // Stops before touching any view once the activity is gone.
        if (fragment.isActivityGone())
            return;
        if (result != null) {
            if (result.length > 0) {
                Date[] dates = (Date[]) result[0];
                if (dates != null) {
                    fragment.dateFragment.setDates(dates[0].getTime(),
                            dates[1].getTime(), true, fragment.getContext());
                }
            }
            if (result.length > 1) {
                Poi poi = (Poi) result[1];
                if (poi != null) {
                    fragment.addressField.setText(poi.address);
                    if(poi.utcOffset != null)
                        fragment.addressField.setTag(poi.utcOffset);
                    fragment.phoneField.setText(poi.phone);
                    fragment.bookingField.setText(poi.bookingNumber);
                    fragment.depCityField.setText(poi.cityName);
                    // refreshAdditionalInfo requires this untagged tag before it shows the details
                    // group.
                    fragment.depCityField.setTag(poi.j());
                    fragment.roomTypeField.setText(poi.roomType);
                    fragment.commentField.setText(poi.comment);
                    // The delete button stays hidden for new entries; only a loaded Poi reveals
                    // it.
                    fragment.deleteButton.setVisibility(View.VISIBLE);
                }
            }
        }

        // Refresh fields
        fragment.refreshAdditionalInfo();
    }

    @Override
    public final Object[] compute() throws Exception {
        final int poiId = fragment.getArguments().getInt("ID_POI_KEY");
        final DatabaseHelper dbHelper = DatabaseHelper.getInstance(fragment.getContext());
        // A positive ID means editing. The dates come from the Poi's first accommodation match,
        // and that match's offset is copied onto the Poi so onResult can tag the address field.
        // With no match, or with no ID, the main voyage dates are used instead.
        if (poiId > 0) {
            final Poi poiDetails = Poi.findById(poiId, dbHelper);
            final List<SearchAccommodationFragment.AccommodationMatch> allDates = TripVisit
                    .getAccommodationDates(DatabaseHelper.getInstance(fragment.getContext()), poiDetails);
            //get dates of the first element
            if(allDates.size() > 0){
                SearchAccommodationFragment.AccommodationMatch dates = allDates.get(0);
                poiDetails.utcOffset = dates.utcOffset;
                return new Object[]{dates.dates, poiDetails};
            }else
                return new Object[]{VoyageQueries.getMainVoyageDetails(false, false, dbHelper).dates, poiDetails};
        } else {
            // The new-entry case returns a one-element array, so onResult's length check skips the
            // Poi branch.
            return new Object[]{VoyageQueries.getMainVoyageDetails(false, false, dbHelper).dates};
        }
    }
}
