/*
 * Full-screen dialog for a ground transfer. renderTransport parses the JSON message, has
 * parseDateTimes turn departure and arrival into date and time strings, then binds the transport
 * number, logo, departure and arrival places, comments, reservation reference, car model, tags and
 * edit buttons. Places prefer the airport name and fall back to the address recapitalized word by
 * word. Whether the additional-info block shows is decided only once the tag lookup returns,
 * because it depends on comments, tags and craft together. Errors are logged while the dialog
 * stays open, and weather is turned off.
 */
package com.velbevik.view.fragment.travel;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.constraintlayout.motion.widget.MotionLayout;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentManager;

import com.google.android.flexbox.FlexboxLayout;
import com.velbevik.async.BackgroundTask;
import com.velbevik.async.TaskRunner;
import com.velbevik.database.DatabaseHelper;
import com.velbevik.guide.TagTravelSync;
import com.velbevik.tools.DateFormatUtils;
import com.velbevik.tools.DateFormats;
import com.velbevik.tools.ErrorLogger;
import com.velbevik.tools.StringUtils;
import com.velbevik.tools.ViewUtils;
import com.velbevik.view.fragment.detail.DetailViewHelper;
import com.runawaytrips.guides.alicante.R;

import org.json.JSONObject;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Objects;

import org.apache.commons.text.WordUtils;

public class TransferDialog extends TransportDetailFragment {

    public TransferDialog() {
    }


