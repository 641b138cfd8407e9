/*
 * Drives the form's save action as a waiting-button task. canStart checks the place name, the
 * dates and connectivity; onStart disables every input; execute builds a JSON booking from the
 * fields and sends it; onResult reacts to the response and re-enables the inputs. A positive
 * ID_POI_KEY argument updates the accommodation linked to that place, and otherwise a new one is
 * created. Values and view tags are read straight from the fragment's package-private views, so
 * the tag layout set by onPlaceSelected and LoadAccommodationTask must hold.
 */
package com.velbevik.view.fragment.accommodation;

import android.content.Context;

import com.google.android.gms.maps.model.LatLng;
import com.velbevik.Navigator;
import com.velbevik.view.fragment.flight.AddItemView;
import com.velbevik.api.BookingApi;
import com.velbevik.database.DatabaseHelper;
import com.velbevik.guide.Accommodation;
import com.velbevik.offline.VoyageSync;
import com.velbevik.offline.response.ApiResponse;
import com.velbevik.tools.AppSettings;
import com.velbevik.tools.DateFormats;
import com.velbevik.tools.ErrorLogger;
import com.velbevik.tools.GeocoderUtils;
import com.velbevik.tools.StringUtils;
import com.velbevik.util.CoordinateUtils;
import com.velbevik.util.DateUtils;
import com.velbevik.view.BaseMtripActivity;
import com.velbevik.view.component.police.WaitingButton;
import com.runawaytrips.guides.alicante.R;
import org.json.JSONArray;
import org.json.JSONObject;

import java.text.SimpleDateFormat;
import java.util.Date;

final class SaveAccommodationTask implements WaitingButton.WaitingTask {
    final SearchAccommodationFragment fragment;

