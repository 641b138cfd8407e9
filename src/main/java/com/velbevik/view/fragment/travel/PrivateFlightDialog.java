/*
 * Full-screen dialog that renders one private flight from a JSON message. showMessage parses the
 * text, then fills a status badge, departure and arrival blocks, baggage claim, craft and
 * operator, and the optional FBO, asset, pilot, crew and catering rows. It goes on to bind
 * duration, comments, tags, amenities, map coordinates and airport services, mostly through
 * helpers inherited from FlightDetailsBaseFragment. The edit button appears only for the account
 * whose id equals the flight's creator id. Any exception during binding is logged and closes the
 * dialog.
 */
package com.velbevik.view.fragment.travel;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentManager;

import com.google.android.flexbox.FlexboxLayout;
import com.velbevik.async.BackgroundTask;
import com.velbevik.async.TaskRunner;
import com.velbevik.database.DatabaseHelper;
import com.velbevik.guide.ItemDetails;
import com.velbevik.guide.TagTravelSync;
import com.velbevik.tools.AppPreferences;
import com.velbevik.tools.CursorUtils;
import com.velbevik.tools.DateFormats;
import com.velbevik.tools.ErrorLogger;
import com.velbevik.tools.StringUtils;
import com.velbevik.tools.ToastUtils;
import com.velbevik.tools.ViewUtils;
import com.velbevik.util.CoordinateUtils;
import com.velbevik.view.fragment.detail.DetailViewHelper;
import com.velbevik.view.web.HtmlUtils;
import com.runawaytrips.guides.alicante.R;

import org.json.JSONArray;
import org.json.JSONObject;

import java.text.SimpleDateFormat;
import java.util.Locale;

/**
 * Supplies the private-flight layout and flight-specific overrides of the base fragment's binding
 * hooks: the main message binding, craft and operator, travelers, and percentage labels.
 */
public class PrivateFlightDialog extends FlightDetailsBaseFragment {

    public PrivateFlightDialog() {
    }

    /**
     * Builds a fragment tag from the class name plus the id and passes it to dismissExisting
     * before showing, so each flight id has its own tag. The message text travels in the "mess"
     * argument, and from_edit is always false on this path.
     */
    public static void showPrivateFlightDialog(String mess, int id, @NonNull FragmentManager fm) {
        final String tag = PrivateFlightDialog.class.toString() + id;
        dismissExisting(fm, tag);
        PrivateFlightDialog dialogFrag = new PrivateFlightDialog();
        dialogFrag.setStyle(DialogFragment.STYLE_NORMAL, R.style.Theme_Mtrip_Dialog_FullScreen);
        Bundle args = new Bundle();
        args.putString("mess", mess);
        args.putBoolean("from_edit", false);
        dialogFrag.setArguments(args);
        dialogFrag.show(fm, tag);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflates the private-flight layout whose views showMessage later looks up by id.
        return inflater.inflate(R.layout.voyage_transport_private_flight_dialog, container);
    }

