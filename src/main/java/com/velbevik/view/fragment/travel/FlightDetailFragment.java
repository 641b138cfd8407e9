/*
 * Shows one flight as a full-screen dialog built from a JSON string. show() stores the JSON in the
 * fragment arguments under a tag made from the reminder id. showMessage() then parses that JSON
 * and fills the status badge, airline row, departure and arrival times, gates, terminals, baggage,
 * tags, guide buttons and static map images. Wherever both exist, it prefers estimated values over
 * scheduled ones. Two background tasks read tag names and airport guide completeness from the
 * database, and their results change visibility only while the activity is still present. The
 * package-level methods near the end open web pages, maps, the edit dialog and the share sheet for
 * the flight.
 */
package com.velbevik.view.fragment.travel;

import android.content.Context;
import android.location.Location;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentManager;

import com.bumptech.glide.Priority;
import com.google.android.flexbox.FlexboxLayout;
import com.velbevik.Navigator;
import com.velbevik.async.BackgroundTask;
import com.velbevik.async.TaskRunner;
import com.velbevik.database.DatabaseHelper;
import com.velbevik.dao.services.RatingHelper;
import com.velbevik.guide.GuideQueries;
import com.velbevik.guide.TagTravelSync;
import com.velbevik.offline.FileStorage;
import com.velbevik.tools.AppPreferences;
import com.velbevik.tools.CursorUtils;
import com.velbevik.tools.DateFormatUtils;
import com.velbevik.tools.DateFormats;
import com.velbevik.tools.ErrorLogger;
import com.velbevik.tools.FileUtils;
import com.velbevik.tools.MapUtils;
import com.velbevik.tools.StringUtils;
import com.velbevik.tools.ToastUtils;
import com.velbevik.tools.ViewUtils;
import com.velbevik.util.CoordinateUtils;
import com.velbevik.util.DateUtils;
import com.velbevik.view.BaseMtripActivity;
import com.velbevik.view.component.ImageCallback;
import com.velbevik.view.component.ImageLoader;
import com.velbevik.view.component.ImageViewWithCallBack;
import com.velbevik.view.fragment.detail.DetailViewHelper;
import com.velbevik.view.fragment.flight.FlightEditDialog;
import com.velbevik.view.fragment.map.LocationMapDialog;
import com.velbevik.offline.share.IntentSender;
import com.velbevik.view.web.HtmlUtils;
import com.velbevik.view.web.WebPageOpener;
import com.runawaytrips.guides.alicante.R;

import org.json.JSONArray;
import org.json.JSONObject;
import org.mapsforge.core.model.LatLong;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Dialog fragment for a single flight. The fields pendingMessage, destination and editButton, and
 * the bind and helper methods that showMessage calls, are not declared here, so they come from the
 * superclass chain.
 */
public class FlightDetailFragment extends FlightDetailsBaseFragment {

    /**
     * Creates and shows a new full-screen dialog for the flight JSON in mess. The from_edit
     * argument is always false on this path. The reminder id only shapes the fragment tag, so it
     * is not stored in the arguments.
     */
    public static void show(String mess, int reminderId,
                            FragmentManager fragmentManager) {

        // Class.toString() prefixes the name with "class ", so reminder 42 gives a tag of "class
        // com.velbevik.view.fragment.travel.FlightDetailFragment42". Each reminder therefore gets
        // its own tag, and dismissExisting receives that same tag before the new dialog is shown.
        String tag = FlightDetailFragment.class.toString() + reminderId;
        dismissExisting(fragmentManager, tag);


        FlightDetailFragment dialogFragment = new FlightDetailFragment();

        dialogFragment.setStyle(DialogFragment.STYLE_NORMAL,
                R.style.Theme_Mtrip_Dialog_FullScreen);

        Bundle args = new Bundle();
        args.putString("mess", mess);
        args.putBoolean("from_edit", false);

        dialogFragment.setArguments(args);

        dialogFragment.show(fragmentManager, tag);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        // The two-argument inflate attaches the layout to container when container is non-null,
        // and in that case it returns container rather than the inflated layout root.
        View view = inflater.inflate(R.layout.voyage_transport_flight_dialog, container);

        return view;
    }