    SaveAccommodationTask(SearchAccommodationFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public final Object execute() {
        return buildBookingRequest();
    }

    @Override
    public final boolean canStart() {
        // Runs before any check, so the keyboard is hidden even when the save is refused.
        fragment.clearFocusAndHideKeyboard();
        // A blank place name puts an error on the field and refuses to start; nothing else is
        // checked in that case.
        if (StringUtils.isEmpty(fragment.depCityField.getText().toString())) {
            fragment.depCityField.setError(fragment.getString(
                    R.string.Please_fill_every_fields));
            return false;
        }
        final long startMillis = fragment.dateFragment.getStartTime();
        final long endMillis = fragment.dateFragment.getEndTime();

        // A start time below 2 counts as no date picked. The end is only checked when above 2. It
        // is refused if it falls before the start or on the same day, compared through
        // startOfDayMillisInZone with a null zone. For example, a start at 09:00 and an end at
        // 18:00 on one day give equal day starts and are rejected.
        if (startMillis < 2) {
            Navigator.showMessage(
                    fragment.getString(R.string.Please_select_your_trip_start_date_and_end_date), (BaseMtripActivity) fragment.getActivity());
            return false;
        } else if (endMillis > 2
                && (new Date(startMillis).after(new Date(endMillis))
                || DateUtils.startOfDayMillisInZone(startMillis, null) == DateUtils
                .startOfDayMillisInZone(endMillis, null))) {
            Navigator.showMessage(fragment
                            .getString(R.string.Your_departure_date_must_be_after_your_arrival_date),
                    (BaseMtripActivity) fragment.getActivity());
            return false;
        }

        // Connectivity is checked last, so its message only appears once the form itself is valid.
        final boolean connected = ((BaseMtripActivity) fragment.getActivity()).ensureConnected(R.string.You_are_not_connected_to_the_Internet);
        return connected;
    }

    @Override
    public final void onStart() {
        // Every input is locked while the request runs, and onResult's finally block unlocks the
        // same views.
        fragment.dateFragment.setDatesEnabled(false);
        // Address
        fragment.addressField.setEnabled(false);
        // Phone
        fragment.phoneField.setEnabled(false);
        // Reservation
        fragment.bookingField.setEnabled(false);
        // Room Type
        fragment.roomTypeField.setEnabled(false);
        // Comment
        fragment.commentField.setEnabled(false);

        fragment.depCityField.setEnabled(false);
    }


    private ApiResponse<String> buildBookingRequest() {
        try {

            final JSONObject bookingInfo = new JSONObject();

            // Departure city name
            bookingInfo.put("name", fragment.depCityField.getText().toString());

            // Address
            bookingInfo.put("address", fragment.addressField.getText().toString());

            // UTC offset
            final Object utcOffset = fragment.addressField.getTag();
            // utc_offset is sent only when the address field carries an offset tag, set by
            // onPlaceSelected or LoadAccommodationTask.
            if(utcOffset != null)
                bookingInfo.put("utc_offset", utcOffset);

            // Active for all traveller in the voyage
            bookingInfo.put("active_for_every_traveler", false);

            // Dates
            final SimpleDateFormat sdf = DateFormats.dateFormat();
            // Both dates go through the one formatter from DateFormats.dateFormat, so they share a
            // single pattern.
            bookingInfo.put("from_date",
                    sdf.format(fragment.dateFragment.getStartTime()));
            bookingInfo.put("to_date",
                    sdf.format(fragment.dateFragment.getEndTime()));
            // Hotel phone
            bookingInfo.put("phone", fragment.phoneField.getText().toString());

            // The city comes from the place_city tag. If that is empty and the coordinate tag
            // holds valid coordinates, the geocoder is asked for the city at that point. The
            // location object is likewise added only for valid coordinates, and city is left out
            // while still empty.
            String city = StringUtils.nullToEmpty(fragment.depCityField.getTag(R.string.place_city));
            // Dep city location
            final LatLng latLng = (LatLng) fragment.depCityField.getTag();
            if (latLng != null && CoordinateUtils.isValidCoordinate(latLng.latitude, latLng.longitude)) {
                final JSONObject location = new JSONObject();
                location.put("latitude", latLng.latitude);
                location.put("longitude", latLng.longitude);
                bookingInfo.put("location", location);
                if(StringUtils.isEmpty(city))
                    city = GeocoderUtils.getCity(latLng.latitude, latLng.longitude, fragment.geocoder);
            }
            if (!StringUtils.isEmpty(city))
                bookingInfo.put("city", city);

            // Booking number
            final String bookingId = fragment.bookingField.getText().toString();
            bookingInfo.put("booking_number", bookingId);
            // Type of room
            final String typeOfRoom = fragment.roomTypeField.getText().toString();
            bookingInfo.put("type_of_room", typeOfRoom);
            // Comment
            final String comment = fragment.commentField.getText().toString();
            bookingInfo.put("info", comment);

            // Create commentaries
            final JSONArray comments = new JSONArray();
            // travelers_details always holds exactly one entry. It is an empty object when booking
            // number, room type and comment are all blank, and otherwise an object repeating those
            // three values.
            if (StringUtils.isEmpty(bookingId) && StringUtils.isEmpty(typeOfRoom) && StringUtils.isEmpty(comment)) {
                comments.put(new JSONObject());
            } else {
                final JSONObject commentary = new JSONObject();
                commentary.put("booking_number", bookingId);
                commentary.put("type_of_room", typeOfRoom);
                commentary.put("info", comment);
                comments.put(commentary);
            }
            bookingInfo.put("travelers_details", comments);

            DatabaseHelper.getInstance(fragment.getContext());
            AppSettings.get();

            final int poiId = fragment.getArguments().getInt("ID_POI_KEY");
            final Context context = fragment.getContext();
            ApiResponse<String> result;
            // Editing sends to the accommodation linked to the place. When no linked accommodation
            // is found, the result stays null, and onResult reports that as a failed connection.
            if (poiId > 0) {
                int accoId = Accommodation.findAccommodationIdByPoi(poiId, DatabaseHelper.getInstance(fragment.getContext()));
                if (accoId > 0)
                    result = BookingApi.sendBooking(accoId, bookingInfo, context);
                else
                    result = null;

            } else {
                result = BookingApi.sendBooking(bookingInfo, context);
            }
            // The voyage reload runs after the send whatever its response, but not when an
            // exception was thrown above.
            VoyageSync.loadVoyage(-1, true, (BaseMtripActivity) fragment.getActivity());
            return result;
        } catch (final Throwable t) {
            // Any throwable is logged and turned into a null result, so onResult shows the
            // connection error instead of crashing.
            ErrorLogger.log(t, true);
            return null;
        }
    }

    @Override
    public final boolean onResult(final Object result) {
        // Returning here skips the finally block below, so the inputs stay disabled when the
        // activity is gone.
        if (fragment.isActivityGone())
            return false;
        try {
            // A null or unsuccessful response, or a cast failure caught below, shows the
            // connection error message.
            final ApiResponse<String> response = (ApiResponse) result;
            if (response != null && response.isSuccess()) {
                // The host is notified through AddDialogCallbacks on the parent fragment, or else
                // on the activity: onAddFailed(-1) after editing, onItemAdded after adding. Then
                // an AddItemView host, found the same way, is closed.
                if (fragment.getArguments().getInt("ID_POI_KEY") > 0) {
                    if (fragment.getParentFragment() instanceof AddDialogCallbacks) {
                        AddDialogCallbacks callbacks = (AddDialogCallbacks) fragment.getParentFragment();
                        callbacks.onAddFailed(-1);
                    } else if (fragment.getActivity() instanceof AddDialogCallbacks) {
                        AddDialogCallbacks callbacks = (AddDialogCallbacks) fragment.getActivity();
                        callbacks.onAddFailed(-1);
                    }
                    if (fragment.getParentFragment() instanceof AddItemView) {
                        ((AddItemView) fragment.getParentFragment()).close();
                    } else if (fragment.getActivity() instanceof AddItemView) {
                        ((AddItemView) fragment.getActivity()).close();
                    }
                } else {
                    if (fragment.getParentFragment() instanceof AddDialogCallbacks) {
                        AddDialogCallbacks callbacks = (AddDialogCallbacks) fragment.getParentFragment();
                        callbacks.onItemAdded();
                    } else if (fragment.getActivity() instanceof AddDialogCallbacks) {
                        AddDialogCallbacks callbacks = (AddDialogCallbacks) fragment.getActivity();
                        callbacks.onItemAdded();
                    }
                    if (fragment.getParentFragment() instanceof AddItemView) {
                        ((AddItemView) fragment.getParentFragment()).close();
                    } else if (fragment.getActivity() instanceof AddItemView) {
                        ((AddItemView) fragment.getActivity()).close();
                    }
                }
            } else
                Navigator.showMessage(
                        fragment.getString(R.string.The_server_connection_was_unsuccessful___Please_verify_your_network_connection_and_try_again___If_this_issue_continues_please_contact_us_at_STRING__, "info@company.example"), (BaseMtripActivity) fragment.getActivity());
        } catch (final Exception e) {
            Navigator.showMessage(
                    fragment.getString(R.string.The_server_connection_was_unsuccessful___Please_verify_your_network_connection_and_try_again___If_this_issue_continues_please_contact_us_at_STRING__, "info@company.example"), (BaseMtripActivity) fragment.getActivity());
            ErrorLogger.log(e, false);
        } finally {
            // Each view is null-checked because onDestroy nulls them and the result may arrive
            // afterwards.
            if (fragment.dateFragment != null)
                fragment.dateFragment.setDatesEnabled(true);
            if (fragment.bookingField != null)
                fragment.bookingField.setEnabled(true);
            if (fragment.addressField != null)
                fragment.addressField.setEnabled(true);
            if (fragment.phoneField != null)
                fragment.phoneField.setEnabled(true);
            if (fragment.bookingField != null)
                fragment.bookingField.setEnabled(true);
            if (fragment.roomTypeField != null)
                fragment.roomTypeField.setEnabled(true);
            if (fragment.commentField != null)
                fragment.commentField.setEnabled(true);
            if (fragment.depCityField != null)
                fragment.depCityField.setEnabled(true);
        }
        // Always false, whatever the outcome.
        return false;
    }

}
