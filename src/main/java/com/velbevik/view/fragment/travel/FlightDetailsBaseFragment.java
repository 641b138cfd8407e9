/*
 * Base for flight detail screens. Subclasses call the bind methods with flight JSON and the root
 * view; each hides its section first and shows and wires it only when the data allows. Database
 * reads run in a TaskRunner BackgroundTask: compute queries, and onResult touches views only after
 * isActivityGone() is false. Click listeners receive this fragment, and the package-private open
 * and show methods at the end build ancillary URLs and open web pages, dialogs or maps. The
 * amenity photo list and the arrival weather child fragment persist across calls and are released
 * in onDestroy.
 */
package com.velbevik.view.fragment.travel;

import android.app.Activity;
import android.content.Context;
import android.graphics.Rect;
import android.location.Location;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.github.anastr.speedviewlib.Speedometer;
import com.velbevik.Navigator;
import com.velbevik.async.BackgroundTask;
import com.velbevik.async.TaskRunner;
import com.velbevik.database.DatabaseHelper;
import com.velbevik.database.PoiQueries;
import com.velbevik.dao.model.AncillaryItem;
import com.velbevik.dao.services.EventIntentService;
import com.velbevik.util.CoordinateUtils;
import com.velbevik.guide.Currency;
import com.velbevik.guide.DestinationQueries;
import com.velbevik.guide.GuideQueries;
import com.velbevik.guide.InfoItem;
import com.velbevik.guide.VoyageQueries;
import com.velbevik.itinerary.model.ItineraryDay;
import com.velbevik.tools.AppPreferences;
import com.velbevik.tools.CursorUtils;
import com.velbevik.tools.DateFormatUtils;
import com.velbevik.tools.DateFormats;
import com.velbevik.tools.ErrorLogger;
import com.velbevik.tools.FontUtils;
import com.velbevik.tools.StringUtils;
import com.velbevik.tools.Strings;
import com.velbevik.tools.ToastUtils;
import com.velbevik.tools.Tracer;
import com.velbevik.uber.UberRideLauncher;
import com.velbevik.view.BaseMtripActivity;
import com.velbevik.view.adapter.photo.PhotoAdapter;
import com.velbevik.view.fragment.dialog.AirportMapDialog;
import com.velbevik.view.fragment.dialog.AmenitiesDialog;
import com.velbevik.view.fragment.flight.FlightDialogCallbacks;
import com.velbevik.view.fragment.flight.FlightListFragment;
import com.velbevik.view.travel.TravelNavigator;
import com.velbevik.view.trip.dialog.PhotoViewerDialog;
import com.velbevik.view.fragment.travel.model.TravelDetail;
import com.velbevik.view.web.WebPageOpener;
import com.runawaytrips.guides.alicante.R;

import org.json.JSONArray;
import org.json.JSONObject;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.TimeZone;

/**
 * Base class for flight details screens
 */
