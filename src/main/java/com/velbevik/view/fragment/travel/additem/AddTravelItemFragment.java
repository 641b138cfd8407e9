/*
 * Form for adding or editing one trip item: title, venue, address, dates, website, note, email and
 * phone. onViewCreated binds the views and the delete task; when the child date fragment reports
 * ready, ActivityLoadTask fills the fields from the "KY_DATA" argument, and the venue and address
 * pickers fill them from a chosen place through onPlaceSelected. Title edits, date changes, list
 * clicks and place selections call updateSubmitState, which tells the parent fragment or activity
 * implementing AddItemView whether submit is allowed. SaveTaskCallback and the delete task report
 * outcomes through SaveCallback, asking the parent fragment first and the activity second.
 */
package com.velbevik.view.fragment.travel.additem;

import android.location.Geocoder;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.TextView;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.libraries.places.api.model.Place;
import com.velbevik.Navigator;
import com.velbevik.async.TaskRunner;
import com.velbevik.database.DatabaseHelper;
import com.velbevik.guide.ItemJsonBuilder;
import com.velbevik.guide.VoyageQueries;
import com.velbevik.offline.VoyageSync;
import com.velbevik.autocomplete.AutoCompletePlaceDialog;
import com.velbevik.service.ActivityService;
import com.velbevik.tools.CursorUtils;
import com.velbevik.tools.ErrorLogger;
import com.velbevik.tools.GeocoderUtils;
import com.velbevik.tools.PlaceUtils;
import com.velbevik.tools.StringUtils;
import com.velbevik.tools.ToastUtils;
import com.velbevik.view.BaseMtripActivity;
import com.velbevik.view.component.AutoCompleteGooglePlaceEditText;
import com.velbevik.view.component.EditTextMtrip;
import com.velbevik.view.component.calendar.TowDateFragment;
import com.velbevik.view.component.calendar.TowDateTravelWithTimeFragment;
import com.velbevik.view.component.police.WaitingButton;
import com.velbevik.view.fragment.BaseMtripFragment;
import com.velbevik.view.fragment.base.DateDialogs;
import com.velbevik.view.fragment.flight.AddItemView;
import com.runawaytrips.guides.alicante.R;

import org.json.JSONObject;

import java.util.Calendar;
import java.util.Date;

public class AddTravelItemFragment extends BaseMtripFragment implements AdapterView.OnItemClickListener, AutoCompletePlaceDialog.PlaceSelectionCallback, TowDateTravelWithTimeFragment.DateRangeListener, DateDialogs.DateChangeListener {

    /**
     * Item type key from the arguments; shown translated as the type label, passed to SaveCallback
     * and into the saved item JSON.
     */
    String                              voyageKey;

    EditTextMtrip                       titleField;
    /**
     * The venue field's default tag holds the UTC offset in hours as a Double; the address field's
     * default tag holds a LatLng and its place_city tag the city name. onPlaceSelected and
     * ActivityLoadTask write these tags and SaveTaskCallback reads them.
     */
    AutoCompleteGooglePlaceEditText     venueField;
    AutoCompleteGooglePlaceEditText     addressField;
    EditTextMtrip                       websiteField;
    EditTextMtrip                       noteField;
    EditTextMtrip                       emailField;
    EditTextMtrip                       phoneField;


    View                                     coordinatorLayout;
    TowDateFragment                          dateFragment;
    WaitingButton                            deleteButton;

