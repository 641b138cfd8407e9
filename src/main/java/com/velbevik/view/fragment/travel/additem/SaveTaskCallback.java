/*
 * Submit task for the item form: canStart checks the title, date order and connectivity, onStart
 * locks the inputs, execute builds the item JSON from the fragment's fields and tags and sends it,
 * and onResult routes the response to the host and unlocks the inputs. A non-empty "KY_DATA"
 * argument selects updating the existing item; without it a new item is created. It reads and
 * writes AddTravelItemFragment's package-private fields directly.
 */
package com.velbevik.view.fragment.travel.additem;

import android.os.Bundle;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.material.snackbar.Snackbar;
import com.velbevik.Navigator;
import com.velbevik.database.DatabaseHelper;
import com.velbevik.guide.DestinationQueries;
import com.velbevik.guide.ItemJsonBuilder;
import com.velbevik.offline.VoyageSync;
import com.velbevik.offline.response.ApiResponse;
import com.velbevik.service.ActivityService;
import com.velbevik.tools.AppSettings;
import com.velbevik.tools.ErrorLogger;
import com.velbevik.tools.StringUtils;
import com.velbevik.util.DateUtils;
import com.velbevik.view.BaseMtripActivity;
import com.velbevik.view.component.police.WaitingButton;
import com.velbevik.view.fragment.base.BaseDialogFragment;
import com.velbevik.view.fragment.base.ItineraryFragment;
import com.velbevik.view.travel.TravelNavigator;
import com.runawaytrips.guides.alicante.R;

import org.json.JSONObject;

import java.util.Date;

public final class SaveTaskCallback implements WaitingButton.WaitingTask {

    final AddTravelItemFragment fragment;

