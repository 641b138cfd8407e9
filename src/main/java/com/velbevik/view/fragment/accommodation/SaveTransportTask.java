/*
 * Checks the transport form, builds a JSON request from its text fields and view tags, and sends
 * it as a create or an update through TransportRepository. It then reacts to the server answer on
 * the same form. As a WaitingButton.WaitingTask it is driven in stages: canStart gates the run,
 * onStart locks the input fields, execute builds and sends the request, and onResult handles the
 * ApiResponse. It reads the package-private widgets of the TransportFormFragment it is given,
 * including the LatLng, name, city and UTC offset tags stored by that fragment's place callbacks,
 * so those tags decide what location data is sent. The five fields locked in onStart are unlocked
 * again in the finally block of handleSaveResult.
 */
package com.velbevik.view.fragment.accommodation;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.material.snackbar.Snackbar;
import com.velbevik.api.TransportRepository;
import com.velbevik.database.DatabaseHelper;
import com.velbevik.guide.DestinationQueries;
import com.velbevik.offline.VoyageSync;
import com.velbevik.offline.response.ApiResponse;
import com.velbevik.tools.AppSettings;
import com.velbevik.tools.DateFormats;
import com.velbevik.tools.ErrorLogger;
import com.velbevik.tools.GeocoderUtils;
import com.velbevik.tools.StringUtils;
import com.velbevik.view.BaseMtripActivity;
import com.velbevik.view.component.police.WaitingButton;
import com.velbevik.view.fragment.flight.AddItemView;
import com.velbevik.view.travel.TravelNavigator;
import com.runawaytrips.guides.alicante.R;

import org.json.JSONArray;
import org.json.JSONObject;

import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Task permettant de contrôler la saisie utilisateur, de construire sa requête et d'envoyer la requête.
 * <p>
 * 任务来控制用户输入，建立他的请求，并发送请求
 */
final class SaveTransportTask implements WaitingButton.WaitingTask {

    /**
     * The form that supplies every request value and whose fields this task locks and unlocks; it
     * is shared with the fragment and not copied.
     */
    final TransportFormFragment fragment;

    SaveTransportTask(TransportFormFragment parent){
        fragment = parent;
    }
    @Override
    public boolean onResult(Object result) {
        // The unchecked cast relies on execute returning buildSaveRequest's ApiResponse<String> or
        // null; handleSaveResult treats null as a failed save.
        return handleSaveResult((ApiResponse<String>)result);
    }

    @Override
    public Object execute() {
        // Null comes back when building the JSON or calling the repository throws, which onResult
        // then reports as a connection failure.
        return buildSaveRequest();
    }

    @Override
    public boolean canStart() {
        //
        // 保存前校验用户输入
        //

        if(StringUtils.isEmpty(fragment.nameField.getText().toString())){

            Snackbar.make(fragment.coordinatorLayout, fragment.getString(R.string.Please_fill_every_fields), Snackbar.LENGTH_LONG).show();
            return false;
        }

        long date = fragment.dateFragment.getStartTime();
        long endDate = fragment.dateFragment.getEndTime();
        // A start time below 2 counts as no date chosen; updateContinueState uses the same
        // threshold (getStartTime() >= 2) to enable the save button.
        if(date<2){
            Snackbar.make(fragment.coordinatorLayout, fragment.getString(R.string.Please_select_your_trip_start_date_and_end_date), Snackbar.LENGTH_LONG).show();
            return false;
        }

        // An end time of 2 or less is treated as unset, so only a chosen end date is compared; for
        // example, a start at 14:00 and an end at 13:00 on the same day stops here.
        if(endDate>2 && new Date(date).after(new Date(endDate))){
            Snackbar.make(fragment.coordinatorLayout, fragment.getString(R.string.Your_departure_date_must_be_after_your_arrival_date), Snackbar.LENGTH_LONG).show();
            return false;
        }

        // After the input checks pass, the run starts only if the host activity reports a
        // connection; the cast expects the fragment to sit in a BaseMtripActivity.
        return ((BaseMtripActivity)fragment.getActivity()).ensureConnected(R.string.You_are_not_connected_to_the_Internet);
    }

