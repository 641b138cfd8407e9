/*
 * Reads the item JSON passed in the fragment arguments under "KY_DATA" in compute, then fills the
 * owning fragment's form from its "activities" object in onResult. Coordinates go into the address
 * field's default tag, the city under its place_city tag key, and the UTC offset in hours into the
 * venue field's tag; SaveTaskCallback reads all three back when saving. The title text watcher is
 * attached only after the fields are filled, so setting the loaded text fires no watcher calls,
 * and validation is then run once explicitly.
 */
package com.velbevik.view.fragment.travel.additem;

import android.os.Bundle;
import android.view.View;

import com.google.android.gms.maps.model.LatLng;
import com.velbevik.async.BackgroundTask;
import com.velbevik.tools.ErrorLogger;
import com.velbevik.tools.StringUtils;
import com.runawaytrips.guides.alicante.R;

import org.json.JSONObject;

final class ActivityLoadTask extends BackgroundTask {

    /**
     * Fragment whose arguments are parsed and whose fields are filled; the task keeps it for its
     * whole run.
     */
    final AddTravelItemFragment fragment;

    ActivityLoadTask(AddTravelItemFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public final Object compute() throws Exception {
        // Returns the parsed root JSONObject or null; onResult receives this value.
        return loadActivity();
    }

    @Override
    public final void onResult(Object d) {
        JSONObject data = (JSONObject)d;

        // The host may be gone by the time parsing finishes; no view is touched then and no
        // watcher is added.
        if (fragment.isActivityGone()) {
            return;
        }
        // No item to edit (no arguments, or empty or unparsable data): the form stays blank and
        // only the watcher is added, so typing a title enables submit.
        if (data == null) {
            fragment.titleField.addTextWatcher(new FieldTextWatcher(fragment));
            return;
        }
        final JSONObject activity = data.optJSONObject("activities");

        // optString yields "" for a missing key; nullToEmpty keeps the field text non-null either
        // way.
        final String title = StringUtils.nullToEmpty(activity.optString("name"));
        fragment.titleField.setText(title);

        final String address = StringUtils.nullToEmpty(activity.optString("address"));
        fragment.addressField.setText(address);
        // The city uses a keyed tag so it can sit beside the LatLng kept in the default tag; the
        // save reads it as the default city.
        fragment.addressField.setTag(R.string.place_city, StringUtils.nullToEmpty(activity.optString("city")));

        // Both keys must be present; otherwise no LatLng tag is set and the save passes null
        // coordinates.
        if (activity.has("latitude") && activity.has("longitude")) {
            fragment.addressField.setTag(new LatLng(activity.optDouble("latitude"), activity.optDouble("longitude")));
        }

        final String venue = StringUtils.nullToEmpty(activity.optString("venue"));
        fragment.venueField.setText(venue);

        if (activity.has("utc_offset") && activity.opt("utc_offset") != null) {
            // Stored as a Double in hours, the same type onPlaceSelected writes and performSave
            // casts to; for example utc_offset 2 becomes 2.0.
            fragment.venueField.setTag(activity.optDouble("utc_offset", 0));
        }
        fragment.websiteField.setText(StringUtils.nullToEmpty(activity.optString("website")));
        fragment.noteField.setText(StringUtils.nullToEmpty(activity.optString("comment")));
        fragment.emailField.setText(StringUtils.nullToEmpty(activity.optString("email")));
        fragment.phoneField.setText(StringUtils.nullToEmpty(activity.optString("phone")));

        // Delete is offered only once an existing item has loaded; onViewCreated starts it hidden.
        fragment.deleteButton.setVisibility(View.VISIBLE);

        // The title was set before the watcher existed, so submit state is checked here to enable
        // it for a non-empty loaded title.
        fragment.updateSubmitState();
        fragment.titleField.addTextWatcher(new FieldTextWatcher(fragment));
    }

    private JSONObject loadActivity() {
        final Bundle arguments = fragment.getArguments();
        if (arguments == null) {
            return null;
        }

        // The whole argument string is the root object; onResult reads "activities" from it, while
        // the save and delete paths also read "voyage_id" from this root.
        final String activityStr = arguments.getString("KY_DATA");
        if (!StringUtils.isEmpty(activityStr)) {
            try {
                final JSONObject root = new JSONObject(activityStr);
                return root;
            } catch (Exception ex) {
                // Parse errors are logged, not rethrown, and end in null, which onResult treats
                // like a new item.
                ErrorLogger.log(ex, false);
            }
        }
        return null;
    }
}