    /**
     * Uses one fixed tag without an id, so showing a new transfer first passes that same tag to
     * dismissExisting.
     */
    public static void showTransferDialog(String mess, @NonNull FragmentManager fm) {
        dismissExisting(fm, TransferDialog.class.toString());
        TransferDialog dialogFrag = new TransferDialog();
        dialogFrag.setStyle(DialogFragment.STYLE_NORMAL, R.style.Theme_Mtrip_Dialog_FullScreen);
        Bundle args = new Bundle();
        args.putString("mess", mess);
        args.putBoolean("from_edit", false);
        dialogFrag.setArguments(args);
        dialogFrag.show(fm, TransferDialog.class.toString());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.voyage_transport_transfer_dialog, container);
    }

    @Override
    protected final void bindOptionalDetails(@NonNull JSONObject json, @NonNull View view) {
        String arrivalAirport = json.optString("arrival_airport");
        String arrivalAddress = json.optString("arrival_address");
        TextView arrivalCity = view.findViewById(R.id.arrivalCityNameTV);
        View arrivalInfoLayout = view.findViewById(R.id.arrInfoLL);
        View arrivalTitleTV = view.findViewById(R.id.arrivalInfoTitle);
        // Lower-casing before WordUtils.capitalize normalizes upper-case input. For example, "12
        // MAIN STREET" becomes "12 Main Street".
        String arrivalAirportStr = StringUtils.defaultIfEmpty(arrivalAirport, WordUtils.capitalize(StringUtils.nullToEmpty(arrivalAddress).toLowerCase()));
        if (!(StringUtils.isEmpty(arrivalAirportStr))) {
            arrivalTitleTV.setVisibility(View.VISIBLE);
            arrivalInfoLayout.setVisibility(View.VISIBLE);
            arrivalCity.setText(arrivalAirportStr);
            arrivalCity.setVisibility(View.VISIBLE);
        } else {
            arrivalTitleTV.setVisibility(View.GONE);
            arrivalInfoLayout.setVisibility(View.GONE);
            arrivalCity.setVisibility(View.GONE);
        }
        // The arrival_city value, recapitalized the same way, goes into the terminal-number view,
        // which is hidden when the value is empty.
        String arrivalTerminalNumberPartString = WordUtils.capitalize(StringUtils.nullToEmpty(json.optString("arrival_city")).toLowerCase());
        TextView arrivalTerminalNumberTV = view.findViewById(R.id.arrivalTerminalNumberTV);
        ViewUtils.setTextOrHide(arrivalTerminalNumberTV, arrivalTerminalNumberPartString);
    }

    @Override
    protected final void renderTransport(@NonNull View view, @NonNull String mess) {
        try {
            JSONObject json = new JSONObject(mess);
            TextView dateDepartureTransferTV = (TextView) findViewWithVisibility(R.id.dateDepartureTransferTV, View.GONE, view);
            TextView timeDepartureTransferTV = (TextView) findViewWithVisibility(R.id.timeDepartureTransferTV, View.GONE, view);
            View separatorDateTransferTV = findViewWithVisibility(R.id.separatorDateTransferTV, View.VISIBLE, view);
            TextView dateArrivalTransferTV = (TextView) findViewWithVisibility(R.id.dateArrivalTransferTV, View.GONE, view);
            TextView timeArrivalTransferTV = (TextView) findViewWithVisibility(R.id.timeArrivalTransferTV, View.GONE, view);
            // Every formatted piece comes from parseDateTimes, and setTextOrHide hides a view
            // whose string is empty.
            DateTimeData dateTimeData = parseDateTimes(json, view.getContext());
            ViewUtils.setTextOrHide(dateDepartureTransferTV, dateTimeData.dateDeparture);
            ViewUtils.setTextOrHide(timeDepartureTransferTV, dateTimeData.timeDeparture);
            separatorDateTransferTV.setVisibility(dateTimeData.hasSeparator ? View.VISIBLE : View.GONE);
            ViewUtils.setTextOrHide(dateArrivalTransferTV, dateTimeData.dateArrival);
            ViewUtils.setTextOrHide(timeArrivalTransferTV, dateTimeData.timeArrival);
            bindTransportNumber(json, view);
            bindCompanyLogo(json, view);
            bindDepartureAirport(json, view);
            bindOptionalDetails(json, view);
            loadUserInfos(json);
            // bindComments reports whether it showed anything. The result is kept for the
            // additional-info decision made in the tag callback.
            boolean hasExtraInfo = bindComments(view, json);
            String reservationRef = ReservationHelper.getReservationRef(json);
            boolean reservationRefHasValue = !StringUtils.isEmpty(reservationRef);
            // Without a reservation reference the whole reservation container is hidden.
            if (reservationRefHasValue) {
                TextView reservationRefTV = view.findViewById(R.id.reservationRefTV);
                reservationRefTV.setText(reservationRef);
            } else {
                view.findViewById(R.id.reservationContainer).setVisibility(View.GONE);
            }
            bindCarModel(json, view);
            TaskRunner.execute(new BackgroundTask() {
                @Override
                public Object compute() throws Exception {
                    //tags
                    return TagTravelSync.getTagNamesJoined(json.optJSONArray("tags"), DatabaseHelper.getInstance(getContext()));
                }

                @Override
                public void onResult(Object object) {
                    String tagNamesJoined = (String) object;
                    if (isActivityGone())
                        return;
                    FlexboxLayout tagsFL = view.findViewById(R.id.tagFL);
                    DetailViewHelper.fillTags(tagsFL, tagNamesJoined, false);
                    boolean hasTags = !StringUtils.isEmpty(tagNamesJoined);
                    // The additional-info block is hidden only when there are no comments, no tags
                    // and no transport_craft. It is decided here because tags are known only at
                    // this point.
                    if (!(hasExtraInfo || hasTags || !StringUtils.isEmpty(json.optString("transport_craft")))) {
                        view.findViewById(R.id.additionalInfoLL).setVisibility(View.GONE);
                    } else {
                        view.findViewById(R.id.additionalInfoLL).setVisibility(View.VISIBLE);
                    }
                }
            });
            bindEditDeleteButtons(json, view);
            View shareBtn = view.findViewById(R.id.shareBtn);
            // Share and waiting-update buttons are always hidden for transfers.
            shareBtn.setVisibility(View.GONE);
            View button = view.findViewById(R.id.waitingUpdateBtn);
            button.setVisibility(View.GONE);
            MotionLayout motionLayout = view.findViewById(R.id.transportMotionLayout);
            motionLayout.setTransitionListener(createTransitionListener());
        } catch (Exception e) {
            // Unlike the private-flight dialog, a failure is only logged and the dialog keeps
            // whatever was bound before the exception.
            ErrorLogger.log(e, false);
        }
    }

    @Override
    protected final void bindDepartureAirport(@NonNull JSONObject json, @NonNull View view) {
        View depInfoLayout = view.findViewById(R.id.depInfoLL);
        View depInfoTitle = view.findViewById(R.id.depInfoTitle);
        String departureAirport = json.optString("departure_airport");
        String departureAddress = json.optString("departure_address");
        TextView departureCity = view.findViewById(R.id.departureCityNameTV);
        view.findViewById(R.id.departureTerminalNumberTV).setVisibility(View.GONE);
        String departureBindingStr = StringUtils.defaultIfEmpty(departureAirport, WordUtils.capitalize(StringUtils.nullToEmpty(departureAddress).toLowerCase()));
        if (!StringUtils.isEmpty(departureBindingStr)) {
            departureCity.setText(departureBindingStr);
            departureCity.setVisibility(View.VISIBLE);
            depInfoLayout.setVisibility(View.VISIBLE);
            depInfoTitle.setVisibility(View.VISIBLE);
        } else {
            departureCity.setVisibility(View.GONE);
            depInfoLayout.setVisibility(View.GONE);
            depInfoTitle.setVisibility(View.GONE);
        }
        String departureTerminalNumberPartString = WordUtils.capitalize(StringUtils.nullToEmpty(json.optString("departure_city")).toLowerCase());
        TextView departureTerminalNumberTV = view.findViewById(R.id.departureTerminalNumberTV);
        ViewUtils.setTextOrHide(departureTerminalNumberTV, departureTerminalNumberPartString);
    }

    /**
     * Formats departure and arrival into separate date and time strings using the locale date
     * format and local time format. Departure and arrival are parsed in separate try blocks, so a
     * failure on one leaves the other intact.
     */
    private static DateTimeData parseDateTimes(JSONObject json, Context context) {
        DateTimeData d = new DateTimeData();
        SimpleDateFormat sdf = DateFormats.dateTimeFormat();
        DateFormat dateFormat = DateFormatUtils.getDateFormat(context);
        DateFormat timeFormat = DateFormatUtils.getLocalTimeFormat(context);
        try {
            Date departureDate = sdf.parse(json.optString("departure"));
            long departureTime = departureDate.getTime();
            // The departure time appears only when departure_has_time is set and the epoch value
            // is positive. The date appears for any positive value.
            if (json.optBoolean("departure_has_time") && departureTime > 0) {
                d.timeDeparture = timeFormat.format(departureTime);
            }
            if (departureTime > 0) {
                d.dateDeparture = dateFormat.format(departureTime);
            }
        } catch (Exception e1) {
            // An unparsable departure leaves both departure strings empty, but the arrival block
            // still runs.
            ErrorLogger.log(e1, false);
        }
        try {
            long arrivalTime = -1;
            // Arrival is parsed when it has text or when arrival_has_time is set. An empty arrival
            // with the flag set makes parse throw, which is logged and leaves the arrival strings
            // empty.
            if (!(StringUtils.isEmpty(json.optString("arrival"))) || json.optBoolean("arrival_has_time")) {
                Date arrivalDate = sdf.parse(json.optString("arrival"));
                arrivalTime = arrivalDate.getTime();
            }
            if (json.optBoolean("arrival_has_time") && arrivalTime > 0) {
                d.timeArrival = timeFormat.format(arrivalTime);
            }
            if (arrivalTime > 0) {
                d.dateArrival = dateFormat.format(arrivalTime);
                // The arrival date is dropped when it matches the departure date and either a
                // departure time exists or no arrival time exists. For example, a same-day
                // transfer with both times shows only the arrival time after the separator.
                if ((StringUtils.isEmpty(d.dateArrival) || d.dateArrival.equalsIgnoreCase(d.dateDeparture)) && (!StringUtils.isEmpty(d.timeDeparture) || StringUtils.isEmpty(d.timeArrival))) {
                    d.dateArrival = "";
                }
            }
        } catch (Exception e1) {
            ErrorLogger.log(e1, false);
        }
        // The separator shows only when some arrival text remains, so a transfer without arrival
        // shows only its departure.
        d.hasSeparator = !StringUtils.isEmpty(d.dateArrival) || !StringUtils.isEmpty(d.timeArrival);
        return d;
    }

    /**
     * Holds the four display strings plus the separator flag. Each string defaults to empty so
     * setTextOrHide hides any part left unset.
     */
    static final class DateTimeData {

        String dateDeparture = "";

        String timeDeparture = "";

        String dateArrival = "";

        String timeArrival = "";

        /**
         * parseDateTimes always overwrites this default before returning.
         */
        boolean hasSeparator = true;

        public DateTimeData() {
        }

        @Override
        public int hashCode() {

            return Objects.hash(dateDeparture, timeDeparture, dateArrival, timeArrival, hasSeparator);
        }

        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            if (o == null || getClass() != o.getClass()) return false;
            TransferDialog.DateTimeData that = (TransferDialog.DateTimeData) o;
            // Only dateDeparture is compared ignoring case, with null treated as empty. The other
            // strings must match exactly.
            return hasSeparator == that.hasSeparator && StringUtils.nullToEmpty(dateDeparture).equalsIgnoreCase(StringUtils.nullToEmpty(that.dateDeparture)) && Objects.equals(timeDeparture, that.timeDeparture) && Objects.equals(dateArrival, that.dateArrival) && Objects.equals(timeArrival, that.timeArrival);
        }

        @Override
        public String toString() {
            return "DateTimeData{" +
                    "dateDeparture='" + dateDeparture + '\'' +
                    ", timeDeparture='" + timeDeparture + '\'' +
                    ", dateArrival='" + dateArrival + '\'' +
                    ", timeArrival='" + timeArrival + '\'' +
                    ", hasSeparator=" + hasSeparator +
                    '}';
        }
    }

    @Override
    protected final boolean showsWeather() {
        return false;
    }
}