    @Override
    protected final void showMessage(@NonNull View view, @NonNull final String mess) {
        try {
            Context context = view.getContext();
            // A malformed message throws here and lands in the catch at the end, which dismisses
            // the dialog.
            JSONObject json = new JSONObject(mess);
            SimpleDateFormat dateFormat = DateFormats.dateTimeFormat();
            final String estimatedDeparture = json.optString("estimated_departure");
            final String departure = json.optString("departure");
            int layoverNextFlightId = json.optInt("next_flight_id");
            // optInt yields 0 when next_flight_id is absent, so a layover connection counts only
            // when from_layover is true and the id is positive. Both values are handed to
            // bindConnectionOrArrival at the end.
            boolean hasLayoverNextFlightId = json.optBoolean("from_layover") && (layoverNextFlightId > 0);
            String airlineCode = json.optString("airline_code");
            String flightNo = json.optString("flight_number");
            // Airline code and flight number win only when both are present. For example "AB" and
            // "123" give "AB 123"; if either is empty, transport_number is used as is.
            String transportNumber = (StringUtils.isEmpty(airlineCode) || StringUtils.isEmpty(flightNo)) ? json.optString("transport_number") : airlineCode + " " + flightNo;
            TextView cancelledTv = view.findViewById(R.id.cancelledTV);
            // The badge starts hidden and is only ever shown for tracked flights.
            cancelledTv.setVisibility(View.GONE);
            if (json.optBoolean("is_tracked")) {
                // Cancellation takes precedence over any comparison of times.
                if (json.optBoolean("cancelled")) {
                    cancelledTv.setText(getString(R.string.Cancelled));
                    cancelledTv.setBackgroundColor(ContextCompat.getColor(context, R.color.closedTodayColor));
                    cancelledTv.setVisibility(View.VISIBLE);
                } else if (!StringUtils.isEmpty(estimatedDeparture) && !estimatedDeparture.equalsIgnoreCase(departure)) {
                    if (!StringUtils.isEmpty(estimatedDeparture) && !StringUtils.isEmpty(departure) && !estimatedDeparture.equalsIgnoreCase(departure)) {
                        // Both strings are parsed with the shared date-time format. A scheduled
                        // time later than the estimate shows Early departure, so a flight
                        // scheduled 20 minutes after its estimate reads as early; anything else
                        // reads as Delayed.
                        if (dateFormat.parse(departure).after(dateFormat.parse(estimatedDeparture))) {
                            cancelledTv.setText(getString(R.string.Early_departure));
                        } else {
                            cancelledTv.setText(getString(R.string.Delayed));
                        }
                        cancelledTv.setBackgroundColor(ContextCompat.getColor(context, R.color.closedTomorrowColor));
                        cancelledTv.setVisibility(View.VISIBLE);
                    }
                } else {
                    // No estimate, or an estimate equal to the scheduled text ignoring case,
                    // counts as on time.
                    cancelledTv.setText(getString(R.string.On_Time));
                    cancelledTv.setBackgroundColor(ContextCompat.getColor(context, R.color.green));
                    cancelledTv.setVisibility(View.VISIBLE);
                }
            }
            final JSONObject transportArrivalAirport = json.optJSONObject("transport_arrival_airport");
            final JSONObject transportDepartureAirport = json.optJSONObject("transport_departure_airport");
            // The departure timezone comes only from the airport object and is null without it. It
            // is later passed to bindAirportServices and bindFlightCheckButtons.
            String departureTimezone = (transportDepartureAirport != null) ? (transportDepartureAirport.optString("time_zone_region_name")) : null;
            String transportTypeOrdinal = json.optString("transport_type");
            ImageView travelHeaderIv = view.findViewById(R.id.travelHeaderIV);
            // The same transport_type string selects the header image and the translated label,
            // which is set on both mode views.
            travelHeaderIv.setImageResource(ToastUtils.getTransportImage(transportTypeOrdinal));
            String transportType = ToastUtils.translateKey(transportTypeOrdinal);
            TextView iconTransportModeTV = view.findViewById(R.id.iconTransportMode);
            ViewUtils.setTextOrHide(iconTransportModeTV, transportType);
            iconTransportModeTV = view.findViewById(R.id.iconTransportMode2);
            ViewUtils.setTextOrHide(iconTransportModeTV, transportType);
            final String departureCityName = StringUtils.nullToEmpty(json.optString("departure_city"));
            final String arrivalCityName = StringUtils.nullToEmpty(json.optString("arrival_city"));
            TextView departureCityTV = view.findViewById(R.id.departureTitleTV);
            TextView arrivalCityTV = view.findViewById(R.id.arrivalTitleTV);
            departureCityTV.setText(departureCityName);
            arrivalCityTV.setText(arrivalCityName);
            boolean hasTransportValue = !StringUtils.isEmpty(transportNumber);
            View valueView = view.findViewById(R.id.transportNumberValueTV);
            // Without a transport number the whole flight container is hidden, not just the value
            // view.
            if (hasTransportValue) {
                valueView.setVisibility(View.VISIBLE);
                TextView transportNumberValueTV = (TextView) valueView;
                transportNumberValueTV.setText(transportNumber);
            } else {
                view.findViewById(R.id.flightContainer).setVisibility(View.GONE);
            }
            // The inherited pendingMessage field takes the departure airport name here. It is read
            // back just below as the code fallback and as the departure label.
            pendingMessage = json.optString("departure_airport");
            departureCityTV = view.findViewById(R.id.codeDepartureTitleTV);
            // The airport object's IATA code is uppercased and used when non-empty. For example
            // "abc" shows "ABC"; a missing object or code falls back to departure_airport.
            String fromValue = StringUtils.defaultIfEmpty(StringUtils.nullToEmpty((transportDepartureAirport != null) ? transportDepartureAirport.optString("iata") : "").toUpperCase(), pendingMessage);
            ViewUtils.setTextOrHide(departureCityTV, fromValue);
            bindDeparture(json, view);
            final boolean pendingMessageHasValue = !StringUtils.isEmpty(pendingMessage);
            // A missing departure airport name is shown as a dash.
            setLabelText(view, R.id.departureCityNameTV, pendingMessageHasValue, StringUtils.defaultIfEmpty(pendingMessage, "-"));
            view.findViewById(R.id.covidDepartureAirportInfoInc).setVisibility(View.GONE);
            // Holds the arrival_airport value, used as the arrival code fallback and the arrival
            // label, mirroring the departure side above.
            final String arrivalTerminalNumberPartString = json.optString("arrival_airport");
            arrivalCityTV = view.findViewById(R.id.codeArrivalTitleTV);
            String toValue = StringUtils.defaultIfEmpty(StringUtils.nullToEmpty((transportArrivalAirport != null) ? transportArrivalAirport.optString("iata") : "").toUpperCase(), arrivalTerminalNumberPartString);
            ViewUtils.setTextOrHide(arrivalCityTV, toValue);
            bindArrival(json, view);
            final boolean arrivalTerminalNumberPartStringHasValue = !StringUtils.isEmpty(arrivalTerminalNumberPartString);
            setLabelText(view, R.id.arrivalCityNameTV, arrivalTerminalNumberPartStringHasValue, StringUtils.defaultIfEmpty(arrivalTerminalNumberPartString, "-"));
            //baggage claims
            final String baggageClaim = json.optString("baggage_claim"), estimatedBaggageClaim = json.optString("estimated_baggage_claim");
            final TextView baggageClaimTV = view.findViewById(R.id.baggageClaimTV);
            baggageClaimTV.setVisibility(View.VISIBLE);
            final TextView baggageClaimTitleTV = view.findViewById(R.id.baggageClaimTitleTV);
            baggageClaimTitleTV.setText(String.format("%s:", getString(R.string.Baggage_claim)));
            baggageClaimTitleTV.setVisibility(View.VISIBLE);
            // The estimated baggage claim wins over the scheduled one. With neither present, both
            // the value and its title are hidden.
            if (!StringUtils.isEmpty(estimatedBaggageClaim)) {
                baggageClaimTV.setText(estimatedBaggageClaim);
            } else if (!StringUtils.isEmpty(baggageClaim)) {
                baggageClaimTV.setText(baggageClaim);
            } else {
                baggageClaimTV.setVisibility(View.GONE);
                baggageClaimTitleTV.setVisibility(View.GONE);
            }
            view.findViewById(R.id.covidArrivalAirportInfoInc).setVisibility(View.GONE);
            bindCarModel(json, view);
            loadUserInfos(json);
            // Each optional row becomes visible only when its key has a non-empty value. Phone
            // rows get a link that opens a tel: URI through PhoneClickListener.
            setOptionalRow("fbo_code", false, R.id.fboCodeLL, R.id.fboCodeTV, json, view);
            setOptionalRow("fbo_phone", true, R.id.fboPhoneLL, R.id.fboPhoneTV, json, view);
            setOptionalRow("fbo_address", false, R.id.fboAddressLL, R.id.fboAddressTV, json, view);
            setOptionalRow("asset", false, R.id.assetLL, R.id.assetTV, json, view);
            setOptionalRow("asset_phone", true, R.id.assetPhoneLL, R.id.assetPhoneTV, json, view);
            setOptionalRow("pilot", false, R.id.pilotLL, R.id.pilotTV, json, view);
            setOptionalRow("pilot_phone", true, R.id.pilotPhoneLL, R.id.pilotPhoneTV, json, view);
            setOptionalRow("crew", false, R.id.crewLL, R.id.crewTV, json, view);
            setOptionalRow("catering_information", false, R.id.cateringLL, R.id.cateringTV, json, view);
            bindDuration(view, json, context);
            bindComments(view, json);
            String reservationRef = ReservationHelper.getReservationRef(json);
            final boolean reservationRefHasValue = !StringUtils.isEmpty(reservationRef);
            // Tag names are looked up through DatabaseHelper in compute, and the joined string is
            // passed to onResult to fill the tag layout.
            TaskRunner.execute(new BackgroundTask() {
                @Override
                public Object compute() throws Exception {
                    //tags
                    return TagTravelSync.getTagNamesJoined(json.optJSONArray("tags"), DatabaseHelper.getInstance(getContext()));
                }

                @Override
                public void onResult(Object object) {
                    String tagNamesJoined = (String) object;
                    // The host may be gone by the time the result arrives, so this check guards
                    // the view lookups below.
                    if (isActivityGone())
                        return;
                    FlexboxLayout tagsFL = view.findViewById(R.id.tagFL);
                    DetailViewHelper.fillTags(tagsFL, tagNamesJoined, false);
                }
            });
            bindAmenities(json, view);
            View mapRouteButton = view.findViewById(R.id.mapRouteBtn);
            // The route button starts hidden and is handed to bindAirportServices along with the
            // coordinates set below.
            mapRouteButton.setVisibility(View.GONE);
            destination = new Location(LocationManager.NETWORK_PROVIDER);
            // -500 lies outside any real latitude or longitude and marks an absent point. When
            // neither source qualifies, destination keeps -500, -500.
            double latitude = -500, longitude = -500;
            // Valid coordinates from the departure airport object take priority over the flat fields.
            // The flat fields are used only when they pass the validity check.
            if (transportDepartureAirport != null && CoordinateUtils.isValidCoordinate(transportDepartureAirport.optDouble("latitude", -500), transportDepartureAirport.optDouble("longitude", -500))) {
                latitude = transportDepartureAirport.optDouble("latitude");
                longitude = transportDepartureAirport.optDouble("longitude");
            } else if (CoordinateUtils.isValidCoordinate(json.optDouble("departure_lat"), json.optDouble("departure_lng"))) {
                latitude = json.optDouble("departure_lat");
                longitude = json.optDouble("departure_lng");
            }

            destination.setLongitude(longitude);
            destination.setLatitude(latitude);
            bindAirportServices(estimatedDeparture, departure, transportNumber, transportDepartureAirport, departureTimezone, departureCityName, reservationRef, mapRouteButton, false, json, view, context);
            setupAmenityPhotos(view, json);
            bindCovidInfo(view, json, getChildFragmentManager());
            bindFlightCheckButtons(departure, departureTimezone, json, view, context);
            // The edit button is hidden first and shown only on a creator match. The has check
            // matters because optInt returns 0 for a missing key, which would otherwise match an
            // account id of 0.
            editButton.setVisibility(View.GONE);
            boolean hasCreatorId = json.has("hk_and_creator_id");
            // For example, a creator id of 42 and a signed-in account id of 42 show the button,
            // wired to open the edit dialog with this JSON.
            if (hasCreatorId && (json.optInt("hk_and_creator_id") == AppPreferences.getInstance(context).getAccount(context).id)) {
                editButton.setVisibility(View.VISIBLE);
                editButton.setOnClickListener(new FlightDetailsClickListener(this, json));
            }
            view.findViewById(R.id.depInfoTitle).setVisibility(View.GONE);
            // The arrival info block is shown when either the arrival airport object or the flat
            // arrival_lat and arrival_lng pair passes the coordinate check.
            if ((transportArrivalAirport != null && CoordinateUtils.isValidCoordinate(transportArrivalAirport.optDouble("latitude", -500), transportArrivalAirport.optDouble("longitude", -500)))
                    || CoordinateUtils.isValidCoordinate(json.optDouble("arrival_lat"), json.optDouble("arrival_lng"))) {
                view.findViewById(R.id.arrivalInfoTitle).setVisibility(View.VISIBLE);
                view.findViewById(R.id.arrivalInfoContentTL).setVisibility(View.VISIBLE);
            } else {
                view.findViewById(R.id.arrivalInfoTitle).setVisibility(View.GONE);
                view.findViewById(R.id.arrivalInfoContentTL).setVisibility(View.GONE);
            }
            View guideDepartureAirportLL = view.findViewById(R.id.dep_airport_guide_ll);
            View guideArrivalAirportLL = view.findViewById(R.id.arr_airport_guide_ll);
            // Airport guide rows and airport photos are always hidden in this dialog.
            guideDepartureAirportLL.setVisibility(View.GONE);
            guideArrivalAirportLL.setVisibility(View.GONE);
            view.findViewById(R.id.photo_airport_iv).setVisibility(View.GONE);
            view.findViewById(R.id.photo_airport_arr_iv).setVisibility(View.GONE);

            bindGroundTransportation(transportArrivalAirport, view);
            // Ground transportation and the connection or arrival section are bound last, using
            // the layover values computed at the top.
            bindConnectionOrArrival(layoverNextFlightId, hasLayoverNextFlightId, transportArrivalAirport, arrivalCityName, json, view);
        } catch (Exception e) {
            // Any failure while binding is logged and the dialog is closed instead of staying
            // partly filled.
            ErrorLogger.log(e, false);
            dismiss();
        }
    }

