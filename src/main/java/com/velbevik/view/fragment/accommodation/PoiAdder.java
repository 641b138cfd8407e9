package com.velbevik.view.fragment.accommodation;

import android.content.Context;

import com.velbevik.api.BookingApi;
import com.velbevik.database.DatabaseHelper;
import com.velbevik.guide.Accommodation;
import com.velbevik.guide.Poi;
import com.velbevik.offline.VoyageSync;
import com.velbevik.tools.AppSettings;
import com.velbevik.tools.ErrorLogger;
import com.velbevik.view.BaseMtripActivity;

/**
 * Deletes the accommodation of a POI: the booking hotel that it maps to, on the server, then the POI here.
 */
public final class PoiAdder
{
    public static boolean addToTrip(int poiId, BaseMtripActivity activity)
    {
        // Non-positive ids are rejected before any database access.
        if (poiId <= 0)
        {
            return false;
        }

        try
        {
            Context applicationContext = activity.getApplicationContext();
            DatabaseHelper databaseHelper = DatabaseHelper.getInstance(applicationContext);
            int bookingHotelId = Accommodation.findAccommodationIdByPoi(poiId, databaseHelper);
            // Zero or less means no accommodation is linked to this POI, so nothing is deleted.
            if (bookingHotelId > 0)
            {
                AppSettings.get();
                if (BookingApi.delete(bookingHotelId, applicationContext) != null)
                {
                    databaseHelper.deletePoi(new Poi(poiId), databaseHelper);
                    // The voyage is reloaded only after the POI has been deleted.
                    VoyageSync.loadVoyage(-1, true, activity);
                    return true;
                }
            }
        }
        catch (Exception exception)
        {
            // Any failure is logged and reported as false instead of being thrown.
            ErrorLogger.log(exception, false);
        }

        return false;
    }
}