abstract class FlightDetailsBaseFragment extends BaseTransportDetailFragment implements
        FlightDialogCallbacks.DismissCallback, FlightListFragment.FlightListCallbacks {

    /**
     * Set only by setupAmenityPhotos, so it stays null when the transport has no amenity photos.
     * showAmenityPhoto reads its adapter back, and onDestroy detaches the adapter and nulls the
     * field.
     */
    RecyclerView amenitiesRecycler;
    /**
     * Passed as the third argument to PoiQueries.buildDirectionsUrl when a location arrives in
     * onLocationFound. It is reset to null in onDestroy.
     */
    protected String pendingMessage;

    /**
     * Notifies the parent fragment if it implements the callback; otherwise it notifies the
     * activity, never both. This fragment then dismisses itself even when neither handles the
     * request.
     */
    @Override
    public void onDismissRequested() {
        // Propagate to parent
        if (getParentFragment() instanceof FlightDialogCallbacks.DismissCallback) {
            ((FlightDialogCallbacks.DismissCallback) getParentFragment()).onDismissRequested();
        } else if (getActivity() instanceof FlightDialogCallbacks.DismissCallback) {
            ((FlightDialogCallbacks.DismissCallback) getActivity()).onDismissRequested();
        }
        dismiss();
    }

    /**
     * Receives the raw "mess" argument right after view creation, and later the string loaded by
     * loadFlightInfo when that string is non-empty.
     */
    protected abstract void showMessage(View v, String m);

    @Override
    public void onMessageCleared(String message) {
    }
    
    @Override
    public void onLocationFound(int source, Location startLocation) {
        // Every source reaches the base handling first. Only source 305 also opens a directions
        // URL from the found start location to destination.
        super.onLocationFound(source, startLocation);
        if (source == 305) {
            Navigator.openUrl(PoiQueries.buildDirectionsUrl(startLocation, destination, pendingMessage), (BaseMtripActivity) getActivity());
        }
    }

    @Override
    public void onEmptyRefresh() {
    }

    @Override
    public void onEmptyCallback() {
    }

    @Override
    public void onViewCreated(View v, Bundle savedInstanceState) {
        super.onViewCreated(v, savedInstanceState);
        getClass().getName();
        new Tracer();
        // The fragment requires an arguments bundle. The same "mess" string is shown as-is here,
        // and loadFlightInfo later parses it as JSON to read its id.
        showMessage(v, getArguments().getString("mess"));
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Detaching the adapter lets the RecyclerView drop its adapter reference before the field
        // is nulled.
        if (amenitiesRecycler != null) {
            amenitiesRecycler.setAdapter(null);
            amenitiesRecycler = null;
        }
        pendingMessage = null;
        // The lookup tag is the WeatherFragment class string, the same tag bindConnectionOrArrival
        // uses when adding it, so this finds the arrival weather fragment if one was added.
        Fragment weatherFragment = getChildFragmentManager().findFragmentByTag(com.velbevik.view.fragment.weather.WeatherFragment.class.toString());
        if (weatherFragment != null) {
            getChildFragmentManager().beginTransaction().remove(weatherFragment).commit();
        }
    }

    @Override
    public void loadFlightInfo() {
        TaskRunner.execute(new BackgroundTask() {
            @Override
            public Object compute() throws Exception {
                // optInt yields 0 when the JSON has no "id". Text that is not a JSON object throws
                // inside compute, before any query runs.
                int destinationId = new JSONObject(getArguments().getString("mess")).optInt("id");
                return DestinationQueries.queryDestinationVisits(destinationId, DatabaseHelper.getInstance(getContext()));
            }
            @Override
            public void onResult(Object result) {
                final String message = (String) result;
                // The task can finish after the fragment is gone, so isActivityGone guards the view
                // access. An empty result leaves the current message in place.
                if (!isActivityGone() && !StringUtils.isEmpty(message))
                    showMessage(getView(), message);
            }
        });
    }

    /***
     * Binds the flight information and button from top info section (flight obj)
     * @param time flight date iso
     * @param timeZone flight timezone
     * @param flightObj flight json obj
     * @param mainLayout layout
     */
    protected final void bindFlightCheckButtons(final String time, final String timeZone, final JSONObject flightObj, final View mainLayout, final Context context) {

        // Both buttons start hidden, so a flight without a timezone, or whose departure has
        // passed, never shows either of them.
        final View checkingLayout = mainLayout.findViewById(R.id.flightCheckingLL);
        checkingLayout.setVisibility(View.GONE);

        final TextView manageFlightBtn = mainLayout.findViewById(R.id.manageFlightBtn);
        manageFlightBtn.setVisibility(View.GONE);

        // Without a timezone the departure string cannot be placed in time, so no query is made
        // and both buttons stay hidden.
        if (StringUtils.isEmpty(timeZone)) {
            return;
        }

        TaskRunner.execute(new BackgroundTask() {
            @Override
            public Object compute() throws Exception {
                return VoyageQueries.getMainVoyageFlightInfo(DatabaseHelper.getInstance(getContext()));
            }

            @Override
            public void onResult(Object result) {
                final ItineraryDay itineraryDay = (ItineraryDay) result;
                if (isActivityGone() || itineraryDay == null) {
                    return;
                }

                // One format instance serves both buttons. Setting its timezone makes parse read
                // the departure string as local time at the flight's zone.
                final SimpleDateFormat gmtFormat = DateFormats.dateTimeFormat();

                if (itineraryDay.canCheckInOnline) {
                    String checkUrl = AirlineCheckInUtil.getCheckInLink(context, flightObj);
                    if (!StringUtils.isEmpty(checkUrl)) {
                        gmtFormat.setTimeZone(TimeZone.getTimeZone(timeZone));
                        long deltaDate = -1;
                        try {
                            // If parsing fails, deltaDate keeps -1 and the hours computed below
                            // come from secondsUntil(-1).
                            deltaDate = gmtFormat.parse(time).getTime();
                        } catch (ParseException e) {
                            ErrorLogger.log(e, false);
                        }
                        // Seconds are turned into hours. For example, 5400 seconds until departure
                        // gives 1.5 hours. A value of 0 or more, meaning departure has not passed,
                        // shows the check-in row.
                        double hours = (EventIntentService.secondsUntil(deltaDate) / 60.0) / 60.0;
                        if (hours >= 0) {
                            checkingLayout.setVisibility(View.VISIBLE);
                            final View flightCheckBt = mainLayout.findViewById(R.id.flightCheckBtn);
                            flightCheckBt.setOnClickListener(new SectionClickListener(FlightDetailsBaseFragment.this, deltaDate, flightObj, checkUrl, context));
                        }
                    }
                }

                if (itineraryDay.canManageFlight) {

                    // Booking URL priority: a "custom_website" subtitle makes headerTitle the URL.
                    // Otherwise the per-language map is tried with the app locale's language, then
                    // the stored language code, then "en". For example, with no "fr" entry, a
                    // French user gets the "en" URL.
                    String bookingURL = null;
                    if (itineraryDay != null && "custom_website".equalsIgnoreCase(itineraryDay.headerSubtitle)) {
                        bookingURL = itineraryDay.headerTitle;
                    } else if (flightObj.has("transport_airline_manage_flight_url")) {
                        final JSONObject checkInUrls = flightObj.optJSONObject("transport_airline_manage_flight_url");
                        String lang = AppPreferences.getInstance(context).locale.getLanguage();
                        bookingURL = checkInUrls.optString(lang);
                        if (StringUtils.isEmpty(bookingURL)) {
                            bookingURL = checkInUrls.optString(AppPreferences.getLanguageCode(context));
                        }
                        if (StringUtils.isEmpty(bookingURL)) {
                            bookingURL = checkInUrls.optString("en");
                        }
                    }

                    if (!StringUtils.isEmpty(bookingURL)) {
                        gmtFormat.setTimeZone(TimeZone.getTimeZone(timeZone));
                        long deltaDate = -1;
                        try {
                            deltaDate = gmtFormat.parse(time).getTime();
                        } catch (ParseException e) {
                            ErrorLogger.log(e, false);
                        }
                        // Same rule as check-in: the button shows only while the parsed departure
                        // is still now or in the future.
                        double hours = (EventIntentService.secondsUntil(deltaDate) / 60.0) / 60.0;
                        if (hours >= 0) {
                            manageFlightBtn.setVisibility(View.VISIBLE);
                            androidx.core.widget.TextViewCompat.setAutoSizeTextTypeWithDefaults(manageFlightBtn, androidx.core.widget.TextViewCompat.AUTO_SIZE_TEXT_TYPE_UNIFORM);
                            manageFlightBtn.setOnClickListener(new ReservationActionListener(FlightDetailsBaseFragment.this, flightObj, bookingURL, context));
                        }
                    }
                }
            }
        });
    }

    /***
     * Amenities Wi-Fi / Power / Etc
     */
    protected final void bindAmenities(final JSONObject transport, final View mainLayout) {
        // The on-board section stays hidden unless at least one amenity has descriptive text.
        final View onBoardLayout = mainLayout.findViewById(R.id.on_board_layout);
        onBoardLayout.setVisibility(View.GONE);

        if (!transport.has("user_transport_amenities"))
            return;
        final JSONObject amenitiesData = transport.optJSONObject("user_transport_amenities");
        if (amenitiesData == null || amenitiesData.length() <= 0)
            return;

        // Each amenity is one glyph in the icon typeface. Its colour is dark grey when the flag is
        // true and ultra-light grey when false or missing, because optBoolean defaults to false.
        setAmenityText(R.id.amenities_wifi_tv,          "f", amenitiesData.optBoolean("has_wifi"));
        setAmenityText(R.id.amenities_food_tv,          "e", amenitiesData.optBoolean("has_fresh_food"));
        setAmenityText(R.id.amenities_power_tv,         "h", amenitiesData.optBoolean("has_power"));
        setAmenityText(R.id.amenities_entertainment_tv, "c", amenitiesData.optBoolean("has_entertainment"));

        // The four icons above are coloured in every case, but the section and its detail click
        // only appear when one of these five texts is non-empty.
        if (!StringUtils.isEmpty(amenitiesData.optString("wifi_text")) ||
                !StringUtils.isEmpty(amenitiesData.optString("fresh_food_text")) ||
                !StringUtils.isEmpty(amenitiesData.optString("power_text")) ||
                !StringUtils.isEmpty(amenitiesData.optString("entertainment_text")) ||
                !StringUtils.isEmpty(amenitiesData.optString("seat_text"))) {
            mainLayout.findViewById(R.id.seeDetailAmenitiesTV).setOnClickListener(new OptionClickListener(this, transport));
            onBoardLayout.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Finds the text view in the fragment's own root view, not in the passed layout. It does
     * nothing when the view has not been created yet.
     */
    private void setAmenityText(final int textViewId, final String amenityCharIcon, final boolean enabled) {
        final View v = getView();
        if (v == null) {
            return;
        }
        final TextView amenitiesTV = v.findViewById(textViewId);
        amenitiesTV.setTypeface(FontUtils.getTypeface(getContext()));
        amenitiesTV.setText(amenityCharIcon);
        amenitiesTV.setTextColor(enabled ? darkGreyColor : ultraLightGreyColor);
    }

    protected final void bindConnectionOrArrival(final int index, final boolean hasLayover, final JSONObject airport, final String airportIata, final JSONObject transport, final View mainLayout) {

        if (hasLayover) {
            int connexionTimeMins = transport.optInt("to_layover_remaining_time");
            final TextView connexionTimeTV = mainLayout.findViewById(R.id.connexion_time_tv);
            // The value is remaining layover minutes. For example, 95 is shown through
            // formatDuration. A value of 0, a negative value or a missing value hides the line.
            if (connexionTimeMins > 0) {
                // Connexion time until flight departure
                connexionTimeTV.setVisibility(View.VISIBLE);
                connexionTimeTV.setText(getString(R.string.Your_connection_time_is_STRING__, DateFormatUtils.formatDuration(connexionTimeMins, false, getContext())));
            } else {
                // Expired
                connexionTimeTV.setVisibility(View.GONE);
            }
            // A layover replaces the arrival block. The next-flight button carries this flight's
            // index to PositionClickListener.
            mainLayout.findViewById(R.id.layover_layout).setVisibility(View.VISIBLE);
            mainLayout.findViewById(R.id.arrival_layout).setVisibility(View.GONE);
            mainLayout.findViewById(R.id.go_to_next_flight_layout).setOnClickListener(new PositionClickListener(this, index));
        } else {
            // Arrival
            mainLayout.findViewById(R.id.layover_layout).setVisibility(View.GONE);
            mainLayout.findViewById(R.id.arrival_layout).setVisibility(View.VISIBLE);
            // The transaction is only committed when the weather fragment can be given coordinates
            // or an airport code. Otherwise it is abandoned unused.
            final androidx.fragment.app.FragmentTransaction weatherTransaction = getChildFragmentManager().beginTransaction();

            // -500 lies outside any real latitude or longitude, so it stands for "no coordinates"
            // when airport is null. optDouble gives NaN for a missing key.
            double latitude = -500;
            double longitude = -500;
            try {
                if (airport != null) {
                    latitude = airport.optDouble("latitude");
                    longitude = airport.optDouble("longitude");
                }
                if (CoordinateUtils.isValidCoordinate(latitude, longitude)
                    || !StringUtils.isEmpty(airportIata))
                {
                    // The tag is the class string that onDestroy uses to find and remove this
                    // child fragment.
                    weatherTransaction.add(R.id.fragment_container_weather, com.velbevik.view.fragment.weather.WeatherFragment.newInstance(airportIata, latitude, longitude), com.velbevik.view.fragment.weather.WeatherFragment.class.toString());
                    weatherTransaction.commit();
                }
            } catch (Exception e) {
                // A failure here is logged, and the arrival block stays visible without weather.
                ErrorLogger.log(e, false);
            }
        }
    }

    /***
     * Ground Transportation info
     */
    protected final void bindGroundTransportation(final JSONObject flightObj, final View mainLayout) {
        final View groundLayout = mainLayout.findViewById(R.id.ground_transportation_ll);
        // Hidden until the background check reports articles for this airport.
        groundLayout.setVisibility(View.GONE);

        TaskRunner.execute(new BackgroundTask() {
            @Override
            public Object compute() throws Exception {
                try {
                    TravelDetail tvDetail = new TravelDetail();
                    // A missing flight object or an empty "iata" yields a result with visible
                    // false, and the section stays hidden.
                    if (flightObj == null || StringUtils.isEmpty(flightObj.optString("iata"))) {
                        tvDetail.visible = false;
                        return tvDetail;
                    }

                    // The guide category key is the code plus "_airport", for example "XYZ"
                    // becomes "XYZ_airport". The code's case is kept as given.
                    final String iataData = flightObj.optString("iata") + "_airport";
                    if (!GuideQueries.hasArticleCategory(iataData, DatabaseHelper.getInstance(getContext()))) {
                        tvDetail.visible = false;
                    } else {
                        final ArrayList<InfoItem> groundTrList = InfoItem.queryByTypeAndKey(41, iataData, DatabaseHelper.getInstance(getContext()));
                        tvDetail.count = groundTrList.size();
                        // infoItem is filled only when exactly one entry exists. With two or more,
                        // only count carries the number. Zero entries leave visible false.
                        if (tvDetail.count > 0) {
                            tvDetail.visible = true;
                            if (tvDetail.count == 1) {
                                tvDetail.infoItem = groundTrList.get(0);
                            }
                        }
                    }
                    return tvDetail;
                } catch (Exception e) {
                    ErrorLogger.log(e, false);
                }
                // Reached only after an exception. onResult then returns at once, and the section
                // stays hidden from the earlier step.
                return null;
            }

            @Override
            public void onResult(Object result) {
                final TravelDetail tvDetail = (TravelDetail) result;
                if (isActivityGone() || tvDetail == null) {
                    return;
                }
                if (tvDetail.visible) {
                    groundLayout.setVisibility(View.VISIBLE);
                    groundLayout.setOnClickListener(new AirportDetailClickListener(FlightDetailsBaseFragment.this, tvDetail, flightObj));
                } else {
                    groundLayout.setVisibility(View.GONE);
                }
            }
        });
    }

    /***
     * Binds the airport services section: Lumo/Fallback, Transfer, baggage, parking, LYFT, Uber, lounge
     */
    protected final void bindAirportServices(final String time, final String timeZone, final String timezoneId, final JSONObject airport, final String airline, final String flightNo, final String isDomestic, final View uberLayout, final boolean canCall, final JSONObject transport, final View mainView, final Context context) {

        // Fetch and bind airport ancillary
        TaskRunner.execute(new BackgroundTask() {
            @Override
            public Object compute() throws Exception {
                // The result is a map from ancillary type key to AncillaryItem. The branches below
                // check each key on its own.
                return com.velbevik.guide.AncillaryInfo.getTransportAncillaries(flightNo, transport.optInt("id"), DatabaseHelper.getInstance(getContext()));
            }

            @Override
            public void onResult(Object result) {
                final HashMap ancillaryResult = (HashMap) result;
                // Checked before any view lookup, since the task can finish after the screen is
                // gone.
                if (isActivityGone()) {
                    return;
                }
                final View baggParkingLayout = mainView.findViewById(R.id.transfertBaggParkingCV);
                final View routeToLoungeLL = mainView.findViewById(R.id.departureLoungeLL);
                final View uberRB = mainView.findViewById(R.id.uberRB);
                final View lyft = mainView.findViewById(R.id.lyft_l);
                final View parkingRentalLL = mainView.findViewById(R.id.parking_rental_ll);
                final View transferLink = mainView.findViewById(R.id.airport_transfer_link_tv);
                final View baggProtLL = mainView.findViewById(R.id.purchase_baggage_protection);

                // Hide all optional elements when there is no ancillary
                if (ancillaryResult == null || ancillaryResult.isEmpty()) {
                    baggParkingLayout.setVisibility(View.GONE);
                    routeToLoungeLL.setVisibility(View.GONE);
                    uberRB.setVisibility(View.GONE);
                    lyft.setVisibility(View.GONE);
                    parkingRentalLL.setVisibility(View.GONE);
                    transferLink.setVisibility(View.GONE);
                    baggProtLL.setVisibility(View.GONE);
                    return;
                }

                // These values are computed once and shared by the transfer, baggage and lounge
                // listeners.
                final String isoFormatedFgTime = formatDepartureDate(time, timeZone);
                final String airportIata = (airport != null) ?  airport.optString("iata") : null;
                // The airline ICAO code comes from the nested "transport_airline" object, and is
                // "" when that object or key is missing. It is sanitized before use.
                final String airlineIcao = transport.optJSONObject("transport_airline") != null ? transport.optJSONObject("transport_airline").optString("icao", "") : "";
                final String isoDep = StringUtils.sanitize(airlineIcao);

                // Lumo
                final View lumoLL = mainView.findViewById(R.id.lumoLayout);
                // Some layouts have no prediction block. When one exists, it is hidden first and
                // reappears only after every step below succeeds.
                if (lumoLL != null) {
                    lumoLL.setVisibility(View.GONE);
                    if (transport != null) {
                        mainView.findViewById(R.id.noLumoLL).setVisibility(View.GONE);
                        // The prediction shows only when the ancillary map offers it and the
                        // transport JSON carries a "prediction" entry.
                        if (ancillaryResult.containsKey("flight_delay_prediction") && transport.has("prediction")) {
                            try {
                                final JSONObject prediction = transport.optJSONObject("prediction");
                                // Throwing sends control to the catch, which hides the block
                                // again.
                                if (prediction == null)
                                    throw new Exception(); // in case the API returns null
                                // Update speed meter
                                lumoLL.setVisibility(View.VISIBLE);
                                final Speedometer pointerSpeedometer = mainView.findViewById(R.id.pointerSpeedometer);
                                final int delayIndex = Math.max(0, prediction.optInt("delay_index"));
                                // Each index step is ten points on a 0 to 100 dial. For example,
                                // delay_index 7 gives 70, 15 is capped to 100, and a negative
                                // index was already raised to 0.
                                final float speed = Math.max(0, Math.min(100, delayIndex * 10));
                                pointerSpeedometer.setIndicator(new ScoreSpeedView(getContext()).setSpeed(speed));
                                pointerSpeedometer.setVisibility(View.VISIBLE);
                                pointerSpeedometer.setSpeedAt(speed);
                                // A missing distribution array is null. The first setPercentText
                                // call then throws, and the catch hides the block.
                                final JSONArray distribution = prediction.optJSONArray("distribution");
                                // Update path
                                final String risk = prediction.optString("risk", "");
                                if (!StringUtils.isEmpty(risk)) {
                                    TextView pathTv = mainView.findViewById(R.id.riskLevelTV);
                                    Context appCtx = getContext();
                                    // Matching ignores case. Any other non-empty value shows the
                                    // unknown-risk text, and an empty risk leaves the view's text
                                    // unchanged.
                                    pathTv.setText("LOW".equalsIgnoreCase(risk) ?
                                            appCtx.getString(R.string.LOW_RISK) :
                                                ("MODERATE".equalsIgnoreCase(risk) ?
                                                        appCtx.getString(R.string.MODERATE_RISK) :
                                                        ("HIGH".equalsIgnoreCase(risk) ?
                                                                appCtx.getString(R.string.HIGH_RISK) :
                                                                ("SEVERE".equalsIgnoreCase(risk) ?
                                                                        appCtx.getString(R.string.SEVERE_RISK) :
                                                                        appCtx.getString(R.string.UNKNOWN_RISK))))
                                    );
                                }
                                // Update index
                                setPercentText(R.id.index1TitleTV, 0, distribution, mainView);
                                // The four labels show distribution entries 0 to 3 as percentages.
                                // Absent entries show "0 %".
                                setPercentText(R.id.index2TitleTV, 1, distribution, mainView);
                                setPercentText(R.id.index3TitleTV, 2, distribution, mainView);
                                setPercentText(R.id.index4TitleTV, 3, distribution, mainView);
                                // An index of 0 hides only the delay-prediction row. The dial
                                // stays visible at 0.
                                if (delayIndex <= 0) {
                                    mainView.findViewById(R.id.delayPredictionLL).setVisibility(View.GONE);
                                }
                                mainView.findViewById(R.id.lumoLogoIV).setOnClickListener(new RefreshClickListener(FlightDetailsBaseFragment.this));
                            } catch (Exception e) {
                                lumoLL.setVisibility(View.GONE);
                            }
                        }
                    }
                }

                // Transfer
                boolean hasBaggTransfer = false;
                // These three flags decide below whether the shared transfer, baggage and parking
                // card has anything to show.
                boolean hasBaggProt = false;
                boolean hasParking = false;
                if (ancillaryResult.containsKey("airport_transfer")) {
                    transferLink.setVisibility(View.VISIBLE);
                    final AncillaryItem airportTransfer = (AncillaryItem) ancillaryResult.get("airport_transfer");
                    final TextView transferTV = mainView.findViewById(R.id.title_aiport_transfer);
                    transferTV.setText(airportTransfer.name);
                    // The transfer link receives the already formatted departure date and the
                    // sanitized airline code, so the click needs no further lookup.
                    transferLink.setOnClickListener(new AirportInfoClickListener(FlightDetailsBaseFragment.this, airportTransfer, airportIata, timezoneId, isoFormatedFgTime, isDomestic, isoDep));
                    hasBaggTransfer = true;
                } else {
                    transferLink.setVisibility(View.GONE);
                }

                // Baggage
                if (ancillaryResult.containsKey("baggage_insurance")) {
                    baggProtLL.setVisibility(View.VISIBLE);
                    AncillaryItem item = (AncillaryItem) ancillaryResult.get("baggage_insurance");
                    TextView baggPrTV = mainView.findViewById(R.id.title_purchase_baggage_protection);
                    baggPrTV.setText(item.name);
                    baggProtLL.setOnClickListener(new BaggageClickListener(FlightDetailsBaseFragment.this, item, airportIata, timezoneId, isoFormatedFgTime, isDomestic, isoDep));
                    hasBaggProt = true;
                } else {
                    baggProtLL.setVisibility(View.GONE);
                }

                // Airport Parking Rental
                if (ancillaryResult.containsKey("airport_parking_rental")) {
                    parkingRentalLL.setVisibility(View.VISIBLE);
                    final AncillaryItem aiportParkingRental = (AncillaryItem) ancillaryResult.get("airport_parking_rental");
                    final TextView parkingRentalTV = mainView.findViewById(R.id.title_parking_rental_tv);
                    parkingRentalTV.setText(aiportParkingRental.name);
                    // The drop-off time handed to the parking listener is three hours before the
                    // parsed departure. See formatCheckInTime.
                    final String dropOffTime = formatCheckInTime(time, timeZone);
                    parkingRentalLL.setOnClickListener(new AirportCallClickListener(FlightDetailsBaseFragment.this, aiportParkingRental, airportIata, isoFormatedFgTime, dropOffTime));
                    hasParking = true;
                } else {
                    parkingRentalLL.setVisibility(View.GONE);
                }

                // Hide or show the transfer/baggage/parking
                baggParkingLayout.setVisibility((!hasBaggTransfer && !hasBaggProt && !hasParking) ? View.GONE : View.VISIBLE);

                if (isActivityGone()) // Called off UI
                    return;

                // Lounges
                routeToLoungeLL.setVisibility(View.GONE);
                if (ancillaryResult.containsKey("airport_lounge")) {
                    AncillaryItem loungePackage = (AncillaryItem) ancillaryResult.get("airport_lounge");
                    if (!StringUtils.isEmpty(airportIata)) {
                        routeToLoungeLL.setVisibility(View.VISIBLE);
                        routeToLoungeLL.setOnClickListener(new AirportWebsiteClickListener(FlightDetailsBaseFragment.this, loungePackage, airportIata, timezoneId, isoFormatedFgTime, isDomestic, isoDep));
                    }
                }

                if (isActivityGone()) // Called off UI
                    return;

                // Hide by default
                uberRB.setVisibility(View.GONE);

                // Requires the ancillary, an airport object and canCall. uberLayout is made
                // visible whenever these hold, even when the resolved link is empty and the button
                // itself stays hidden.
                if (ancillaryResult.containsKey("car_service_uber") && airport != null && canCall) {
                    final String uberLink = ToastUtils.getApiKey(R.string.ua_sk, R.string.ua_em, R.string.ua_ss, getContext());
                    if (!StringUtils.isEmpty(uberLink)) {
                        uberRB.setVisibility(View.VISIBLE);
                        uberRB.setOnClickListener(new UrlClickListener(FlightDetailsBaseFragment.this, uberLink, airport));
                    }
                    uberLayout.setVisibility(View.VISIBLE);
                }

                if (isActivityGone()) // Called off UI
                    return;

                // Hide by default
                lyft.setVisibility(View.GONE);

                // The Lyft row shows only when its ancillary exists, the app with that package
                // name is installed, and canCall is true.
                if (ancillaryResult.containsKey("car_service_lyft") && CursorUtils.isAppInstalled("me.lyft.android",  context)) {
                    if (canCall) {
                        lyft.setVisibility(View.VISIBLE);
                        lyft.setOnClickListener(new RetryClickListener(FlightDetailsBaseFragment.this));
                    }
                }
            }
        });
    }

    /**
     * Returns the departure date as a date-only string. It returns null when both inputs are empty
     * or the value cannot be parsed.
     */
    private static String formatDepartureDate(String time, String timezoneId) {
        try {
            if (StringUtils.isEmpty(time)) {
                time = "";
            }
            if (!StringUtils.isEmpty(timezoneId)) {
                time = timezoneId;
            }
            if (!StringUtils.isEmpty(time))
                return DateFormats.dateFormat().format(DateFormats.dateTimeFormat().parse(time));
        } catch (ParseException e) {
            ErrorLogger.log(e, false);
        }
        return null;
    }

    protected void setPercentText(final int resId, final int position, final JSONArray distributions, final View view) {
        final TextView tv = view.findViewById(resId);
        // The fraction at the given position is shown as a whole percentage. For example, 0.253
        // shows "25 %", and a missing position falls back to 0.0 and shows "0 %".
        tv.setText(Strings.format(view.getContext(), "%.0f %%", distributions.optDouble(position, 0.0) * 100.0));
    }

    /**
     * Builds a partner URL off the UI thread by replacing booking, airport, airline, flight number
     * and date tokens. It then adds currency and voyage parameters and opens the page in the child
     * fragment manager.
     */
    final void openFlightUrl(final Context context, final AncillaryItem ancillaryItem, final String airportIata, final String fgNumber,
                       final String isoFormatedFgTime, final String fgnum, final String isoDep) {
        TaskRunner.execute(new BackgroundTask() {
            @Override
            public Object compute() throws Exception {
                return buildUrl();
            }

            private String buildUrl() {
                try {
                    final DatabaseHelper db = DatabaseHelper.getInstance(context);
                    // Only fgnum is sanitized before insertion. A null airportIata or isoDep makes
                    // replace throw, which leads to the raw-URL fallback.
                    String urlWithParams = ancillaryItem.url.replace("---rn---", StringUtils.sanitize(fgnum));
                    urlWithParams = urlWithParams.replace("---dep_air_iata---", airportIata);
                    urlWithParams = urlWithParams.replace("---airline---", isoDep);
                    urlWithParams = urlWithParams.replace("---flight_num---", !StringUtils.isEmpty(fgNumber) ? fgNumber : "");
                    // A missing flight number or date removes its token instead of leaving it in
                    // the URL.
                    urlWithParams = urlWithParams.replace("---dep_date---", !StringUtils.isEmpty(isoFormatedFgTime) ? isoFormatedFgTime : "");
                    final Currency curCurrency = Currency.getCurrentCurrency(db);
                    urlWithParams = ToastUtils.buildUrlWithParams(urlWithParams, curCurrency != null ? curCurrency.name : "",
                            VoyageQueries.getMainVoyageIdentifier(db), context);
                    return urlWithParams;
                } catch (Exception e) {
                    ErrorLogger.log(e, false);
                }
                // On any exception, the unfilled item URL is returned. A null item yields null,
                // and nothing opens.
                return ancillaryItem != null ? ancillaryItem.url : null;
            }

            @Override
            public void onResult(final Object result) {
                final String url = (String) result;
                if (!StringUtils.isEmpty(url)) {
                    WebPageOpener.open(-1, url, true, true, false, getChildFragmentManager());
                }
            }
        });
    }

    /**
     * Parses the second argument as a date-time, or the first when the second is empty, and
     * returns the time three hours earlier. For example, a parsed 14:30 yields 11:30. It returns
     * null when both are empty or parsing fails.
     */
    private static String formatCheckInTime(String time, String timezoneId) {
        try {
            if (StringUtils.isEmpty(time)) {
                time = "";
            }
            if (StringUtils.isEmpty(timezoneId))
                timezoneId = time;
            if (!StringUtils.isEmpty(timezoneId)) {
                // Three hours before departure
                final Calendar checkInLimit = Calendar.getInstance();
                checkInLimit.setTime(DateFormats.dateTimeFormat().parse(timezoneId));
                checkInLimit.add(Calendar.HOUR_OF_DAY, -3);
                return DateFormats.timeFormat().format(checkInLimit.getTime());
            }
        } catch (ParseException e) {
            ErrorLogger.log(e, false);
        }
        return null;
    }

    /**
     * Chooses how to show an airport. A complete local airport guide opens the in-app map dialog.
     * Otherwise a known node location opens the device's map app, and otherwise a maps search for
     * iataOrCode opens. With none of these, nothing happens.
     */
    protected final void showAirportMap(final String iata, final String airportName, final String cityName, final String countryName, final String address, final String airportImgUrl, final boolean isArrival, final org.mapsforge.a.a.a_2 nodeLocation, final String iataOrCode, final int source) {

        TaskRunner.execute(new BackgroundTask() {
            @Override
            public Object compute() throws Exception {
                if (!StringUtils.isEmpty(iata)) {
                    // The guide key uses the lowercased code, for example "XYZ" becomes
                    // "xyz_airport". Only a guide that passes isGuideComplete counts.
                    final String key = iata.toLowerCase() + "_airport";
                    if (GuideQueries.isGuideComplete(key, false, true, false,
                            DatabaseHelper.getInstance(getContext()))) {
                        // The guide selection is updated in the background before the dialog is
                        // shown, so the dialog opens with this airport's guide already selected.
                        GuideQueries.updateSelection(key, DatabaseHelper.getInstance(getContext()));
                        return Boolean.TRUE;
                    }
                }
                // Not validated
                return Boolean.FALSE;
            }

            @Override
            public void onResult(final Object result) {
                final Boolean validGuide = (Boolean) result;
                // A null result or a closed screen ends the flow without opening anything.
                if (isActivityGone() || validGuide == null) {
                    return;
                }

                if (validGuide) {
                    // Valid guide for airport
                    AirportMapDialog.show(getChildFragmentManager(), iata, airportName, cityName, countryName, address, airportImgUrl, isArrival, source);
                    return;
                }

                // Then check for airports with location and open in default maps app
                if (nodeLocation != null) {
                    final String mapUrl = PoiQueries.getMapUrl(nodeLocation);
                    Navigator.openUrl(mapUrl, (Activity) getActivity());
                } else if (!StringUtils.isEmpty(iataOrCode)) {
                    final String mapUrl = "https://www.google.com/maps/search/?api=1&query=" + iataOrCode;
                    Navigator.openUrl(mapUrl, (Activity) getActivity());
                }
            }
        });
    }

    /**
     * Returns without touching the list unless the transport has a non-empty "amenity_photos"
     * array. Only on success is amenitiesRecycler set.
     */
    protected final void setupAmenityPhotos(final View view, final JSONObject transport) {
        if (!transport.has("user_transport_amenities"))
            return;
        final JSONObject amenitiesData = transport.optJSONObject("user_transport_amenities");
        if (amenitiesData == null || !amenitiesData.has("amenity_photos"))
            return;
        final JSONArray photos = amenitiesData.optJSONArray("amenity_photos");
        if (photos == null || photos.length() == 0) {
            return;
        }

        amenitiesRecycler = view.findViewById(R.id.pictureAmenitiesRV);
        amenitiesRecycler.setHasFixedSize(true);
        final int startMargin = (int) getResources().getDimension(R.dimen.md_default_margin_in_card);
        final int margin = (int) CursorUtils.dpToPx(6, getResources().getDisplayMetrics());
        amenitiesRecycler.addItemDecoration(new RecyclerView.ItemDecoration() {
            @Override
            public void getItemOffsets(final Rect outRect, final View view, final RecyclerView parent, final RecyclerView.State state) {
                // RecyclerView.NO_POSITION (-1) means the view is not bound to an adapter item, so
                // no offsets are applied.
                int pos = parent.getChildAdapterPosition(view);
                if (pos == -1) {
                    return;
                }
                int total = state.getItemCount();
                // Horizontal spacing: the first photo gets the card margin on its left, the last
                // photo gets it on its right, and every other photo gets a small right gap. For
                // example, with three photos: first left=start and right=6dp, middle right=6dp,
                // last right=start. A single photo takes the first branch.
                if (pos == 0) {
                    outRect.bottom = 0;
                    outRect.left = startMargin;
                    outRect.right = margin;
                    outRect.top = 0;
                } else if (total > 0 && pos == (total - 1)) {
                    outRect.bottom = 0;
                    outRect.left = 0;
                    outRect.right = startMargin;
                    outRect.top = 0;
                } else {
                    outRect.bottom = 0;
                    outRect.left = 0;
                    outRect.right = margin;
                    outRect.top = 0;
                }
            }
        }, -1);
        amenitiesRecycler.setVisibility(View.VISIBLE);
        final PhotoAdapter photoAdapter = new PhotoAdapter(ReservationHelper.buildPhotoItems(photos), new IndexListener(this));
        amenitiesRecycler.setAdapter(photoAdapter);
    }

    /**
     * Large labels switch to uniform auto-size so long text shrinks to fit. Small labels keep
     * their fixed size.
     */
    protected static void setLabelText(final View layout, final int id, final boolean large, final String text) {
        final TextView tv = layout.findViewById(id);
        if (large) {
            androidx.core.widget.TextViewCompat.setAutoSizeTextTypeWithDefaults(tv, androidx.core.widget.TextViewCompat.AUTO_SIZE_TEXT_TYPE_UNIFORM);
        }
        tv.setText(text);
    }

    void openFlightCheckIn(final long departureTime, final JSONObject flightObj, final String checkUrl, final Context context) {
        // Compares hours left before departure with the airline's pre-check-in window. For
        // example, 30 hours left with a 24-hour window shows the wait dialog, and 20 hours left
        // opens the check-in page.
        final double hours = EventIntentService.secondsUntil(departureTime) / 60.0 / 60.0;
        final int hoursLimit = AirlineCheckInUtil.getPreCheckInHours(flightObj);
        if (hours > hoursLimit) {
            // Check-in is not open yet
            CheckInWaitFragment.show(hoursLimit, getActivity().getSupportFragmentManager());
            return;
        }
        Navigator.showWebPage(-1, flightObj.optInt("id"), true, checkUrl, ReservationHelper.getTransportTitle(flightObj, context), (BaseMtripActivity) getActivity());
    }

    void openManageFlight(final JSONObject flightObj, final String bookingURL, final Context context) {
        // Opens the booking URL as a web page titled with the transport title and tied to the
        // flight's id.
        Navigator.showWebPage(-1, flightObj.optInt("id"), true, bookingURL, ReservationHelper.getTransportTitle(flightObj, context), (BaseMtripActivity) getActivity());
    }

    void showAmenitiesDetail(final JSONObject transport) {
        AmenitiesDialog.show(transport, getChildFragmentManager());
    }

    /**
     * The index is the flight position that the layover button passed on. TravelNavigator opens
     * that item.
     */
    void showConnectingFlight(final int index) {
        TravelNavigator.openActivityItem(index, getChildFragmentManager(), (BaseMtripActivity) getActivity());
    }

    void openDelayPredictionProvider() {
        WebPageOpener.open(-1, "https://thinklumo.com", true, true, false, getChildFragmentManager());
    }

    /**
     * Transfer, baggage protection and lounge all share openFlightUrl and its token set. Parking
     * instead uses ArrivalUrlTask, which has its own tokens.
     */
    void openAirportTransfer(final AncillaryItem item, final String airportIata, final String fgNumber, final String isoFormatedFgTime, final String fgnum, final String isoDep) {
        openFlightUrl(getContext(), item, airportIata, fgNumber, isoFormatedFgTime, fgnum, isoDep);
    }

    void openBaggageProtection(final AncillaryItem item, final String airportIata, final String fgNumber, final String isoFormatedFgTime, final String fgnum, final String isoDep) {
        openFlightUrl(getContext(), item, airportIata, fgNumber, isoFormatedFgTime, fgnum, isoDep);
    }

    void openParkingRental(final AncillaryItem item, final String airportIata, final String flightDate, final String flightTime) {
        final Context context = getContext();
        // The context is read here on the UI thread and handed to the task, so the background step
        // does not call getContext().
        TaskRunner.execute(new ArrivalUrlTask(this, context, item, airportIata, flightDate, flightTime));
    }

    void openAirportLounge(final AncillaryItem item, final String airportIata, final String fgNumber, final String isoFormatedFgTime, final String fgnum, final String isoDep) {
        openFlightUrl(getContext(), item, airportIata, fgNumber, isoFormatedFgTime, fgnum, isoDep);
    }

    /**
     * Builds a pickup address from "street1", or the sanitized airport name when street1 is empty,
     * plus ", city" when a city exists. For example, "1 Main Rd" and "Springfield" give "1 Main
     * Rd, Springfield". An empty link does nothing.
     */
    void requestUberRide(final String uberLink, final JSONObject airport) {
        if (!StringUtils.isEmpty(uberLink)) {
            String street = airport.optString("street1");
            if (StringUtils.isEmpty(street)) {
                street = StringUtils.sanitize(airport.optString("name"));
            }
            final String city = airport.optString("city");
            final String address = !StringUtils.isEmpty(city) ? street + ", " + city : street;
            UberRideLauncher.launch(destination, address, uberLink, airport.optString("name"), getActivity());
        }
    }

    /**
     * Opens the photo viewer at the tapped position over the adapter's item list. It does nothing
     * once the screen is gone or no adapter is attached.
     */
    void showAmenityPhoto(final int position) {
        if (!isActivityGone()) {
            final PhotoAdapter adapter = (PhotoAdapter) amenitiesRecycler.getAdapter();
            if (adapter != null) {
                PhotoViewerDialog.show(position, adapter.items, getChildFragmentManager());
            }
        }
    }
}