    @Override
    protected final void bindCarModel(@NonNull JSONObject json, @NonNull View rootView) {
        Context context = rootView.getContext();
        String operatorName = json.optString("operator_name");
        String operatorNumber = json.optString("operator_number");
        boolean operatorNameHasValue = !StringUtils.isEmpty(operatorName), operatorNumberHasValue = !StringUtils.isEmpty(operatorNumber);
        TextView transportCraftRefTV = rootView.findViewById(R.id.transportCraftRefTV);
        String craft = StringUtils.nullToEmpty(json.optString("transport_craft"));
        // The credit is appended only when both operator name and number are present. For example,
        // craft "ATR 72", name "X" and number "123" give "ATR 72 Operated by X (123)", with the
        // label colored light gray.
        if ((operatorNameHasValue && operatorNumberHasValue)) {
            craft += " " + HtmlUtils.colorize(context.getString(R.string.Operated_by), CursorUtils.toHexColor(ContextCompat.getColor(context, R.color.light_gray)));
            craft += " ";
            craft += operatorName + " (" + operatorNumber + ")";
        }
        // With an empty craft but a full operator credit, the text starts with a space and is
        // still non-empty, so the row is shown.
        if (!StringUtils.isEmpty(craft)) {
            // fromHtml is needed so the colorize markup renders instead of appearing as tags.
            transportCraftRefTV.setText(CursorUtils.fromHtml(craft));
            rootView.findViewById(R.id.transportCraftLL).setVisibility(View.VISIBLE);
        } else {
            rootView.findViewById(R.id.transportCraftLL).setVisibility(View.GONE);
        }
    }