    Geocoder                                 geocoder;
    /**
     * When true, getDateRange starts from the stored item's times and a successful save is
     * reported as an update rather than a new item.
     */
    boolean                                  isEditMode;


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        final Bundle arguments = getArguments();
        if (arguments != null) {
            // Key used as given; its value becomes voyageKey.
            voyageKey = arguments.getString("NETWORK_3G_PING_SPEED_ID");
            isEditMode = arguments.getBoolean("is_edit_mode");
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // SaveTaskCallback's cleanup null-checks these fields, so it copes with results that
        // arrive after the fragment is destroyed.
        coordinatorLayout = null;
        geocoder = null;
        deleteButton = null;
        dateFragment = null;
        voyageKey = null;
        titleField = null;
        websiteField = null;
        addressField = null;
        venueField = null;
        emailField = null;

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.add_travel_item_fragment, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // The date picker is a child fragment, looked up by id in the child fragment manager.
        dateFragment = (TowDateFragment)getChildFragmentManager().findFragmentById(R.id.dateFragment);

        final TextView iconTypeTV = view.findViewById(R.id.iconTypeTV);
        iconTypeTV.setText(ToastUtils.translateKey(voyageKey));

        titleField = view.findViewById(R.id.titleET);
        venueField = view.findViewById(R.id.venueET);
        // Venue and address open the same place dialog with request code 4937, so onPlaceSelected
        // fills both fields whichever was tapped.
        venueField.setEditTextOnClickListener(new VenueClickListener(AddTravelItemFragment.this));
        addressField = view.findViewById(R.id.addressET);
        addressField.setEditTextOnClickListener(new AddressClickListener(AddTravelItemFragment.this));

        phoneField = view.findViewById(R.id.phoneET);
        websiteField = view.findViewById(R.id.websiteET);
        emailField = view.findViewById(R.id.emailET);
        noteField = view.findViewById(R.id.noteET);


        coordinatorLayout = view.findViewById(R.id.myCoordinatorLayout);

        // delete button
        deleteButton = view.findViewById(R.id.waitingDeleteBtn);
        // Stays hidden for new items; ActivityLoadTask shows it once an existing item is loaded.
        deleteButton.setVisibility(View.GONE);
        // Delete flow: canStart requires a network connection, execute deletes the item on the
        // server and reloads its voyage, and onResult reports success to the host or shows the
        // connection error.
        deleteButton.setWaitingTask(new WaitingButton.WaitingTask() {
            @Override
            public boolean onResult(Object result) {
                // Unboxes the flag execute returned; execute always returns a non-null Boolean.
                Boolean success = (Boolean)result;

                if (isActivityGone()) {
                    return false;
                }

                // The parent fragment takes precedence over the activity as SaveCallback; if
                // neither implements it, nothing is notified.
                if (success) {
                    if (getParentFragment() instanceof SaveCallback) {
                        ((SaveCallback)getParentFragment()).onItemSaved(voyageKey);
                    } else if (getActivity() instanceof SaveCallback) {
                        ((SaveCallback)getActivity()).onItemSaved(voyageKey);
                    }
                } else {
                    final BaseMtripActivity activity = (BaseMtripActivity)getActivity();
                    Navigator.showMessage(getString(R.string.The_server_connection_was_unsuccessful___Please_verify_your_network_connection_and_try_again___If_this_issue_continues_please_contact_us_at_STRING__, "support@guides.example"), activity);
                }
                return success;
            }

            @Override
            public boolean canStart() {
                final BaseMtripActivity activity = (BaseMtripActivity)getActivity();
                return activity.ensureConnected(R.string.You_are_not_connected_to_the_Internet);
            }


            @Override
            public Object execute() {
                Boolean result = false;
                try {
                    final Bundle arguments = getArguments();
                    final String activityStr = arguments.getString("KY_DATA");
                    if (!StringUtils.isEmpty(activityStr)) {
                        final JSONObject activityJson = new JSONObject(activityStr);
                        // voyage_id sits on the root object and id inside "activities"; optInt
                        // gives 0 when a key is missing.
                        int voyageID = activityJson.optInt("voyage_id");
                        JSONObject activity = activityJson.optJSONObject("activities");
                        int activityID = activity.optInt("id");
                        // Any non-null reply from the delete call counts as success, after which
                        // the voyage is reloaded by id.
                        if (ActivityService.deleteActivity(voyageID,
                                activityID,
                                getContext()) != null) {

                            BaseMtripActivity activity2 = (BaseMtripActivity) getActivity();
                            VoyageSync.loadVoyage(voyageID, true, activity2);
                            result = true;
                        }
                    }
                } catch (Exception ex) {
                    ErrorLogger.log(ex, false);
                }
                // False when there is no item data, the delete call returns null, or anything
                // throws along the way.
                return result;
            }

            @Override
            public void onStart() {
            }
        });



        // At creation, only a fragment whose user-visible hint is set pushes its validity to the
        // host.
        if (getUserVisibleHint()) {
            updateSubmitState();
        }

        // autocomplete geocoder
        geocoder = GeocoderUtils.create(getActivity());


        // ready
        if (getParentFragment() instanceof AddItemView) {
            ((AddItemView) getParentFragment()).updateValidation();
        } else if (getActivity() instanceof AddItemView) {
            ((AddItemView) getActivity()).updateValidation();
        }
    }

