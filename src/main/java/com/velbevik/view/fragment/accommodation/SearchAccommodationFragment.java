/*
 * Hosts the form for adding or editing an accommodation. onViewCreated binds the views, wires the
 * place-field listeners and the delete task, and starts LoadAccommodationTask to fill the form.
 * Choosing a place in the search dialog fills the address, phone and place fields and stores
 * coordinates, city and UTC offset as view tags, which SaveAccommodationTask later reads to build
 * the booking. refreshAdditionalInfo shows the detail fields, and enables the host's validate
 * action, only once a place and a start date are set. The view fields are package-private and
 * shared with the helper classes; onDestroy nulls them.
 */
package com.velbevik.view.fragment.accommodation;

import android.content.Context;
import android.location.Geocoder;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;

import com.google.android.libraries.places.api.model.Place;
import com.velbevik.Navigator;
import com.velbevik.async.TaskRunner;
import com.velbevik.autocomplete.AutoCompletePlaceDialog;
import com.velbevik.tools.Analytics;
import com.velbevik.tools.CursorUtils;
import com.velbevik.tools.GeocoderUtils;
import com.velbevik.tools.PlaceUtils;
import com.velbevik.tools.StringUtils;
import com.velbevik.tools.ToastUtils;
import com.velbevik.view.BaseMtripActivity;
import com.velbevik.view.component.AutoCompleteGooglePlaceEditText;
import com.velbevik.view.component.EditTextMtrip;
import com.velbevik.view.component.calendar.TowDateFragment;
import com.velbevik.view.component.police.WaitingButton;
import com.velbevik.view.fragment.BaseMtripFragment;
import com.velbevik.view.fragment.base.DateDialogs;
import com.velbevik.view.fragment.flight.AddItemView;
import com.runawaytrips.guides.alicante.R;

import java.util.Date;

public class SearchAccommodationFragment extends BaseMtripFragment implements AdapterView.OnItemClickListener, AutoCompletePlaceDialog.PlaceSelectionCallback, DateDialogs.DateChangeListener {
    @Override
    public void onDestroy() {
        super.onDestroy();
        // Helpers that finish after destruction depend on these nulls: SaveAccommodationTask
        // null-checks each view before re-enabling it.
        coordinatorLayout = null;
        addressField = null;
        phoneField = null;
        bookingField = null;
        roomTypeField = null;
        commentField = null;
        geocoder = null;
        additionalInfoGroup = null;
        deleteButton = null;
        dateFragment = null;
        depCityField = null;
    }

    /**
     * Holds a start/end Date pair and its UTC offset; LoadAccommodationTask takes the first match
     * and copies its offset onto the Poi.
     */
    public static final class AccommodationMatch {
        public final Date[] dates;
        public final Double utcOffset;

        public AccommodationMatch(Date[] dates, Double utcOffset) {
            this.utcOffset = utcOffset;
            this.dates = dates;
        }
    }

    TowDateFragment dateFragment;
    /**
     * Its untagged tag holds the place coordinates, and the tag keyed by R.string.place_city holds
     * the city name.
     */
    AutoCompleteGooglePlaceEditText depCityField;
    /**
     * Its tag holds the UTC offset sent as utc_offset; onPlaceSelected stores it in hours.
     */
    EditTextMtrip addressField;
    EditTextMtrip phoneField;
    EditTextMtrip bookingField;
    EditTextMtrip roomTypeField;
    EditTextMtrip commentField;
    private View coordinatorLayout;
    /**
     * Created in onViewCreated and used by SaveAccommodationTask to look up a city from
     * coordinates.
     */
    Geocoder geocoder;
    private View additionalInfoGroup;
    /**
     * Hidden until LoadAccommodationTask loads an existing place.
     */
    WaitingButton deleteButton;

    @Override
    public View onCreateView(final LayoutInflater inflater,
                             final ViewGroup container,
                             final Bundle savedInstanceState) {
        final View v = inflater.inflate(R.layout.search_acco_fragment, container, false);
        return v;
    }

