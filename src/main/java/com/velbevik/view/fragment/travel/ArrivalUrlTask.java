/*
 * Fills the placeholder tokens in an ancillary item's URL and opens the result in an in-app web
 * page. compute runs off the UI thread and inserts the airport code, the flight date and time, a
 * later date and time read from the database, then currency and voyage parameters. onResult then
 * opens the page in the fragment's child fragment manager.
 */
package com.velbevik.view.fragment.travel;

import android.content.Context;

import com.velbevik.async.BackgroundTask;
import com.velbevik.database.DatabaseHelper;
import com.velbevik.dao.model.AncillaryItem;
import com.velbevik.guide.Currency;
import com.velbevik.guide.DestinationQueries;
import com.velbevik.guide.VoyageQueries;
import com.velbevik.tools.DateFormats;
import com.velbevik.tools.ErrorLogger;
import com.velbevik.tools.StringUtils;
import com.velbevik.tools.ToastUtils;
import com.velbevik.view.web.WebPageOpener;

import java.util.Calendar;

final class ArrivalUrlTask extends BackgroundTask {

    final FlightDetailsBaseFragment fragment;
    final Context context;
    final AncillaryItem item;
    final String airportIata;
    final String flightDate;
    final String flightTime;

    ArrivalUrlTask(FlightDetailsBaseFragment fragment, Context context, AncillaryItem item, String airportIata, String flightDate, String flightTime)
    {
        this.fragment = fragment;
        this.context = context;
        this.item = item;
        this.airportIata = airportIata;
        this.flightDate = flightDate;
        this.flightTime = flightTime;
    }

    @Override
    public Object compute() throws Exception {
        return buildUrl();
    }

    @Override
    public void onResult(final Object result) {
        final String s = (String) result;
        // A null or empty URL opens nothing. This happens when item is null and building failed.
        if (!StringUtils.isEmpty(s)) {
            WebPageOpener.open(-1, s, true, true, false, fragment.getChildFragmentManager());
        }
    }

    private String buildUrl() {
        try {
            DatabaseHelper dbInstance = DatabaseHelper.getInstance(context);
            // Each replace swaps every occurrence of its token. A null or empty flight date or
            // time becomes an empty string, so the token is removed.
            String arrivalUrlWithParams = item.url.replace("---a_d_iata---", airportIata);
            arrivalUrlWithParams = arrivalUrlWithParams.replace("---f_d_date---", !StringUtils.isEmpty(flightDate) ? flightDate : "");
            arrivalUrlWithParams = arrivalUrlWithParams.replace("---f_d_time---", !StringUtils.isEmpty(flightTime) ? flightTime : "");
            long nightTimestamp = DestinationQueries.getFlightArrivalPlusHour(dbInstance);
            // A value below 1 means no stored arrival time. The return date and time then fall
            // back to the current moment plus seven days.
            if (nightTimestamp < 1) {
                final Calendar arrivalDay = Calendar.getInstance();
                arrivalDay.add(Calendar.DATE, 7);
                nightTimestamp = arrivalDay.getTimeInMillis();
            }
            arrivalUrlWithParams = arrivalUrlWithParams.replace("---f_r_date---", DateFormats.dateFormat().format(nightTimestamp));
            arrivalUrlWithParams = arrivalUrlWithParams.replace("---f_r_time---", DateFormats.timeFormat().format(nightTimestamp));
            final Currency curCurrency = Currency.getCurrentCurrency(dbInstance);
            arrivalUrlWithParams = ToastUtils.buildUrlWithParams(arrivalUrlWithParams,
                    curCurrency != null ? curCurrency.name : "", VoyageQueries.getMainVoyageIdentifier(dbInstance), context);
            return arrivalUrlWithParams;
        } catch (Exception e) {
            ErrorLogger.log(e, false);
        }
        // When any step throws, the error is logged and the raw URL with its tokens still in place
        // is opened.
        return item != null ? item.url : null;
    }
}