    /**
     * Shows a label-and-value row only when the key has a non-empty value. With an empty value the
     * row's visibility is left untouched.
     */
    private static void setOptionalRow(@NonNull String propKey, boolean isPhonePropKey, int viewLLResId, int viewTVResId, @NonNull JSONObject json, @NonNull View view) {
        String value = StringUtils.nullToEmpty(json.optString(propKey));
        if (!StringUtils.isEmpty(value)) {
            view.findViewById(viewLLResId).setVisibility(View.VISIBLE);
            if (isPhonePropKey) {
                ViewUtils.setLinkText(value, viewTVResId, view, new PhoneClickListener(value));
            } else {
                ViewUtils.setTextInView(value, viewTVResId, view);
            }
        }
    }

    @Override
    protected final void bindTravelers(@NonNull JSONObject json, @Nullable Boolean isCreatorConnectedUser) {
        View view = getView();
        // Returns quietly when the fragment has no view or no context.
        if (view == null) return;
        Context context = getContext();
        if (context == null) return;
        JSONArray otherUserInfos = json.optJSONArray("other_user_infos");
        StringBuilder travelersStringBuilder = new StringBuilder();
        int travelersCount = 0;
        // The current account is listed first only when user_infos exists and
        // isCreatorConnectedUser is explicitly false; null skips it. Its two values come from the
        // stored account.
        if (json.has("user_infos") && isCreatorConnectedUser != null && !isCreatorConnectedUser) {
            // add current contact
            ItemDetails d = AppPreferences.getInstance(context).getAccount(context);
            travelersStringBuilder.append(String.format("%s %s", d.getWebsite(context), d.getPhone(context)));
            // The comma goes in only when other travelers follow.
            if (otherUserInfos != null && otherUserInfos.length() > 0) {
                travelersStringBuilder.append(", ");
            }
            travelersCount++;
        }
        // The loop condition also ends at once when other_user_infos is absent.
        for (int i = 0; otherUserInfos != null && (i < otherUserInfos.length()); i++) {
            travelersCount++;
            JSONObject userInfo = otherUserInfos.optJSONObject(i);
            travelersStringBuilder.append(String.format("%s %s", userInfo.optString("first_name"), userInfo.optString("last_name")));
            // No comma follows the last entry. For example, two other users give "A B, C D".
            if (i < (otherUserInfos.length() - 1)) {
                travelersStringBuilder.append(", ");
            }
        }
        if (!StringUtils.isEmpty(travelersStringBuilder)) {
            view.findViewById(R.id.travelersLL).setVisibility(View.VISIBLE);
            TextView travelerTitleTV = view.findViewById(R.id.travelerTitleTV);
            // For example, the account plus two others gives a count of 3 and the plural title; a
            // single person gives the singular.
            travelerTitleTV.setText(travelersCount > 1 ? R.string.Travelers : R.string.Traveler);
            ViewUtils.setTextInView(travelersStringBuilder.toString(), R.id.travelersTV, view);
        }
    }

    @Override
    protected final void setPercentText(int resId, int index, JSONArray percArray, View view) {
        ((TextView) view.findViewById(resId)).setText(String.format(Locale.getDefault(), "%.0f %%", 100.0d * percArray.optDouble(index, (double) 0)));
    }
}