    @Override
    public void onViewCreated(final View v, final Bundle savedInstanceState) {
        super.onViewCreated(v, savedInstanceState);
        additionalInfoGroup = v.findViewById(R.id.additionalAccoInfoGroup);
        dateFragment = (TowDateFragment) getChildFragmentManager()
                .findFragmentById(R.id.dateFragment);
        addressField = (EditTextMtrip) v.findViewById(R.id.addressETM);
        phoneField = (EditTextMtrip) v.findViewById(R.id.phoneETM);
        bookingField = (EditTextMtrip) v.findViewById(R.id.reservationETM);
        roomTypeField = (EditTextMtrip) v.findViewById(R.id.typeOfRoomETM);
        commentField = (EditTextMtrip) v.findViewById(R.id.commentETM);
        depCityField = (AutoCompleteGooglePlaceEditText) v
                .findViewById(R.id.depCityET);
        depCityField.setEditTextOnClickListener(new DepCityClickListener(this));
        coordinatorLayout = v.findViewById(R.id.myCoordinatorLayout);

        depCityField.setCleanBtnOnClickListener(new CleanClickListener(this));

        deleteButton = (WaitingButton) v.findViewById(R.id.waitingDeleteBtn);
        deleteButton.setVisibility(View.GONE);
        deleteButton.setWaitingTask(new WaitingButton.WaitingTask() {

            @Override
            public Object execute() {
                // Without arguments there is no place to act on, so the task reports failure.
                if (getArguments() == null)
                    return Boolean.FALSE;
                return PoiAdder.addToTrip(getArguments().getInt("ID_POI_KEY"), ((BaseMtripActivity) getActivity()));
            }

            @Override
            public void onStart() {
                clearFocusAndHideKeyboard();
            }

            @Override
            public boolean canStart() {
                return ((BaseMtripActivity) getActivity()).ensureConnected(R.string.You_are_not_connected_to_the_Internet);
            }

            @Override
            public boolean onResult(Object result) {
                if (isActivityGone())
                    return false;
                // The Boolean is handed back to the waiting button. Success shows a toast and
                // calls onAddCompleted on the parent fragment, or else on the activity.
                final Boolean success = (Boolean) result;
                if (success) {
                    ToastUtils.show(getString(R.string.The_accommodation_has_been_deleted), getActivity());
                    if (getParentFragment() instanceof AddDialogCallbacks) {
                        AddDialogCallbacks callbacks = (AddDialogCallbacks) getParentFragment();
                        callbacks.onAddCompleted();
                    } else if (getActivity() instanceof AddDialogCallbacks) {
                        AddDialogCallbacks callbacks = (AddDialogCallbacks) getActivity();
                        callbacks.onAddCompleted();
                    }
                } else {
                    Navigator.showMessage(getString(R.string.The_server_connection_was_unsuccessful___Please_verify_your_network_connection_and_try_again___If_this_issue_continues_please_contact_us_at_STRING__, "info@company.example"), (BaseMtripActivity) getActivity());
                }
                return success;
            }
        });

        // Refreshes only when the fragment is visible to the user; LoadAccommodationTask refreshes
        // again when it finishes.
        if (getUserVisibleHint())
            refreshAdditionalInfo();

        getContext();
        Analytics.trackScreen("Search accommodation");
        // Created before the load task starts; the save task needs it to find a city from
        // coordinates.
        geocoder = GeocoderUtils.create(getActivity());

        // Lets an AddItemView host, parent fragment first, recheck its validation state.
        if (getParentFragment() instanceof AddItemView) {
            ((AddItemView) getParentFragment()).updateValidation();
        } else if (getActivity() instanceof AddItemView) {
            ((AddItemView) getActivity()).updateValidation();
        }
        TaskRunner.execute(new LoadAccommodationTask(this));
    }

    void refreshAdditionalInfo() {
        // Details are shown only with a non-empty place name, a coordinate tag, and either no date
        // picker or a start time of at least 2. For example, a chosen place with start time 0
        // keeps them hidden.
        if (StringUtils.isEmpty(depCityField.getText().toString()) || depCityField.getTag() == null)
            setAdditionalInfoVisible(false);
        else if (dateFragment == null || dateFragment.getStartTime() >= 2) {
            setAdditionalInfoVisible(true);
        } else {
            setAdditionalInfoVisible(false);
        }
    }

    private void setAdditionalInfoVisible(final boolean visible) {
        // INVISIBLE rather than GONE keeps the group's space in the layout; the host's validate
        // action follows the same flag.
        additionalInfoGroup.setVisibility(visible ? View.VISIBLE : View.INVISIBLE);
        if (getParentFragment() instanceof AddItemView) {
            ((AddItemView) getParentFragment()).setValidateEnabled(visible);
        } else if (getActivity() instanceof AddItemView) {
            ((AddItemView) getActivity()).setValidateEnabled(visible);
        }
    }

    @Override
    public void onItemClick(final AdapterView<?> parent, final View view,
                            final int position, final long id) {
        if (isActivityGone())
            return;
        refreshAdditionalInfo();
    }

    public final void clearFocusAndHideKeyboard() {
        //hide current focus
        if (getView() != null) {
            // Clearing the current focus and then moving it to the coordinator layout leaves no
            // text field focused before the keyboard is dismissed.
            final View focusedView = getView().findFocus();
            if (focusedView != null) {
                focusedView.clearFocus();
            }
        }
        //request new focus
        if (coordinatorLayout != null) {
            coordinatorLayout.requestFocus();
            coordinatorLayout.requestFocusFromTouch();
        }
        hideSoftKeyboard(getActivity(), coordinatorLayout);
    }

    /**
     * The view supplies the window token, so it must not be null.
     */
    public static void hideSoftKeyboard(final Context context, final View view) {
        final InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
    }

    @Override
    public final void onDateChanged(final long startDateMillis, final boolean datesChanged) {
        // A date change can move the start time across the threshold of 2, so visibility is
        // recomputed.
        refreshAdditionalInfo();
    }

    @Override
    public final boolean isPlaceSelectable(final int requestCode) {
        // Returns false for every request code.
        return false;
    }

    @Override
    public final void onPlaceSelected(final int requestCode, final Place place) {
        // Only request code 1437, the one DepCityClickListener uses, is handled.
        if (requestCode == 1437) {
            CharSequence adress = place.getAddress();
            // Address and phone are overwritten only with non-empty values, so the user's own
            // entries are otherwise kept.
            if (!StringUtils.isEmpty(adress)) {
                addressField.setText(adress.toString());
            }

            // Minutes are divided by 60 into hours as a Double; for example, 330 gives 5.5.
            final Integer offsetMillis = place.getUtcOffsetMinutes();
            if(offsetMillis != null)
                addressField.setTag(offsetMillis/60d);

            final CharSequence phoneNumber = place.getPhoneNumber();
            if (!StringUtils.isEmpty(phoneNumber)) {
                phoneField.setText(phoneNumber.toString());
            }
            depCityField.setText(place.getName());
            // These coordinates become the tag that refreshAdditionalInfo requires and that
            // buildBookingRequest sends as location.
            depCityField.setTag(place.getLatLng());
            final String cityName = PlaceUtils.getCity(place);
            // The city tag is set only when the place yields a city name; otherwise
            // buildBookingRequest falls back to the geocoder.
            if(!StringUtils.isEmpty(cityName))
                depCityField.setTag(R.string.place_city, cityName);
            refreshAdditionalInfo();
        }

    }

}
