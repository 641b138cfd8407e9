/*
 * Drives place autocomplete for a view tree holding an EditTextMtrip, a RecyclerView and an
 * attribution view. The constructor looks these views up, sets up the Places client if needed and
 * plugs a PlaceAutoCompleteAdapter into the list. Typed text goes through textWatcher into the
 * adapter's filter. The adapter answers through its PlaceSelectListener, which shows or hides the
 * results; on a pick it writes the place name into the input and forwards the place to
 * placeListener. The list and the attribution view change visibility together, and the input's
 * clear button hides both.
 */
package com.velbevik.autocomplete;

import android.content.Context;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import com.google.android.libraries.places.api.Places;
import com.google.android.libraries.places.api.model.Place;
import com.velbevik.tools.CursorUtils;
import com.velbevik.tools.StringUtils;
import com.velbevik.tools.ToastUtils;
import com.velbevik.view.adapter.decorator.UtilsRecyclerView;
import com.velbevik.view.component.EditTextMtrip;
import com.velbevik.view.fragment.accommodation.PlaceAutoCompleteAdapter;
import com.velbevik.view.fragment.accommodation.SearchAccommodationFragment;
import com.runawaytrips.guides.alicante.R;

/**
 * Controller for autocompleting place using google place sdk,
 * can be used on any fragment
 */
public final class AutoCompleteController {
    /**
     * Set by the host after construction and read only at call time, so it may be assigned late.
     * While it is null a picked place is reported nowhere and isPlaceSelectable answers false.
     */
    PlaceAutoCompleteAdapter.PlaceSelectListener placeListener;
    TextWatcher textWatcher = new TextWatcher() {
        @Override
        public final void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        @Override
        public final void onTextChanged(CharSequence s, int start, int before, int count) {
        }

        @Override
        public final void afterTextChanged(final Editable s) {
            // execute auto complete
            if (!StringUtils.isEmpty(s) && s.length() >= 3 && CursorUtils.isOnline(searchInput.getContext())) {
                // Filtering starts at three characters and only when online: typing "Ro" does
                // nothing, while "Rom" filters on "Rom".
                adapter.getFilter().filter(s.toString());
            }
        }
    };
    EditTextMtrip searchInput;
    RecyclerView resultList;
    View attributionView;
    PlaceAutoCompleteAdapter adapter;

    public AutoCompleteController(View parent) {
        Context context = parent.getContext();
        searchInput = parent.findViewById(R.id.editTextMtrip);
        resultList = parent.findViewById(R.id.recyclerViewList);
        attributionView = parent.findViewById(R.id.googleAttributionIV);
        CleanButtonClickListener cleanButtonClickListener = new CleanButtonClickListener(this);
        searchInput.setCleanBtnOnClickListener(cleanButtonClickListener);
        UtilsRecyclerView.setup(resultList, false, 1, context);
        // Skips initialisation when the Places client has already been set up, for example by an
        // earlier controller.
        if (!Places.isInitialized()) {
            Places.initialize(context, ToastUtils.getApiKey(R.string.mga_sk, R.string.mga_em,
                    R.string.mga_ss, context));
        }
        adapter = new PlaceAutoCompleteAdapter(context);
        adapter.placeSelectListener = new PlaceAutoCompleteAdapter.PlaceSelectListener() {
            @Override
            public final void onPlaceSelected(Place place) {
                setResultsVisibility(View.GONE);
                SearchAccommodationFragment.hideSoftKeyboard(searchInput.getContext(), searchInput);
                String name = place.getName();
                if (searchInput != null) {
                    // replace the text without starting a new search
                    searchInput.removeTextWatcher(textWatcher);
                    searchInput.appendText(name);
                    // Reattached right after the append, so further typing by the user searches
                    // again.
                    searchInput.addTextWatcher(textWatcher);
                }
                if (placeListener != null) {
                    placeListener.onPlaceSelected(place);
                }
            }

            @Override
            public final void onResultsVisibilityChanged(boolean visible) {
                if (visible) {
                    // Visibility is changed only when it differs from the current state of the
                    // list.
                    if (resultList.getVisibility() == View.GONE) {
                        setResultsVisibility(View.VISIBLE);
                    }
                } else if (resultList.getVisibility() == View.VISIBLE) {
                    setResultsVisibility(View.GONE);
                }
            }

            @Override
            public final boolean isPlaceSelectable() {
                return placeListener != null && placeListener.isPlaceSelectable();
            }
        };
        resultList.setAdapter(adapter);
        // Attached last, once adapter exists, because afterTextChanged calls adapter.getFilter().
        searchInput.addTextWatcher(textWatcher);
    }

    /**
     * Used by selection, by the adapter callbacks and by the clear button, so the attribution view
     * follows the list.
     */
    final void setResultsVisibility(int visibility) {
        resultList.setVisibility(visibility);
        attributionView.setVisibility(visibility);
    }

}