    @Override
    public final TowDateTravelWithTimeFragment.DateRange getDateRange() {
        // Edit mode uses the stored item's departure and arrival if they parse; any failure falls
        // through to the new-item defaults.
        if (isEditMode) {
            JSONObject activity = getActivityJson();
            if (activity != null) {
                try {
                    TowDateTravelWithTimeFragment.DateRange range = new TowDateTravelWithTimeFragment.DateRange();
                    // dates[0] is the departure time and dates[1] the arrival, both in
                    // milliseconds.
                    final long[] dates = ItemJsonBuilder.parseDateRange(activity, null);
                    range.departure = dates[0];
                    range.arrival = dates[1];
                    Date[] voyageDates = VoyageQueries.getMainVoyageDetails(false, false, DatabaseHelper.getInstance(getContext())).dates;
                    if (voyageDates != null) {
                        // Example: voyage start 1000, item departure 5000 gives minDate 5000; with
                        // departure 500, minDate is 1000.
                        range.minDate = Math.max(range.departure, voyageDates[0].getTime()); // not before the voyage start date
                        range.maxDate = voyageDates[1].getTime();
                    }
                    return range;
                } catch (Exception e) {
                    ErrorLogger.log(e, false);
                }
            }
        }

        // New item: departure defaults to 12:00 and arrival to 13:00 on the later of the current
        // day and the voyage's start day.
        Date[] voyageDates = VoyageQueries.getMainVoyageDetails(false, false, DatabaseHelper.getInstance(getContext())).dates;
        Calendar cal = Calendar.getInstance();
        if (voyageDates != null) {
            // set default min time to voyage start time (absolute max)
            cal.setTimeInMillis(Math.max(cal.getTimeInMillis(), voyageDates[0].getTime()));
        }

        TowDateTravelWithTimeFragment.DateRange range = new TowDateTravelWithTimeFragment.DateRange();
        // Example: at 09:30 after the voyage has begun, departure is today at 12:00 and arrival
        // today at 13:00; for a voyage starting later, both fall on its first day at those hours.
        cal.set(Calendar.HOUR_OF_DAY, 12);
        cal.set(Calendar.MINUTE, 0);
        cal.set(Calendar.SECOND, 0);
        cal.set(Calendar.MILLISECOND, 0);
        range.departure = cal.getTime().getTime();
        cal.set(Calendar.HOUR_OF_DAY, 13);
        cal.set(Calendar.MINUTE, 0);
        cal.set(Calendar.SECOND, 0);
        cal.set(Calendar.MILLISECOND, 0);
        range.arrival = cal.getTime().getTime();
        // Without voyage dates, minDate and maxDate stay at whatever DateRange sets by default.
        if (voyageDates != null) {
            range.minDate = range.departure; // default min
            range.maxDate = voyageDates[1].getTime();
        }
        return range;
    }


    /**
     * Returns the "activities" object from the "KY_DATA" argument, or null if arguments or data
     * are missing, the string is empty, or parsing fails.
     */
    private JSONObject getActivityJson() {
        String activityStr = null;
        if (getArguments() != null) {
            activityStr = getArguments().getString("KY_DATA");
        }
        if (!StringUtils.isEmpty(activityStr)) {
            try {
                final JSONObject root = new JSONObject(activityStr);
                JSONObject activity = root.optJSONObject("activities");
                return activity;
            } catch (Exception e) {
                ErrorLogger.log(e, false);
            }
        }
        return null;
    }