    public SaveTaskCallback(AddTravelItemFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public final boolean onResult(Object data) {
        // execute returns an ApiResponse<String> or null, so the cast holds; null is handled as
        // failure.
        return handleSaveResult((ApiResponse<String>)data);
    }

    @Override
    public final Object execute() {
        return performSave();
    }

    @Override
    public final boolean canStart() {
        // global fields
        if (StringUtils.isEmpty(fragment.titleField.getText().toString())) {
            // An empty title stops the save with a snackbar before any request is made.
            Snackbar.make(fragment.coordinatorLayout, fragment.getString(R.string.Please_fill_every_fields), Snackbar.LENGTH_LONG).show();
            return false;
        }


        final long startDateVal = fragment.dateFragment.getStartTime();
        final long endDateVal = fragment.dateFragment.getEndTime();

        final Date startDate = new Date(startDateVal);
        final Date endDate = new Date(endDateVal);

        // Either time below 2 counts as no date picked. A start after the end is rejected and
        // equal times pass; e.g. start 13:00 with end 12:00 on one day is rejected.
        if (startDateVal >= 2 && endDateVal >= 2) {
            if (startDate.after(endDate)) {
                Snackbar.make(fragment.coordinatorLayout, fragment.getString(R.string.Your_departure_date_must_be_after_your_arrival_date), Snackbar.LENGTH_LONG).show();
                return false;
            }
        } else {
            Snackbar.make(fragment.coordinatorLayout, fragment.getString(R.string.Please_select_your_trip_start_date_and_end_date), Snackbar.LENGTH_LONG).show();
            return false;
        }


        final BaseMtripActivity activity = (BaseMtripActivity)fragment.getActivity();
        // The last check requires a network connection, shown as a message by the activity when
        // absent.
        return activity.ensureConnected(R.string.You_are_not_connected_to_the_Internet);
    }

    @Override
    public final void onStart() {
        // Inputs are locked while the request runs; handleSaveResult's finally unlocks them.
        fragment.dateFragment.setDatesEnabled(false);
        fragment.titleField.setEnabled(false);
        fragment.noteField.setEnabled(false);
        fragment.phoneField.setEnabled(false);
        fragment.websiteField.setEnabled(false);
        fragment.emailField.setEnabled(false);
    }


    private ApiResponse<String> performSave() {
        try {
            // The tag holds hours as a Double or is absent; a null offset is passed through to
            // formatGmtOffset as well.
            Double utcOffset = fragment.venueField.getTag() == null ? null : ((Double)fragment.venueField.getTag());
            // City from the place_city tag, or "" when no place or stored item supplied one.
            String defaultCity = StringUtils.nullToEmpty(fragment.addressField.getTag(R.string.place_city));
            final JSONObject json = ItemJsonBuilder.buildItemJson(
                    fragment.voyageKey,
                    StringUtils.nullToEmpty(fragment.titleField.getText()),
                    (LatLng)fragment.addressField.getTag(),
                    utcOffset,
                    DateUtils.formatGmtOffset(utcOffset),
                    null,
                    fragment.dateFragment.getStartTime(),
                    fragment.dateFragment.getEndTime(),
                    StringUtils.nullToEmpty(fragment.addressField.getText()),
                    StringUtils.nullToEmpty(fragment.websiteField.getText()),
                    StringUtils.nullToEmpty(fragment.noteField.getText()),
                    StringUtils.nullToEmpty(fragment.emailField.getText()),
                    StringUtils.nullToEmpty(fragment.phoneField.getText()),
                    StringUtils.nullToEmpty(fragment.venueField.getText()),
                    false,
                    fragment.geocoder,
                    defaultCity);
            DatabaseHelper.getInstance(fragment.getContext());
            AppSettings.get();

            final Bundle arguments = fragment.getArguments();
            final String activityStr = arguments.getString("KY_DATA");

            ApiResponse<String> result;
            // Edit: the update uses voyage_id from the root and id from "activities" of the
            // original data.
            if (!StringUtils.isEmpty(activityStr)) {
                final JSONObject activityJson = new JSONObject(activityStr);
                result = ActivityService.updateActivity(activityJson.optInt("voyage_id"),
                        activityJson.optJSONObject("activities").optInt("id"),
                        json,
                        fragment.getContext());

                BaseMtripActivity activity2 = (BaseMtripActivity) fragment.getActivity();
                // The voyage is reloaded after the update call whether it succeeded or not.
                VoyageSync.loadVoyage(activityJson.optInt("voyage_id"), true, activity2);
                if (result != null && result.isSuccess()) {
                    // On success the response data is replaced by the destination visits for the
                    // root "id"; handleSaveResult parses this string.
                    int currentDestinationID = activityJson.optInt("id");
                    result.data = DestinationQueries.queryDestinationVisits(currentDestinationID, DatabaseHelper.getInstance(fragment.getContext()));
                }

            } else {
                // New item: created from the built JSON, then loadVoyage is called with -1.
                result = ActivityService.createActivity(json, fragment.getContext());
                BaseMtripActivity activity2 = (BaseMtripActivity) fragment.getActivity();
                VoyageSync.loadVoyage(-1, true, activity2);
            }
            return result;
        } catch (Throwable ex) {
            // Any throwable, such as a missing "activities" object, is logged and ends in null,
            // which handleSaveResult reports as a connection failure.
            ErrorLogger.log(ex, true);
        }
        return null;
    }

    private boolean handleSaveResult(ApiResponse<String> data) {
        // Returning here skips the finally block, so no views are touched once the host is gone.
        if (fragment.isActivityGone()) {
            return false;
        }
        try {
            if (data != null && data.isSuccess()) {
                // Edit: notify onItemUpdated, then either open the transport view for the returned
                // record or close the form.
                if (fragment.isEditMode) {
                    if (fragment.getParentFragment() instanceof AddTravelItemFragment.SaveCallback) {
                        ((AddTravelItemFragment.SaveCallback)fragment.getParentFragment()).onItemUpdated(fragment.voyageKey);
                    } else if (fragment.getActivity() instanceof AddTravelItemFragment.SaveCallback) {
                        ((AddTravelItemFragment.SaveCallback)fragment.getActivity()).onItemUpdated(fragment.voyageKey);
                    }
                    String newAdd = data.data;
                    if (!StringUtils.isEmpty(newAdd)) {
                        JSONObject obj = new JSONObject(newAdd);
                        // A returned id above 0 opens the transport view; id 0 or missing, or
                        // empty data, closes the form instead.
                        if (obj.optInt("id") > 0) {
                            TravelNavigator.showTransportFragment(newAdd, obj.optJSONObject("activities").optString("activity_type"), obj.optInt("id"), fragment.getSafeFragmentManager(), fragment.getContext());
                        } else {
                            fragment.notifyHostNext();
                        }
                    } else {
                        fragment.notifyHostNext();
                    }
                } else {
                    // new item
                    final String voyageKey = fragment.voyageKey;
                    if (fragment.getParentFragment() instanceof AddTravelItemFragment.SaveCallback) {
                        ((AddTravelItemFragment.SaveCallback)fragment.getParentFragment()).onSaveFinished();
                    } else if (fragment.getActivity() instanceof AddTravelItemFragment.SaveCallback) {
                        ((AddTravelItemFragment.SaveCallback)fragment.getActivity()).onSaveFinished();
                    }
                    BaseDialogFragment.dismissExisting(fragment.getSafeFragmentManager(), ItineraryFragment.class.toString());
                    fragment.notifyHostNext();

                }
            } else {
                // A null or unsuccessful response shows the connection error message and leaves
                // the form open.
                final BaseMtripActivity activity = (BaseMtripActivity)fragment.getActivity();
                Navigator.showMessage(fragment.getString(R.string.The_server_connection_was_unsuccessful___Please_verify_your_network_connection_and_try_again___If_this_issue_continues_please_contact_us_at_STRING__, "support@guides.example"), activity);
            }
        } catch (Exception ex) {
            final BaseMtripActivity activity = (BaseMtripActivity)fragment.getActivity();
            Navigator.showMessage(fragment.getString(R.string.The_server_connection_was_unsuccessful___Please_verify_your_network_connection_and_try_again___If_this_issue_continues_please_contact_us_at_STRING__, "support@guides.example"), activity);
            ErrorLogger.log(ex, false);
        } finally {
            // Runs after any outcome past the host check; each view is null-checked because
            // onDestroy clears these fields.
            if (fragment.dateFragment != null) {
                fragment.dateFragment.setDatesEnabled(true);
            }
            if (fragment.titleField != null) {
                fragment.titleField.setEnabled(true);
            }
            if (fragment.phoneField != null) {
                fragment.phoneField.setEnabled(true);
            }
            if (fragment.websiteField != null) {
                fragment.websiteField.setEnabled(true);
            }
            if (fragment.emailField != null) {
                fragment.emailField.setEnabled(true);
            }
            if (fragment.noteField != null) {
                fragment.noteField.setEnabled(true);
            }
        }
        // The button always receives false from this callback, success included.
        return false;
    }
}