    @Override
    public void onStart() {
        // Locks the fields that the request reads while the save runs; handleSaveResult re-enables
        // these same five in its finally block.
        fragment.dateFragment.setDatesEnabled(false);
        fragment.departureAddressField.setEnabled(false);
        fragment.arrivalAddressField.setEnabled(false);
        fragment.confirmationField.setEnabled(false);
        fragment.nameField.setEnabled(false);
    }


    /**
     * Works in two stages: the first try fills the JSON from widgets and tags, and the second
     * chooses create or update and triggers a voyage reload; a throwable in either stage is logged
     * and gives null.
     */
    private ApiResponse<String> buildSaveRequest() {

        JSONObject request;


        String reference;
        String addressArr;
        String addressDep;
        boolean uniqueLocation;

        try {
            request = new JSONObject();
            request.put("active_for_every_traveler", false);

            request.put("transport_type", fragment.transportType);
            // The typed company name goes under airline_company and the place name tagged on
            // nameField by onPlaceSelected goes under departure_airport; both become empty strings
            // when unset.
            request.put("airline_company",StringUtils.nullToEmpty(fragment.nameField.getText()));
            reference = StringUtils.nullToEmpty(fragment.nameField.getTag(R.string.place_name));

            request.put("departure_airport", reference);
            request.put("comments",StringUtils.nullToEmpty(fragment.noteField.getText()));

            // Type checks ignore case: only car requests carry transport_craft, and only train or
            // bus requests carry transport_number.
            if("Car".equalsIgnoreCase(fragment.transportType))
                request.put("transport_craft", StringUtils.nullToEmpty(fragment.carTypeField.getText()));

            final String transportNumber = StringUtils.nullToEmpty(fragment.transportNumberField.getText());
            if("Train".equalsIgnoreCase(fragment.transportType) || "Bus".equalsIgnoreCase(fragment.transportType)){
                request.put("transport_number",transportNumber);
            }

            // The switch is assigned only for car and private car forms in onViewCreated, so for
            // other types it is null and uniqueLocation is false.
            uniqueLocation = fragment.sameAsPickUpSwitch !=null && fragment.sameAsPickUpSwitch.isChecked();

            if(uniqueLocation){

                // With a single location the departure text is written as both addresses without
                // normalizing; otherwise each field is normalized on its own.
                addressDep = StringUtils.nullToEmpty(fragment.departureAddressField.getText());
                request.put("arrival_address",addressDep);
                request.put("departure_address",addressDep);
            }
            else{
                request.put("arrival_address", StringUtils.normalize(fragment.arrivalAddressField.getText().toString()));
                request.put("departure_address", StringUtils.normalize(fragment.departureAddressField.getText().toString()));
            }

            // From here addressDep holds the departure city: the city tag set by onPlaceSelected,
            // else a reverse-geocoded city when a location tag exists.
            addressDep = StringUtils.nullToEmpty(fragment.nameField.getTag(R.string.place_city));
            // The untagged slot of nameField holds the departure LatLng set by onPlaceSelected or
            // by the prefill; without it no location or geocoded city is sent.
            LatLng location = (LatLng) fragment.nameField.getTag();
            if(location!=null){
                JSONObject tmp = new JSONObject();
                tmp.put("latitude",location.latitude);
                tmp.put("longitude",location.longitude);
                request.put("departure_location",tmp);
                // In single-location mode the arrival copies the departure's location and airport
                // name, and below its city too.
                if(uniqueLocation){
                    request.put("arrival_location",tmp);
                    request.put("arrival_airport", reference);
                }

                // Reverse geocoding runs only when a location is known and no city was tagged.
                if(StringUtils.isEmpty(addressDep))
                    addressDep = GeocoderUtils.getCity(location.latitude,location.longitude,fragment.geocoder);

            }
            // Reverse-Geoloc
            if(!StringUtils.isEmpty(addressDep)){
                request.put("departure_city", addressDep);
                if(uniqueLocation)
                    request.put("arrival_city",addressDep);
            }

            // For a separate arrival, the airport name, city and location come from
            // arrivalAddressField tags, with the same geocoding fallback for the city.
            if(!uniqueLocation){

                request.put("arrival_airport", StringUtils.nullToEmpty(fragment.arrivalAddressField.getTag(R.string.place_name)));

                addressArr = StringUtils.nullToEmpty(fragment.arrivalAddressField.getTag(R.string.place_city));

                location = (LatLng) fragment.arrivalAddressField.getTag();
                if(location!=null){
                    JSONObject tmp = new JSONObject();
                    tmp.put("latitude",location.latitude);
                    tmp.put("longitude",location.longitude);
                    request.put("arrival_location",tmp);

                    if(StringUtils.isEmpty(addressArr))
                        addressArr = GeocoderUtils.getCity(location.latitude,location.longitude,fragment.geocoder);
                }
                // Reverse-Geoloc
                if(!StringUtils.isEmpty(addressArr))
                    request.put("arrival_city", addressArr);
            }


            // Both dates use the shared date-time pattern, and each sits in its own try so that a
            // failure on one still lets the other be sent.
            SimpleDateFormat df = DateFormats.dateTimeFormat();

            try{
                long date = fragment.dateFragment.getStartTime();
                // Zero or negative times are left out of the request.
                if(date>0)
                    request.put("departure_date",df.format(date));
            }catch (Exception e){
                ErrorLogger.log(e,false);
            }

            try{
                long date = fragment.dateFragment.getEndTime();
                if(date>0)
                    request.put("arrival_date",df.format(date));
            }catch (Exception e){
                ErrorLogger.log(e,false);
            }

            // departureAddressField keeps its UTC offset in hours in its untagged slot, while
            // arrivalAddressField uses the utc_offset key; onPlaceSelected stores minutes / 60, so
            // 90 minutes is sent as 1.5.
            Object tmp = fragment.departureAddressField.getTag();
            if(tmp!=null)
                request.put("departure_utc_offset",tmp);
            tmp = fragment.arrivalAddressField.getTag(R.string.utc_offset);
            if(tmp!=null)
                request.put("arrival_utc_offset",tmp);


            // A single traveler entry is sent: seat and class only for train or bus, and
            // reservation_reference only when the confirmation text is not empty.
            JSONArray travelerDetails = new JSONArray();
            JSONObject subRequest = new JSONObject();
            if("Train".equalsIgnoreCase(fragment.transportType) || "Bus".equalsIgnoreCase(fragment.transportType)){
                subRequest.put("seat_number", StringUtils.nullToEmpty(fragment.seatNumberField.getText()));
                subRequest.put("class", StringUtils.nullToEmpty(fragment.classField.getText()));
            }

            reference = StringUtils.nullToEmpty(fragment.confirmationField.getText());
            if(!StringUtils.isEmpty(reference))
                subRequest.put("reservation_reference",reference);

            travelerDetails.put(subRequest);
            request.put("travelers_details",travelerDetails);

        } catch (Throwable e) {
            ErrorLogger.log(e,true);
            return null;
        }
        try {
            // Called for its effect, followed by AppSettings.get(), in the same order as the
            // delete path.
            DatabaseHelper.getInstance(fragment.getContext());
            AppSettings.get();
            final ApiResponse<String> result;

            // Request data in the fragment arguments means an existing transport is being edited;
            // its voyage_id and id select the update target, and optInt gives 0 for a missing key.
            String data = fragment.getRequestData();
            if(!StringUtils.isEmpty(data)){
                JSONObject requestData = new JSONObject(data);
                result = TransportRepository.update(requestData.optInt("voyage_id"), requestData.optInt("id"),request, fragment.getContext());
                // The voyage reload follows the update whether or not the update succeeded; the
                // create branch does the same with -1 as the voyage id.
                VoyageSync.loadVoyage(requestData.optInt("voyage_id"), true, (BaseMtripActivity) fragment.getActivity());

                if (result != null && result.isSuccess()) {
                    // On a successful update, result.data is replaced by the destination-visit
                    // data read from the local database for that id, which handleSaveResult may
                    // parse to open the transport view.
                    result.data = DestinationQueries.queryDestinationVisits(requestData.optInt("id"), DatabaseHelper.getInstance(fragment.getContext()));
                }

            }
            else{
                result = TransportRepository.create(request, fragment.getContext());
                VoyageSync.loadVoyage(-1, true, (BaseMtripActivity) fragment.getActivity());
            }


            return result;
        }catch (Throwable  e){
            ErrorLogger.log(e,true);
        }

        return null;
    }