    @Override
    public final void onDateChanged(long startDate2, boolean transport) {
        // updateSubmitState checks only the title, so a date change never alters the outcome by
        // itself; date order is checked in SaveTaskCallback.canStart.
        updateSubmitState();
    }

    @Override
    public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
        if (isActivityGone()) {
            return;
        }
        updateSubmitState();
    }



    @Override
    public final void onDateFragmentReady() {
        // Fields are filled only after the date child fragment reports ready; the task's result
        // fills them in its callback.
        TaskRunner.execute(new ActivityLoadTask(AddTravelItemFragment.this));
    }


    @Override
    public final void onPlaceSelected(int requestCode, Place place) {
        // request code used by the venue and address pickers
        if (requestCode == 4937) {
            // The place name fills the venue and, below, the title only when the title is still
            // empty, so a typed title survives.
            String title = StringUtils.nullToEmpty(place.getName());

            if (!StringUtils.isEmpty((CharSequence) title)) {
                venueField.setText(title);
            }

            CharSequence addressString = place.getAddress();
            // Address, coordinates, website and city overwrite earlier values only when the place
            // supplies them.
            if (!StringUtils.isEmpty(addressString)) {
                addressField.setText(addressString.toString());
            }

            LatLng ll = place.getLatLng();
            if (ll != null) {
                addressField.setTag(ll);
            }

            Integer offsetMinute = place.getUtcOffsetMinutes();
            if (offsetMinute != null) {
                // Minutes become hours as a Double, e.g. 90 gives 1.5 and -300 gives -5.0, the
                // type performSave casts the tag to.
                venueField.setTag(offsetMinute.intValue()/60.0);
            }

            if (titleField.isTextEmpty()) {
                titleField.setText(title);
            }

            String phone = place.getPhoneNumber();
            phone = StringUtils.nullToEmpty(phone);
            // Phone is always overwritten, with "" when the place has none.
            phoneField.setText(phone);

            Uri webSite = place.getWebsiteUri();
            if (webSite != null) {
                websiteField.setText(webSite.toString());
            }

            String city = PlaceUtils.getCity(place);
            if (!StringUtils.isEmpty(city)) {
                addressField.setTag(R.string.place_city, city);
            }

            updateSubmitState();
        }
    }

    /**
     * Implemented by the parent fragment or host activity: onItemSaved after a delete,
     * onItemUpdated after saving an edit, onSaveFinished after saving a new item.
     */
    public interface SaveCallback {
         void onSaveFinished();
         void onItemSaved(String voyageKey);
         void onItemUpdated(String voyageKey);
    }


    @Override
    public final boolean isPlaceSelectable(int requestCode) {
        // Only the request code shared by the venue and address pickers is accepted.
        return requestCode == 4937;
    }


    /**
     * Submit is enabled exactly when the title text is non-empty; every other field is optional
     * here.
     */
    final void updateSubmitState() {
        boolean valid = true;
        // check if fields are empty
        if (StringUtils.isEmpty(titleField.getText().toString())) {
            // title
            valid = false;
        }
        notifyHostEnabled(valid);
    }


    /**
     * The parent fragment takes precedence over the activity; if neither implements AddItemView
     * the call is dropped.
     */
    private void notifyHostEnabled(boolean enabled) {
        if (getParentFragment() instanceof AddItemView) {
            ((AddItemView) getParentFragment()).setValidateEnabled(enabled);
        } else if (getActivity() instanceof AddItemView) {
            ((AddItemView) getActivity()).setValidateEnabled(enabled);
        }
    }


    final void notifyHostNext() {
        // Asks the host to close the form; SaveTaskCallback calls this after a successful save.
        if (getParentFragment() instanceof AddItemView) {
            ((AddItemView) getParentFragment()).close();
        } else if (getActivity() instanceof AddItemView) {
            ((AddItemView) getActivity()).close();
        }
    }


}