    /**
     * Binds every view of the dialog from the flight JSON in mess. Most steps first hide or reset
     * a view and then show it only when its data is present, so empty strings from optString lead
     * to hidden rows or "-" placeholders. Any exception in the main body, including a malformed
     * JSON string or an unparseable status time, ends in the catch at the bottom, which logs the
     * error and dismisses the dialog.
     */
    @Override
    protected final void showMessage(View rootView, final String mess) {
        ImageViewWithCallBack airportPhotoIV;
        ImageViewWithCallBack airportPhotoArrIV;
        try {
            final Context ct = rootView.getContext();

            // A malformed string throws a JSONException here, which the outer catch handles by
            // logging and dismissing.
            final JSONObject cv = new JSONObject(mess);
            SimpleDateFormat parseFormat = DateFormats.dateTimeFormat();

            // On a missing key, optString returns an empty string rather than null, so the isEmpty
            // checks below treat absent and blank values alike.
            String estimatedDeparture = cv.optString("estimated_departure");
            String departure = cv.optString("departure");

            // optInt returns 0 for a missing key, so "no previous or next flight" is represented
            // by 0.
            final int prevId = cv.optInt("previous_flight_id");
            final int nextId = cv.optInt("next_flight_id");
            // fromLayover is true only when the flag is set and a next flight id is positive. It
            // later suppresses the arrival-airport photo and is passed to bindConnectionOrArrival.
            final boolean fromLayover = cv.optBoolean("from_layover")
                                        && nextId > 0;

            final String airLineCode = cv.optString("airline_code");
            final String flightNumber = cv.optString("flight_number");
            final String transportNumber;
            // For example, airline_code "AB" with flight_number "123" gives "AB 123". If either
            // part is empty, the plain transport_number field is used instead.
            if (!StringUtils.isEmpty(airLineCode) && !StringUtils.isEmpty(flightNumber)) {
                transportNumber = airLineCode + ' ' + flightNumber;
            } else {
                transportNumber = cv.optString("transport_number");
            }


            final TextView cancelledTV = rootView.findViewById(R.id.cancelledTV);
            // The badge starts hidden and is shown only by the status branches below, so untracked
            // flights and those without enough time data show no badge.
            cancelledTV.setVisibility(View.GONE);

            String departStatus = "";
            // Status is computed only for tracked flights. Otherwise departStatus stays empty, and
            // that empty value is what the airport guide listeners receive.
            if (cv.optBoolean("is_tracked")) {
                if (cv.optBoolean("cancelled")) {
                    departStatus = getString(R.string.Cancelled);
                    cancelledTV.setText(departStatus);
                    cancelledTV.setBackgroundColor(ContextCompat.getColor(ct, R.color.closedTodayColor));
                    cancelledTV.setVisibility(View.VISIBLE);
                } else {
                    // On time is decided by comparing the two strings case-insensitively, not by
                    // parsing them. A missing estimate also counts as on time.
                    if (StringUtils.isEmpty(estimatedDeparture)
                            || estimatedDeparture.equalsIgnoreCase(departure)) {
                        departStatus = getString(R.string.On_Time);
                        cancelledTV.setText(departStatus);
                        cancelledTV.setBackgroundColor(ContextCompat.getColor(ct, R.color.green));
                        cancelledTV.setVisibility(View.VISIBLE);
                    } else if (!StringUtils.isEmpty(estimatedDeparture) && !StringUtils.isEmpty(departure)) {
                        // Both strings are parsed with the shared date-time format. For example,
                        // scheduled 10:00 and estimated 09:45 gives Early_departure, and estimated
                        // 10:30 gives Delayed. A ParseException is not caught here, so it reaches
                        // the outer catch and closes the dialog.
                        if (parseFormat.parse(departure).after(parseFormat.parse(estimatedDeparture))) {
                            departStatus = getString(R.string.Early_departure);
                            cancelledTV.setText(departStatus);
                        } else {
                            departStatus = getString(R.string.Delayed);
                            cancelledTV.setText(departStatus);
                        }


                        // Early and delayed departures share the same badge color. Cancelled and
                        // on-time each have their own.
                        cancelledTV.setBackgroundColor(ContextCompat.getColor(ct, R.color.closedTomorrowColor));
                        cancelledTV.setVisibility(View.VISIBLE);
                    }
                }
            }

            // header icon
            final String companyLogoUrl = cv.optString("company_logo_small");

            // This storage instance supplies the pictures directory for the airline logo and,
            // further down, the map directory and cache paths for the airport images.
            FileStorage fileStorage = FileStorage.getInstance(ct);
            if (!StringUtils.isEmpty(companyLogoUrl)) {

                // The cache name is a fixed prefix plus the lower-cased file name taken from the
                // logo URL, so every flight with the same logo URL reuses one stored picture.
                String imageName = FileUtils.getFileName(companyLogoUrl).toLowerCase();
                String imagePrefix = "picture_company_logo_img_";
                String name = imagePrefix + imageName;

                ImageLoader.requestImageWithPriority(name, companyLogoUrl, rootView.findViewById(R.id.headerTransportLogoIV),
                        fileStorage.picturesDir(), Priority.IMMEDIATE);
            } else {
                rootView.findViewById(R.id.headerTransportLogoIV).setVisibility(View.GONE);
            }

            // Dates use the app's own date format, and times use the short time style for the
            // locale held in AppPreferences rather than the device default.
            DateFormat dateFormatter = DateFormatUtils.getDateFormat(ct);
            DateFormat timeFormatter = DateFormat.getTimeInstance(DateFormat.SHORT, AppPreferences.getLocale(ct));

            String estimatedArrivalTerminal = cv.optString("estimated_arrival_terminal");
            String estimatedDepartureTerminal = cv.optString("estimated_departure_terminal");
            // When an estimated terminal is present it replaces the scheduled one. The same rule
            // applies to departure on the next line.
            String arrivalTerminal = StringUtils.isEmpty(estimatedArrivalTerminal) ?
                    cv.optString("arrival_terminal") : estimatedArrivalTerminal;
            String departureTerminal = StringUtils.isEmpty(estimatedDepartureTerminal) ?
                    cv.optString("departure_terminal") : estimatedDepartureTerminal;


            JSONObject arrAirport = cv.optJSONObject("transport_arrival_airport");
            JSONObject depAirport = cv.optJSONObject("transport_departure_airport");
            // An IATA code such as "MAD" becomes the guide key "mad_airport". When the airport
            // object exists but has no iata, the key is "_airport", which is non-empty and still
            // passed to RatingHelper. Only a missing airport object yields an empty key.
            String arrAirportName = arrAirport != null ? arrAirport.optString("iata").toLowerCase() + "_airport" : "";
            String depAirportName = depAirport != null ? depAirport.optString("iata").toLowerCase() + "_airport" : "";

            if (!StringUtils.isEmpty(depAirportName)) {
                // RatingHelper.open is called once for each airport whose key is non-empty,
                // departure first.
                RatingHelper.open(getActivity(), false, true, depAirportName);
            }
            if (!StringUtils.isEmpty(arrAirportName)) {
                RatingHelper.open(getActivity(), false, true, arrAirportName);
            }


            TextView codeArrivalTitleTV = rootView.findViewById(R.id.codeArrivalTitleTV);
            codeArrivalTitleTV.setVisibility(View.GONE);
            boolean arrivalFlag = false;
            if (arrAirport != null) {
                String airportCode = arrAirport.optString("iata");
                if (!StringUtils.isEmpty(airportCode)) {
                    codeArrivalTitleTV.setVisibility(View.VISIBLE);
                    codeArrivalTitleTV.setText(airportCode);
                    arrivalFlag = true;
                }
            }
            TextView codeDepartureTitleTV = rootView.findViewById(R.id.codeDepartureTitleTV);
            codeDepartureTitleTV.setVisibility(View.GONE);
            String depZone = null;
            boolean departureFlag = false;
            if (depAirport != null) {
                // depZone stays null when there is no departure airport object. Both
                // bindAirportServices and bindFlightCheckButtons receive it as it stands.
                depZone = depAirport.optString("time_zone_region_name");
                String airportCode = depAirport.optString("iata");
                if (!StringUtils.isEmpty(airportCode)) {
                    codeDepartureTitleTV.setVisibility(View.VISIBLE);
                    codeDepartureTitleTV.setText(airportCode);
                    departureFlag = true;
                }
            }

            String transportType = cv.optString("transport_type");
            TextView modeIconTV = rootView.findViewById(R.id.iconTransportMode);
            // The mode icon is text: the translated form of transport_type.
            modeIconTV.setText(ToastUtils.translateKey(transportType));

            String departureCity = StringUtils.toTitleCase(cv.optString("departure_city"));
            String arrivalCity = StringUtils.toTitleCase(cv.optString("arrival_city"));

            TextView departureTitleTV = rootView.findViewById(R.id.departureTitleTV);
            TextView arrivalTitleTV = rootView.findViewById(R.id.arrivalTitleTV);

            departureTitleTV.setText(departureCity);
            arrivalTitleTV.setText(arrivalCity);
            // This overrides the per-airport visibility set above. The two IATA codes appear only
            // as a pair, so a flight with just one known code shows neither.
            codeArrivalTitleTV.setVisibility(arrivalFlag && departureFlag ? View.VISIBLE : View.GONE);
            codeDepartureTitleTV.setVisibility(arrivalFlag && departureFlag ? View.VISIBLE : View.GONE);

            final String airlineCompany = cv.optString("airline_company");

            boolean companyNameFlag = !StringUtils.isEmpty(airlineCompany);

            final View companyNumberTL = rootView.findViewById(R.id.compNumberTL);
            // The company row starts visible and is then trimmed according to which of its two
            // parts are present.
            companyNumberTL.setVisibility(View.VISIBLE);

            boolean companyNumberFlag = !StringUtils.isEmpty(transportNumber);

            View transportNumberTV = rootView.findViewById(R.id.transportNumberValueTV);
            transportNumberTV.setVisibility(View.VISIBLE);
            TextView companyValueTV = rootView.findViewById(R.id.companyValueTV);
            companyValueTV.setVisibility(View.VISIBLE);
            // There are four cases: both present shows both views; neither present hides the whole
            // row; a name alone hides the number view; a number alone hides the company view.
            if (companyNumberFlag && companyNameFlag) {
                ((TextView) transportNumberTV).setText(transportNumber);
                companyValueTV.setText(airlineCompany);
            } else if (StringUtils.isEmpty(airlineCompany)
                       && StringUtils.isEmpty(transportNumber)){
                companyNumberTL.setVisibility(View.GONE);
            } else if (companyNameFlag && !companyNumberFlag) {
                transportNumberTV.setVisibility(View.GONE);
                companyValueTV.setText(airlineCompany);
            } else if (companyNumberFlag) {
                companyValueTV.setVisibility(View.GONE);
                ((TextView) transportNumberTV).setText(transportNumber);
            }
            // -1 marks "no parsed departure". The later checks of departureTimestamp > 1 use it to
            // tell whether the scheduled departure parsed successfully.
            long departureTimestamp = -1;
            if (!StringUtils.isEmpty(departure)) {
                try {
                    // If parsing fails, the error is logged here without closing the dialog.
                    // departureTimestamp stays -1, and the date view keeps its layout text.
                    Date departureDate = parseFormat.parse(departure);
                    departureTimestamp = departureDate.getTime();
                    if (departureTimestamp > 1) {
                        TextView departure_dateTV = rootView.findViewById(R.id.dateDepartureTV);
                        String toText = dateFormatter.format(departureTimestamp);
                        departure_dateTV.setText(toText);
                    }
                } catch (Exception e) {
                    ErrorLogger.log(e, false);
                }
            }

            // The departure airport name is stored in the inherited pendingMessage field as well
            // as being shown in the label.
            pendingMessage = cv.optString("departure_airport");

            boolean depFlag = !StringUtils.isEmpty(pendingMessage);

            setLabelText(rootView, R.id.departureCityNameTV,
                    depFlag, StringUtils.toTitleCase(pendingMessage));

            // Only the estimated gate is read here. The scheduled departure_gate is used later, in
            // openDepartureAirport, when depGateFlag is false.
            String depGate = cv.optString("estimated_departure_gate");

            boolean depGateFlag = !StringUtils.isEmpty(depGate);


            TextView terminalNumberDepartureTV = rootView.findViewById(R.id.departureTerminalNumberTV);
            terminalNumberDepartureTV.setText(StringUtils.defaultIfEmpty(departureTerminal, "-"));


            // The estimated time takes the main time slot, and the scheduled time moves into the
            // "was" label. With no estimate, the scheduled time is shown alone, or both views are
            // hidden.
            boolean estimatedDepartureFlag = !StringUtils.isEmpty(estimatedDeparture);

            try {
                if (estimatedDepartureFlag) {
                    TextView departureTimeTV = rootView.findViewById(R.id.timeDepartureTV);
                    Date estimatedDate = parseFormat.parse(estimatedDeparture);
                    long estimatedTime = estimatedDate.getTime();
                    departureTimeTV.setText(timeFormatter.format(estimatedTime));
                    // The "was" label needs a parsed scheduled timestamp and departure_has_time.
                    // Without them, only the estimated time is shown.
                    if (departureTimestamp > 1 && cv.optBoolean("departure_has_time")) {
                        TextView wasTV = rootView.findViewById(R.id.departureEstimatedTV);
                        String wasStr = getString(R.string.was_STRING, timeFormatter.format(departureTimestamp));
                        wasTV.setText(wasStr);
                    } else {
                        View estDepTV = rootView.findViewById(R.id.departureEstimatedTV);
                        estDepTV.setVisibility(View.GONE);
                    }
                } else {
                    View estDepTV = rootView.findViewById(R.id.departureEstimatedTV);
                    estDepTV.setVisibility(View.GONE);
                    // With no estimate, the scheduled time is shown only if it parsed and carries
                    // a time of day. Otherwise the departure time area is emptied completely.
                    if (departureTimestamp > 1 && cv.optBoolean("departure_has_time")) {
                        TextView departureTimeTV = rootView.findViewById(R.id.timeDepartureTV);
                        departureTimeTV.setText(timeFormatter.format(departureTimestamp));
                    } else {
                        View departureTV = rootView.findViewById(R.id.timeDepartureTV);
                        departureTV.setVisibility(View.GONE);

                        estDepTV = rootView.findViewById(R.id.departureEstimatedTV);
                        estDepTV.setVisibility(View.GONE);
                    }
                }
            } catch (ParseException e) {
                // If the estimated departure cannot be parsed, only the "was" label is hidden, and
                // the main time view keeps whatever it already held.
                View estDepTV = rootView.findViewById(R.id.departureEstimatedTV);
                estDepTV.setVisibility(View.GONE);

            }

            final TextView depGateNumberTV = rootView.findViewById(R.id.gateDepartureNumberTV);
            depGateNumberTV.setText(StringUtils.defaultIfEmpty(depGate, "-"));

            // The departure info card stays hidden unless the airport is flagged with
            // has_covid_info and has a non-empty ICAO code. That ICAO code goes to the click
            // listener.
            View covCardView = rootView.findViewById(R.id.covidDepartureAirportInfoInc);
            covCardView.setVisibility(View.GONE);

            if (depAirport != null) {
                String depAirportICAO = depAirport.optString("icao");
                if (depAirport.optBoolean("has_covid_info")
                        && !StringUtils.isEmpty(depAirportICAO)) {
                    covCardView.setVisibility(View.VISIBLE);
                    covCardView.setOnClickListener(new ItemOpenClickListener(this, depAirportICAO, ct));
                }
            }

            final String arrivalAirport = cv.optString("arrival_airport");
            String arrGate = cv.optString("estimated_arrival_gate");
            final String arrivalTime = cv.optString("arrival");
            final String estimatedArrivalTime = cv.optString("estimated_arrival");

            final boolean arrGateFlag = !StringUtils.isEmpty(arrGate);
            final boolean estimatedArrivalFlag = !StringUtils.isEmpty(estimatedArrivalTime);
            // The label is flagged as present only for a non-empty name, and the shown text falls
            // back to "-".
            setLabelText(rootView, R.id.arrivalCityNameTV,
                    !StringUtils.isEmpty(arrivalAirport),
                    StringUtils.defaultIfEmpty(arrivalAirport, "-"));

            TextView terminalNumberArrivalTV = rootView.findViewById(R.id.arrivalTerminalNumberTV);
            terminalNumberArrivalTV.setText(StringUtils.defaultIfEmpty(arrivalTerminal, "-"));

            // Despite its name, estimatedArrivalText in this block holds the scheduled arrival
            // time from the "arrival" key, and arrivalDayNumberStr holds its day offset. Both stay
            // empty when arrival_has_time is false.
            boolean hasTime = cv.optBoolean("arrival_has_time");
            String estimatedArrivalText = "";
            String arrivalDayNumberStr = "";
            if (hasTime) {
                try {
                    // An empty or malformed arrival string throws a ParseException, which the
                    // local catch below handles by clearing both strings, so the dialog stays
                    // open.
                    Date arrivalDate = parseFormat.parse(arrivalTime);
                    long arrivalTimestamp = arrivalDate.getTime();
                    long arrivalDayStart = DateUtils.startOfDayMillisInZone(arrivalTimestamp, null);
                    long departureDayStart = DateUtils.startOfDayMillisInZone(departureTimestamp, null);
                    // The offset counts calendar days between the start of the departure day and
                    // the start of the arrival day. For example, leaving at 23:00 on the 1st and
                    // landing at 06:00 on the 3rd gives 2. If the departure was missing,
                    // departureTimestamp is -1 and no day offset is shown.
                    int dayNumber = (int) DateUtils.daysBetweenRaw(departureDayStart, arrivalDayStart);

                    // A zero offset, or a departure that never parsed (timestamp -1), leaves the
                    // offset text empty.
                    if (dayNumber != 0 && departureTimestamp > 1) {
                        arrivalDayNumberStr = ViewUtils.getDayOffsetText(dayNumber, ct);
                    }

                    if (arrivalTimestamp > 1) {
                        estimatedArrivalText = timeFormatter.format(arrivalTimestamp);
                    } else {
                        estimatedArrivalText = "";
                    }

                } catch (ParseException e) {
                    estimatedArrivalText = "";
                    arrivalDayNumberStr = "";
                }
            }

            // arrivalTimeStr holds the estimated arrival time. Its day offset is measured from the
            // estimated departure when one exists, and otherwise from the scheduled departure.
            String arrivalTimeStr = "";
            String arrivalEstimatedDayNumberStr = "";
            try {
                // The offset here is formatted inline rather than through ViewUtils. For example,
                // an estimated departure at 23:30 and an estimated arrival at 01:10 the next day
                // gives "(+1) ", and a negative offset gives "(-1) ".
                if (estimatedArrivalFlag && estimatedDepartureFlag
                        && cv.optBoolean("arrival_has_time")) {
                    Date estimatedArrivalDate = parseFormat.parse(estimatedArrivalTime);
                    long estimatedArrivalTimestamp = estimatedArrivalDate.getTime();
                    arrivalTimeStr = timeFormatter.format(estimatedArrivalTimestamp);

                    Date estimatedDepartureDate = parseFormat.parse(estimatedDeparture);
                    long estimatedDepartureTimestamp = estimatedDepartureDate.getTime();
                    long arrivalDayStart = DateUtils.startOfDayMillisInZone(estimatedArrivalTimestamp, null);
                    long departureDayStart = DateUtils.startOfDayMillisInZone(estimatedDepartureTimestamp, null);
                    int dayNumber = (int) DateUtils.daysBetweenRaw(departureDayStart, arrivalDayStart);
                    if (dayNumber != 0) {
                        arrivalEstimatedDayNumberStr = dayNumber > 0 ? "(+" + dayNumber + ") " : "(" + dayNumber + ") ";
                    }

                } else if (estimatedArrivalFlag && cv.optBoolean("arrival_has_time")) {

                    Date estimatedArrivalDate = parseFormat.parse(estimatedArrivalTime);
                    long estimatedArrivalTimestamp = estimatedArrivalDate.getTime();
                    arrivalTimeStr = timeFormatter.format(estimatedArrivalTimestamp);

                    long departureDayStart = DateUtils.startOfDayMillisInZone(departureTimestamp, null);
                    long arrivalyDayStart = DateUtils.startOfDayMillisInZone(estimatedArrivalTimestamp, null);
                    int dayNumber = (int) DateUtils.daysBetweenRaw(departureDayStart, arrivalyDayStart);
                    if (dayNumber != 0 && departureTimestamp > 1) {
                        arrivalEstimatedDayNumberStr = ViewUtils.getDayOffsetText(dayNumber, ct);
                    }
                }
            } catch (ParseException e) {
                // A parse failure clears only the time. An offset string is set only after both
                // parses succeed, so none is left over without its time.
                arrivalTimeStr = "";
            }


            TextView arrivalEstimatedDayNumberTV = rootView.findViewById(R.id.arrivalEstimatedDayNumberTV);
            TextView arrivalEstimatedTV = rootView.findViewById(R.id.arrivalEstimatedTV);
            TextView wasTV = rootView.findViewById(R.id.was_tv);

            // There are four display cases. With both times, the estimated time goes in the main
            // slot and the scheduled time goes in "was", prefixed by its own day offset. With only
            // the estimate, or only the scheduled time, that time fills the main slot and "was" is
            // hidden. With neither, the whole arrival time row is hidden.
            if (!StringUtils.isEmpty(arrivalTimeStr) && !StringUtils.isEmpty(estimatedArrivalText)) {
                arrivalEstimatedTV.setText(arrivalTimeStr);

                arrivalEstimatedDayNumberTV.setText(arrivalEstimatedDayNumberStr);

                String wasStr = getString(R.string.was_STRING, arrivalDayNumberStr + estimatedArrivalText);
                wasTV.setText(wasStr);

            } else if (!StringUtils.isEmpty(arrivalTimeStr)) {
                arrivalEstimatedTV.setText(arrivalTimeStr);

                arrivalEstimatedDayNumberTV.setText(arrivalEstimatedDayNumberStr);
                wasTV.setVisibility(View.GONE);

            } else if (!StringUtils.isEmpty(estimatedArrivalText)) {
                arrivalEstimatedTV.setText(estimatedArrivalText);

                arrivalEstimatedDayNumberTV.setText(arrivalDayNumberStr);
                wasTV.setVisibility(View.GONE);

            } else {
                View arrivalTimeLL = rootView.findViewById(R.id.arrival_time_ll);
                arrivalTimeLL.setVisibility(View.GONE);

                wasTV.setVisibility(View.GONE);
            }

            final TextView arrGateNumberTV = rootView.findViewById(R.id.gateArrivalNumberTV);
            // The arrival gate placeholder is an underscore, whereas the departure gate uses "-".
            arrGateNumberTV.setText(StringUtils.defaultIfEmpty(arrGate, "_"));


            String baggageClaim = cv.optString("baggage_claim");
            String estimatedBaggageClaim = cv.optString("estimated_baggage_claim");

            TextView baggageClaimTV = rootView.findViewById(R.id.baggageClaimTV);
            baggageClaimTV.setVisibility(View.VISIBLE);

            TextView baggageClaimTitleTV = rootView.findViewById(R.id.baggageClaimTitleTV);
            baggageClaimTitleTV.setText(String.format("%s:", getString(R.string.Baggage_claim)));
            baggageClaimTitleTV.setVisibility(View.VISIBLE);


            boolean showedBaggage = false;
            // The estimated baggage claim takes priority over the scheduled one. When neither is
            // present, both the value and its "Baggage claim:" title are hidden.
            if (!StringUtils.isEmpty(estimatedBaggageClaim)) {
                baggageClaimTV.setText(estimatedBaggageClaim);
                showedBaggage = true;
            } else if (!StringUtils.isEmpty(baggageClaim)) {
                baggageClaimTV.setText(baggageClaim);
                showedBaggage = true;
            }
            if (!showedBaggage) {
                baggageClaimTV.setVisibility(View.GONE);
                baggageClaimTitleTV.setVisibility(View.GONE);
            }


            // The arrival info card follows the same rule as the departure card: it needs
            // has_covid_info and a non-empty ICAO code.
            View arrCovCardView = rootView.findViewById(R.id.covidArrivalAirportInfoInc);
            arrCovCardView.setVisibility(View.GONE);

            if (arrAirport != null) {
                String arrAirportICAO = arrAirport.optString("icao");
                if (arrAirport.optBoolean("has_covid_info") && !StringUtils.isEmpty(arrAirportICAO)) {
                    arrCovCardView.setVisibility(View.VISIBLE);
                    arrCovCardView.setOnClickListener(new ItemCloseClickListener(this, arrAirportICAO, ct));
                }
            }

            // details is built as HTML text. It starts with the title-cased aircraft type, and an
            // "Operated by" suffix may be appended.
            String details = StringUtils.toTitleCase(cv.optString("transport_craft"));

            final String op_name = cv.optString("operator_name");
            final String op_number = cv.optString("operator_number");

            boolean op_name_flag = !StringUtils.isEmpty(op_name);
            boolean op_number_flag = !StringUtils.isEmpty(op_number);

            // Example: aircraft "A320", operator name "N" and number "12" give "A320 Operated by N
            // (12)", with the label colored light gray. When the operator is incomplete, a tracked
            // flight with both a company and a number uses those instead. If the aircraft type is
            // empty, the text begins with a space.
            if (op_name_flag && op_number_flag) {
                details += ' ' + HtmlUtils.colorize(ct.getString(R.string.Operated_by), CursorUtils.toHexColor(ContextCompat.getColor(ct, R.color.light_gray)));
                details += ' ' + op_name + " (" + op_number + ')';
            } else if (cv.optBoolean("is_tracked") && companyNameFlag
                       && !StringUtils.isEmpty(airlineCompany)
                       && !StringUtils.isEmpty(transportNumber)){
                details += ' ' + HtmlUtils.colorize(ct.getString(R.string.Operated_by), CursorUtils.toHexColor(ContextCompat.getColor(ct, R.color.light_gray)));
                details += ' ' + airlineCompany + " (" + transportNumber + ')';
            }


            // The HTML is converted through CursorUtils.fromHtml, so the gray label is rendered
            // rather than shown as tags.
            if (!StringUtils.isEmpty(details)) {
                TextView transportCraftRefTV = rootView.findViewById(R.id.transportCraftRefTV);
                transportCraftRefTV.setText(CursorUtils.fromHtml(details));
                rootView.findViewById(R.id.transportCraftLL).setVisibility(View.VISIBLE);
            } else {
                rootView.findViewById(R.id.transportCraftLL).setVisibility(View.GONE);
            }

            final boolean transportCraftFlag = !StringUtils.isEmpty(details);

            // baggageFlag starts true and is cleared whenever no usable policy link is found. The
            // tag task reads it to decide whether the additional-info card has any content.
            boolean baggageFlag = true;
            View baggagePolicyV = rootView.findViewById(R.id.baggage_policy);
            baggagePolicyV.setVisibility(View.GONE);

            // If this key is missing or holds something other than an object, the baggage policy
            // button stays hidden.
            if (cv.optJSONObject("transport_airline_baggage_allowance_links") != null) {

                JSONObject baggageLinks = cv.optJSONObject("transport_airline_baggage_allowance_links");
                // The link lookup tries the language of the AppPreferences locale first, then
                // AppPreferences.getLanguageCode, then "en". For example, a map holding only "en"
                // yields the English link for any app language.
                String uriStr = baggageLinks.optString(AppPreferences.getInstance(ct).locale.getLanguage());

                if (StringUtils.isEmpty(uriStr)) {
                    uriStr = baggageLinks.optString(AppPreferences.getLanguageCode(ct));
                }
                if (StringUtils.isEmpty(uriStr)) {
                    uriStr = baggageLinks.optString("en");
                }

                if (!StringUtils.isEmpty(uriStr)) {
                    baggagePolicyV.setVisibility(View.VISIBLE);
                    // The listener receives the fragment, the whole flight object and the chosen
                    // link.
                    baggagePolicyV.setOnClickListener(new PlaceClickListener(this, cv, uriStr, ct));
                } else {
                    baggageFlag = false;
                }

            } else {
                baggageFlag = false;
            }

            loadUserInfos(cv);

            TextView flightDurationRefTV = rootView.findViewById(R.id.flightDurationRefTV);

            // transport_duration is in seconds and is multiplied by 1000 before formatting. For
            // example, 5400 becomes 5,400,000 ms, which is 90 minutes. Zero, negative or missing
            // values hide the duration row.
            long flightDuration = cv.optLong("transport_duration");
            if (flightDuration > 0) {
                String duration = DateFormatUtils.formatDuration(flightDuration * 1000, ct);
                flightDurationRefTV.setText(duration);
            } else {
                View durationLL = rootView.findViewById(R.id.durationLL);
                durationLL.setVisibility(View.GONE);
            }

            // The return value records whether comment content was bound. The tag task below reads
            // it when deciding whether the additional-info card is empty.
            final boolean hasExtraInfo = bindComments(rootView, cv);

            String ref = ReservationHelper.getReservationRef(cv);

            if (!StringUtils.isEmpty(ref)) {
                TextView reservationRefTV = rootView.findViewById(R.id.reservationRefTV);
                reservationRefTV.setText(ref);
            } else {
                View reservationContainer = rootView.findViewById(R.id.reservationContainer);
                // The reservation container is null-checked before hiding, unlike the other views
                // looked up in this method.
                if (reservationContainer != null) {
                    reservationContainer.setVisibility(View.GONE);
                }
            }


            // These final copies are the values captured by the anonymous task and callback
            // classes below.
            final boolean finalTransportCraftFlag = transportCraftFlag;
            final JSONObject finalArrivalAirportJson = arrAirport;
            final JSONObject finalDepartureAirportJson = depAirport;
            final boolean finalBaggageFlag = baggageFlag;
            final String finalDetails = details;

            // compute joins the names of the flight's tag ids using the database, and onResult
            // receives that string. No view is touched once isActivityGone reports that the
            // activity has gone.
            TaskRunner.execute(new BackgroundTask() {
                @Override
                public final Object compute() throws Exception {
                    JSONArray tags = cv.optJSONArray("tags");
                    return TagTravelSync.getTagNamesJoined(tags, DatabaseHelper.getInstance(getContext()));
                }

                @Override
                public final void onResult(Object result) {
                    String strTags = (String) result;
                    if (isActivityGone()) {
                        return;
                    }

                    FlexboxLayout tagsFL = rootView.findViewById(R.id.tagFL);
                    DetailViewHelper.fillTags(tagsFL, strTags, false);


                    // When the card has no aircraft details, comments or baggage link, what
                    // remains depends on the tags. With no tags either, the whole card is hidden.
                    // With tags, only the additional-info block is hidden, so the tags stay
                    // visible.
                    if (!finalTransportCraftFlag && !hasExtraInfo
                        && StringUtils.isEmpty(finalDetails)
                        && !finalBaggageFlag) {
                        if (StringUtils.isEmpty(strTags)) {
                            rootView.findViewById(R.id.additionalInfoBCV).setVisibility(View.GONE);
                        } else {
                            rootView.findViewById(R.id.additionalInfoLL).setVisibility(View.GONE);
                        }
                        return;
                    }

                    // When neither airport object exists, the additional-info block loses its top
                    // margin. Its other margins are kept.
                    if (finalArrivalAirportJson == null && finalDepartureAirportJson == null) {
                        View additionalInfoTV = rootView.findViewById(R.id.additionalInfoLL);
                        ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams) additionalInfoTV.getLayoutParams();
                        params.setMargins(params.leftMargin, 0, params.rightMargin, params.bottomMargin);
                        additionalInfoTV.setLayoutParams(params);
                        additionalInfoTV.requestLayout();
                    }
                }
            });

            bindAmenities(cv, rootView);

            View mapRouteBtn = rootView.findViewById(R.id.mapRouteBtn);
            mapRouteBtn.setOnClickListener(new HostClickListener(this));
            mapRouteBtn.setVisibility(View.GONE);
            // destination is the inherited target location. -500 is a coordinate sentinel that
            // stays in place when neither source below passes isValidCoordinate.
            destination = new Location("network");
            double locationLatitude = -500d;
            double locationLongitude = -500d;

            // Valid coordinates from the departure airport object win over the raw departure_lat
            // and departure_lng.
            if (finalDepartureAirportJson != null && CoordinateUtils.isValidCoordinate(finalDepartureAirportJson.optDouble("latitude", -500), finalDepartureAirportJson.optDouble("longitude", -500))) {
                locationLatitude = finalDepartureAirportJson.optDouble("latitude");
                locationLongitude = finalDepartureAirportJson.optDouble("longitude");
            } else if (CoordinateUtils.isValidCoordinate(cv.optDouble("departure_lat"),
                                                         cv.optDouble("departure_lng"))) {
                locationLatitude = cv.optDouble("departure_lat");
                locationLongitude = cv.optDouble("departure_lng");
            }
            destination.setLongitude(locationLongitude);
            destination.setLatitude(locationLatitude);

            // The route button is made visible only when MapUtils accepts the final destination.
            // bindAirportServices receives the button and this flag together.
            boolean flag = MapUtils.isValidLocation(destination);
            if (flag) {
                mapRouteBtn.setVisibility(View.VISIBLE);
            }

            bindAirportServices(estimatedDeparture,
                                departure,
                                transportNumber,
                                finalDepartureAirportJson,
                                depZone,
                                departureCity,
                                ref,
                                mapRouteBtn,
                                flag,
                                cv,
                                rootView,
                                ct);

            setupAmenityPhotos(rootView, cv);

            bindCovidInfo(rootView, cv, getChildFragmentManager());

            bindFlightCheckButtons(departure, depZone, cv, rootView, ct);

            // The edit button starts hidden and appears only for the flight's creator. The has()
            // check stops a missing id, which optInt would turn into 0, from being compared with
            // the account id.
            editButton.setVisibility(View.GONE);
            if (cv.has("hk_and_creator_id")
                && cv.optInt("hk_and_creator_id") == AppPreferences.getInstance(ct).getAccount(ct).id) {
                editButton.setVisibility(View.VISIBLE);
                editButton.setOnClickListener(new PlaceDetailClickListener(this, cv));
            }

            View departInfoTitleTV = rootView.findViewById(R.id.depInfoTitle);
            // Because && binds tighter than ||, this reads as (airport object present with valid
            // coordinates) or (raw departure coordinates valid).
            if (finalDepartureAirportJson != null
                && CoordinateUtils.isValidCoordinate(finalDepartureAirportJson.optDouble("latitude", -500d),
                                                     finalDepartureAirportJson.optDouble("longitude", -500d))
                || ((CoordinateUtils.isValidCoordinate(cv.optDouble("departure_lat"), cv.optDouble("departure_lng"))))) {
                departInfoTitleTV.setVisibility(View.VISIBLE);
            } else {
                departInfoTitleTV.setVisibility(View.GONE);
            }

            // The arrival title and its content table are shown or hidden together, using the same
            // two coordinate sources as the departure check.
            if (finalArrivalAirportJson != null
                        && CoordinateUtils.isValidCoordinate(finalArrivalAirportJson.optDouble("latitude", -500d),
                                                             finalArrivalAirportJson.optDouble("longitude", -500d))
                || ((CoordinateUtils.isValidCoordinate(cv.optDouble("arrival_lat"), cv.optDouble("arrival_lng"))))) {

                rootView.findViewById(R.id.arrivalInfoTitle).setVisibility(View.VISIBLE);
                rootView.findViewById(R.id.arrivalInfoContentTL).setVisibility(View.VISIBLE);
            } else {
                rootView.findViewById(R.id.arrivalInfoTitle).setVisibility(View.GONE);
                rootView.findViewById(R.id.arrivalInfoContentTL).setVisibility(View.GONE);
            }

            // The departure guide listener captures the badge status, the estimated gate with its
            // presence flag, both departure times, the terminal and the previous flight id. It
            // serves both the guide button and the departure photo.
            final DepartureGuideClickListener departureGuideClickListener =
                    new DepartureGuideClickListener(this, finalDepartureAirportJson,
                            cv, departStatus, depGate, estimatedDeparture, departure, depGateFlag, departureTerminal, prevId);

            final View depAirportGuideBV = rootView.findViewById(R.id.dep_airport_guide_ll);
            final View arrAirportGuideBV = rootView.findViewById(R.id.arr_airport_guide_ll);

            // Both guide buttons stay hidden until the background check below reports that each
            // guide is complete.
            depAirportGuideBV.setVisibility(View.GONE);
            arrAirportGuideBV.setVisibility(View.GONE);

            TaskRunner.execute(new BackgroundTask() {
                @Override
                public final Object compute() throws Exception {
                    // The result array always has two entries, departure first and arrival second.
                    // Each entry is false when its airport object is missing, and otherwise holds
                    // the isGuideComplete result for the "iata_airport" key.
                    return new Boolean[]{finalDepartureAirportJson != null && GuideQueries.isGuideComplete(finalDepartureAirportJson.optString("iata").toLowerCase() + "_airport", false, true, false, DatabaseHelper.getInstance(getContext())),
                            finalArrivalAirportJson != null && GuideQueries.isGuideComplete(finalArrivalAirportJson.optString("iata").toLowerCase() + "_airport", false, true, false, DatabaseHelper.getInstance(getContext()))};
                }

                @Override
                public final void onResult(Object result) {
                    Boolean[] results = (Boolean[]) result;
                    if (isActivityGone()) {
                        return;
                    }
                    if (results != null) {
                        boolean flag = results[0];
                        depAirportGuideBV.setVisibility(flag ? View.VISIBLE : View.GONE);

                        flag = results[1];
                        arrAirportGuideBV.setVisibility(flag ? View.VISIBLE : View.GONE);
                    }
                }
            });

            // The click listener is attached right away even though the button is still hidden. It
            // only becomes reachable once the task shows the button.
            depAirportGuideBV.setOnClickListener(departureGuideClickListener);

            // The arrival listener gets the arrival gate, both arrival times and the arrival
            // terminal, but it receives prevId, the same flight id as the departure listener.
            final ArrivalGuideClickListener arrivalGuideClickListener =
                    new ArrivalGuideClickListener(this, finalArrivalAirportJson,
                            cv, departStatus, arrGate,
                            estimatedArrivalTime, arrivalTime,
                            arrGateFlag, arrivalTerminal, prevId);


            arrAirportGuideBV.setOnClickListener(arrivalGuideClickListener);

            // Each airport image is one fifth of the stored screen height. For example, 2000 px
            // gives 400 px.
            int screenHeight = AppPreferences.getInstance(ct).screenHeight;
            airportPhotoIV = rootView.findViewById(R.id.photo_airport_iv);
            final int height = screenHeight / 5;

            // The departure image comes from the airport object's coordinates when the airport has
            // an IATA code, otherwise from the raw departure coordinates if they are valid. With
            // neither, the image stays hidden.
            if (finalDepartureAirportJson != null
                    && !StringUtils.isEmpty(finalDepartureAirportJson.optString("iata"))) {
                airportPhotoIV.setOnClickListener(departureGuideClickListener);

                airportPhotoIV.getLayoutParams().height = height;
                // The image starts hidden and becomes visible only through onLoaded, so a failed
                // download leaves no empty frame.
                airportPhotoIV.setVisibility(View.GONE);
                airportPhotoIV.setImageCallBack(new ImageCallback() {
                    @Override
                    public void onLoaded() {
                        airportPhotoIV.setVisibility(View.VISIBLE);
                    }

                    @Override
                    public boolean onFailed() {
                        airportPhotoIV.setVisibility(View.GONE);
                        return false;
                    }
                });

                // The static map URL carries the coordinates, zoom 14 and a 640x640 size. Its %s
                // is filled by String.format with the value returned by ToastUtils.getApiKey.
                String link2 = "https://maps.googleapis.com/maps/api/staticmap?center=" + finalDepartureAirportJson.optDouble("latitude") + ","
                        + finalDepartureAirportJson.optDouble("longitude") +
                        "&zoom=14&size=640x640&key=%s";
                // The cache path is keyed by the lower-cased IATA code alone, so every flight
                // touching the same airport reuses one stored map.
                String key = fileStorage.getFilePath(finalDepartureAirportJson.optString("iata").toLowerCase());

                ImageLoader.requestImageWithPriority(key,
                        String.format(link2, ToastUtils.getApiKey(R.string.mga_sk, R.string.mga_em, R.string.mga_ss, ct)),
                        airportPhotoIV,
                        fileStorage.getMapDir(), Priority.IMMEDIATE);

            } else if (CoordinateUtils.isValidCoordinate(cv.optDouble("departure_lat"),
                                                         cv.optDouble("departure_lng")) ){

                airportPhotoIV.setOnClickListener(departureGuideClickListener);

                airportPhotoIV.getLayoutParams().height = height;
                airportPhotoIV.setVisibility(View.GONE);
                airportPhotoIV.setImageCallBack(new ImageCallback() {
                    @Override
                    public void onLoaded() {
                        airportPhotoIV.setVisibility(View.VISIBLE);
                    }

                    @Override
                    public boolean onFailed() {
                        airportPhotoIV.setVisibility(View.GONE);
                        return false;
                    }
                });
                // The raw-coordinate image is cached per flight id instead. For example, flight id
                // 57 gives "dep_a_map57".
                String fileName = "dep_a_map" + cv.optInt("id");

                String link2 = "https://maps.googleapis.com/maps/api/staticmap?center=" + cv.optDouble("departure_lat") + ","
                               + cv.optDouble("departure_lng") +
                               "&zoom=14&size=640x640&key=%s";

                String key = fileStorage.getFilePath(fileName);

                ImageLoader.requestImageWithPriority(key,
                        String.format(link2, ToastUtils.getApiKey(R.string.mga_sk, R.string.mga_em, R.string.mga_ss, ct)),
                        airportPhotoIV,
                        fileStorage.getMapDir(), Priority.IMMEDIATE);
            } else {
                airportPhotoIV.setVisibility(View.GONE);
            }


            // When fromLayover is true, this airport-object branch is skipped, and the raw arrival
            // coordinates in the next branch are tried instead.
            if (finalArrivalAirportJson != null
                    && !StringUtils.isEmpty(finalArrivalAirportJson.optString("iata"))
                    && !fromLayover) {
                airportPhotoArrIV = rootView.findViewById(R.id.photo_airport_arr_iv);
                airportPhotoArrIV.setOnClickListener(arrivalGuideClickListener);

                airportPhotoArrIV.getLayoutParams().height = height;
                airportPhotoArrIV.setVisibility(View.GONE);
                airportPhotoArrIV.setImageCallBack(new ImageCallback() {
                    @Override
                    public void onLoaded() {
                        airportPhotoArrIV.setVisibility(View.VISIBLE);
                    }

                    @Override
                    public boolean onFailed() {
                        airportPhotoArrIV.setVisibility(View.GONE);
                        return false;
                    }
                });
                String link2 = "https://maps.googleapis.com/maps/api/staticmap?center=" + finalArrivalAirportJson.optDouble("latitude") + ","
                        + finalArrivalAirportJson.optDouble("longitude") +
                        "&zoom=14&size=640x640&key=%s";
                String key = fileStorage.getFilePath(finalArrivalAirportJson.optString("iata").toLowerCase());

                ImageLoader.requestImageWithPriority(key,
                        String.format(link2, ToastUtils.getApiKey(R.string.mga_sk, R.string.mga_em, R.string.mga_ss, ct)),
                        airportPhotoArrIV,
                        fileStorage.getMapDir(), Priority.IMMEDIATE);
            } else if (CoordinateUtils.isValidCoordinate(cv.optDouble("arrival_lat"),
                                                         cv.optDouble("arrival_lng"))) {

                // This mirrors the departure raw-coordinate case, using arrival_lat, arrival_lng
                // and the arrival guide listener.
                airportPhotoArrIV = rootView.findViewById(R.id.photo_airport_arr_iv);
                airportPhotoArrIV.setOnClickListener(arrivalGuideClickListener);

                airportPhotoArrIV.getLayoutParams().height = height;
                airportPhotoArrIV.setVisibility(View.GONE);
                airportPhotoArrIV.setImageCallBack(new ImageCallback() {
                    @Override
                    public void onLoaded() {
                        airportPhotoArrIV.setVisibility(View.VISIBLE);
                    }

                    @Override
                    public boolean onFailed() {
                        airportPhotoArrIV.setVisibility(View.GONE);
                        return false;
                    }
                });
                // Flight id 57 gives the cache file "arr_a_map57".
                String fileName = "arr_a_map" + cv.optInt("id");

                String link2 = "https://maps.googleapis.com/maps/api/staticmap?center=" + cv.optDouble("arrival_lat") + ","
                               + cv.optDouble("arrival_lng") +
                               "&zoom=14&size=640x640&key=%s";

                String key = fileStorage.getFilePath(fileName);

                ImageLoader.requestImageWithPriority(key,
                        String.format(link2, ToastUtils.getApiKey(R.string.mga_sk, R.string.mga_em, R.string.mga_ss, ct)),
                        airportPhotoArrIV,
                        fileStorage.getMapDir(), Priority.IMMEDIATE);
            } else {
                airportPhotoArrIV = rootView.findViewById(R.id.photo_airport_arr_iv);
                airportPhotoArrIV.setVisibility(View.GONE);
            }

            bindGroundTransportation(finalArrivalAirportJson, rootView);

            // nextId and fromLayover are passed on together with the arrival airport and city for
            // the connection or arrival section.
            bindConnectionOrArrival(nextId, fromLayover, finalArrivalAirportJson, arrivalCity,
                    cv, rootView);


            rootView.findViewById(R.id.shareBtn).setOnClickListener(new PlaceInfoClickListener(this, cv));


        } catch (Exception e) {
            // Any failure in the main body is logged without rethrowing, and the dialog is
            // dismissed instead of staying partly filled.
            ErrorLogger.log(e, false);
            dismiss();
        }
    }

    /**
     * Builds the safety page URL from the ICAO code and opens it in a web page through the child
     * fragment manager, with id -1.
     */
    void openDepartureCovidInfo(String icao, Context context) {
        WebPageOpener.open(-1, buildAirportSafetyUrl(icao, context), true, true, false, getChildFragmentManager());
    }

    /**
     * Identical to the departure version: only the ICAO code passed in differs.
     */
    void openArrivalCovidInfo(String icao, Context context) {
        WebPageOpener.open(-1, buildAirportSafetyUrl(icao, context), true, true, false, getChildFragmentManager());
    }

    /**
     * Opens the link in a web page titled by ReservationHelper from the flight, passing the flight
     * id. The host activity must be a BaseMtripActivity, or the cast throws.
     */
    void openBaggagePolicy(JSONObject flight, String url, Context context) {
        Navigator.showWebPage(-1, flight.optInt("id"), false, url, ReservationHelper.getTransportTitle(flight, context),
                (BaseMtripActivity) getActivity());
    }

    void openMapRoute() {
        startTaskInternal(305, true, false, true);
    }

    /**
     * Hides the keyboard, then opens the edit dialog with the flight serialized back to a JSON
     * string.
     */
    void editFlight(JSONObject flight) {
        ViewUtils.hideKeyboard(getView());
        FlightEditDialog.showDialog(flight.toString(), true, getChildFragmentManager());
    }

    /**
     * Share failures are logged instead of propagated, so a failed share leaves the dialog open.
     */
    void shareFlight(JSONObject flight) {
        try {
            ViewUtils.hideKeyboard(getView());
            IntentSender.share(getActivity(), ReservationHelper.getShareText(flight, getContext()));
        } catch (Exception e) {
            ErrorLogger.log(e, false);
        }
    }

    /**
     * Opens the airport map for departures. The time passed is the estimated time when it is
     * non-empty, otherwise the scheduled one. The gate is the estimated gate when hasEstimatedGate
     * is set, otherwise departure_gate. This version passes false where the arrival version passes
     * true.
     */
    void openDepartureAirport(JSONObject airport, JSONObject flight, String status, String gate,
                              String estimatedTime, String time, boolean hasEstimatedGate,
                              String terminal, int flightId) {
        // without airport data, fall back to the raw departure coordinates on a map
        if (airport == null) {
            // With invalid raw coordinates as well, the method returns without opening anything.
            if (CoordinateUtils.isValidCoordinate(flight.optDouble("departure_lat"), flight.optDouble("departure_lng"))) {
                LocationMapDialog.show(flight.optDouble("departure_lat"), flight.optDouble("departure_lng"), "", true, true, null,
                        getActivity().getSupportFragmentManager());
            }
            return;
        }
        showAirportMap(airport.optString("iata"), status, gate, StringUtils.isEmpty(estimatedTime) ? time : estimatedTime,
                hasEstimatedGate ? gate : flight.optString("departure_gate"), terminal, false,
                new org.mapsforge.a.a.a_2(airport.optDouble("latitude"), airport.optDouble("longitude")),
                airport.optString("name"), flightId);
    }

    /**
     * Mirror of openDepartureAirport for the arrival side. It uses arrival_gate as the scheduled
     * gate, arrival_lat and arrival_lng for the fallback map, and true in place of false.
     */
    void openArrivalAirport(JSONObject airport, JSONObject flight, String status, String gate,
                            String estimatedTime, String time, boolean hasEstimatedGate,
                            String terminal, int flightId) {
        // without airport data, fall back to the raw arrival coordinates on a map
        if (airport == null) {
            if (CoordinateUtils.isValidCoordinate(flight.optDouble("arrival_lat"), flight.optDouble("arrival_lng"))) {
                LocationMapDialog.show(flight.optDouble("arrival_lat"), flight.optDouble("arrival_lng"), "", true, true, null,
                        getActivity().getSupportFragmentManager());
            }
            return;
        }
        showAirportMap(airport.optString("iata"), status, gate, StringUtils.isEmpty(estimatedTime) ? time : estimatedTime,
                hasEstimatedGate ? gate : flight.optString("arrival_gate"), terminal, true,
                new org.mapsforge.a.a.a_2(airport.optDouble("latitude"), airport.optDouble("longitude")),
                airport.optString("name"), flightId);
    }
}