    /**
     * 处理服务器响应
     */
    private boolean handleSaveResult(ApiResponse<String> result) {

        // Returns false on every path; the outcome shows through listener calls, navigation or a
        // message, and nothing is done once the activity is gone.
        if(fragment.isActivityGone())
            return false;

        try{
            if (result != null && result.isSuccess()) {
                // A positive ID_POI_KEY argument selects the flow that may open the saved
                // transport's view; otherwise listeners are notified and the form is closed.
                if(fragment.getArguments().getInt("ID_POI_KEY")>0){
                    // The activity is tried first as FormActionListener and the parent fragment
                    // second, while AddItemView is looked up on the parent fragment first and the
                    // activity second.
                    if(fragment.getActivity() instanceof TransportFormFragment.FormActionListener)
                        ((TransportFormFragment.FormActionListener) fragment.getActivity()).onTransportSaved();
                    else if(fragment.getParentFragment() instanceof TransportFormFragment.FormActionListener)
                        ((TransportFormFragment.FormActionListener) fragment.getParentFragment()).onTransportSaved();

                    String data = result.data;
                    if(!StringUtils.isEmpty(data)){
                        JSONObject ret = new JSONObject(data);
                        // When the data parses to an object with a positive id, the transport view
                        // opens and the method returns before closing the form.
                        if(ret.optInt("id")>0){

                            TravelNavigator.showTransportFragment(data, ret.optString("transport_type"), ret.optInt("id"), fragment.getSafeFragmentManager(), fragment.getContext());
                            return false;
                        }
                    }
                    if(fragment.getParentFragment() instanceof AddItemView)
                        ((AddItemView)fragment.getParentFragment()).close();
                    else if(fragment.getActivity() instanceof AddItemView)
                        ((AddItemView)fragment.getActivity()).close();
                }else{

                    if(fragment.getActivity() instanceof TransportFormFragment.FormActionListener)
                        ((TransportFormFragment.FormActionListener) fragment.getActivity()).onTransportSaved();
                    else if(fragment.getParentFragment() instanceof TransportFormFragment.FormActionListener)
                        ((TransportFormFragment.FormActionListener) fragment.getParentFragment()).onTransportSaved();

                    if(fragment.getParentFragment() instanceof AddItemView)
                        ((AddItemView)fragment.getParentFragment()).close();
                    else if(fragment.getActivity() instanceof AddItemView)
                        ((AddItemView)fragment.getActivity()).close();
                }
            } else {
                // A null or unsuccessful response shows the connection message; an exception in
                // the success handling, such as data that is not a JSON object, shows the same
                // message and is logged.
                fragment.showMessage2(fragment.getString(
                        R.string.The_server_connection_was_unsuccessful___Please_verify_your_network_connection_and_try_again___If_this_issue_continues_please_contact_us_at_STRING__,
                        "info@guide.example"));
            }
        }catch (Exception e){
            fragment.showMessage2(fragment.getString(
                    R.string.The_server_connection_was_unsuccessful___Please_verify_your_network_connection_and_try_again___If_this_issue_continues_please_contact_us_at_STRING__,
                    "info@guide.example"));
            ErrorLogger.log(e,false);
        }finally {
            // The null checks matter because onDestroy clears several of these fields before a
            // late result can arrive.
            if(fragment.dateFragment!=null)
                fragment.dateFragment.setDatesEnabled(true);
            if(fragment.confirmationField!=null)
                fragment.confirmationField.setEnabled(true);
            if(fragment.departureAddressField!=null)
                fragment.departureAddressField.setEnabled(true);
            if(fragment.arrivalAddressField!=null)
                fragment.arrivalAddressField.setEnabled(true);
            if(fragment.nameField!=null)
                fragment.nameField.setEnabled(true);
        }
        return false;
    }

}
