/*
 * Typed text goes through getFilter. performFiltering runs on the filter's worker thread and looks
 * the text up by name with the Geocoder, turning each Address into a Place. publishResults then
 * runs on the main thread: it replaces the places list, refreshes the rows and reports to the
 * listener whether any result exists. The places list backs getItemCount, onBindViewHolder and the
 * row clicks; only publishResults writes to it. Each row uses the platform two-line list item,
 * with the name above the address.
 */
package com.velbevik.view.fragment.accommodation;

import android.content.Context;
import android.location.Address;
import android.location.Geocoder;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.libraries.places.api.model.Place;
import com.velbevik.tools.ErrorLogger;
import com.velbevik.tools.GeocoderUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * Places matching the typed text, looked up by name through the platform Geocoder (the Places
 * SDK is not available here). Filtering runs off the main thread; a tapped row is handed to
 * placeSelectListener when it accepts selections.
 */
public class PlaceAutoCompleteAdapter extends RecyclerView.Adapter<PlaceAutoCompleteAdapter.PlaceHolder>
        implements Filterable {

    /**
     * Set through the public placeSelectListener field; while that field is null, every callback
     * is skipped.
     */
    public interface PlaceSelectListener {

        void onPlaceSelected(Place place);

        /**
         * Told whether there are results to show after each search.
         */
        void onResultsVisibilityChanged(boolean visible);

        /**
         * Checked on every tap; while it returns false, taps on rows do nothing.
         */
        boolean isPlaceSelectable();
    }

    /**
     * Passed to getFromLocationName as the upper bound; the Geocoder may return fewer results.
     */
    private static final int MAX_RESULTS = 5;

    public PlaceSelectListener placeSelectListener;

    private final Geocoder geocoder;
    private final List<Place> places = new ArrayList<>();

    public PlaceAutoCompleteAdapter(Context context) {
        geocoder = GeocoderUtils.create(context);
    }

    @Override
    public Filter getFilter() {
        return new Filter() {
            @Override
            protected FilterResults performFiltering(CharSequence constraint) {
                FilterResults results = new FilterResults();
                List<Place> found = new ArrayList<>();
                // A null constraint yields an empty result, which clears the list and reports that
                // there is nothing to show.
                if (constraint != null) {
                    try {
                        // getFromLocationName blocks while it looks the name up, which is fine
                        // here because performFiltering runs off the main thread.
                        List<Address> addresses = geocoder.getFromLocationName(constraint.toString(), MAX_RESULTS);
                        if (addresses != null) {
                            for (Address address : addresses) {
                                found.add(toPlace(address));
                            }
                        }
                    } catch (Exception e) {
                        // Any failure is logged, and the places added before it are still
                        // published.
                        ErrorLogger.log(e, false);
                    }
                }
                results.values = found;
                results.count = found.size();
                return results;
            }

            @Override
            @SuppressWarnings("unchecked")
            protected void publishResults(CharSequence constraint, FilterResults results) {
                // The list is cleared even when the result is empty, so rows from an earlier
                // search never linger.
                places.clear();
                if (results != null && results.values != null) {
                    places.addAll((List<Place>) results.values);
                }
                notifyDataSetChanged();
                if (placeSelectListener != null) {
                    // Reported after every search; for example, text with no matches gives false,
                    // so the listener can hide the results.
                    placeSelectListener.onResultsVisibilityChanged(!places.isEmpty());
                }
            }
        };
    }

    private static Place toPlace(Address address) {
        // getMaxAddressLineIndex is -1 for an address with no lines, so line becomes null instead
        // of reading a line that does not exist.
        String line = address.getMaxAddressLineIndex() >= 0 ? address.getAddressLine(0) : null;
        // The feature name wins when present; otherwise the first address line is used, and name
        // is null when both are missing.
        String name = address.getFeatureName() != null ? address.getFeatureName() : line;
        // A LatLng is built only when both latitude and longitude are set; otherwise the place
        // gets null.
        LatLng latLng = address.hasLatitude() && address.hasLongitude()
                ? new LatLng(address.getLatitude(), address.getLongitude()) : null;
        return new Place(name, line, latLng, address.getPhone(), null, null);
    }

    @Override
    public PlaceHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // simple_list_item_2 provides the text1 and text2 views that PlaceHolder looks up.
        return new PlaceHolder(LayoutInflater.from(parent.getContext())
                .inflate(android.R.layout.simple_list_item_2, parent, false));
    }

    @Override
    public void onBindViewHolder(PlaceHolder holder, int position) {
        Place place = places.get(position);
        holder.name.setText(place.getName());
        holder.address.setText(place.getAddress());
    }

    @Override
    public int getItemCount() {
        return places.size();
    }

    final class PlaceHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

        final TextView name;
        final TextView address;

        PlaceHolder(View view) {
            super(view);
            name = view.findViewById(android.R.id.text1);
            address = view.findViewById(android.R.id.text2);
            view.setOnClickListener(this);
        }

        @Override
        public void onClick(View v) {
            // NO_POSITION comes back while the row's data is changing or the row is being removed;
            // skipping it avoids reading a stale index from places.
            int position = getAdapterPosition();
            if (position != RecyclerView.NO_POSITION && placeSelectListener != null
                    && placeSelectListener.isPlaceSelectable()) {
                placeSelectListener.onPlaceSelected(places.get(position));
            }
        }
    }
}
