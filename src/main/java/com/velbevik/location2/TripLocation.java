/*
 * Models a saved trip place, built bare from a trip and source id, from a point of interest, from
 * a media file, or from another TripLocation. The media-file path takes coordinates and a date
 * from the file's metadata, falls back to the cached location and the media-store date, names a
 * new media file, and then attaches account details through applyRegion. Identity is the generated
 * uniqueKey, and setDateRaw keeps createdAt and formattedTime in step with the inherited date.
 */
package com.velbevik.location2;

import android.app.Activity;
import android.content.Context;
import android.location.Location;
import android.net.Uri;

import com.velbevik.guide.ItemDetails;
import com.velbevik.guide.Poi;
import com.velbevik.guide.TimedEntity;
import com.velbevik.location.LocationCache;
import com.velbevik.media.ExifUtils;
import com.velbevik.tools.AppPreferences;
import com.velbevik.tools.CursorUtils;
import com.velbevik.tools.DateFormats;
import com.velbevik.tools.FileUtils;
import com.velbevik.tools.StringUtils;
import com.velbevik.util.DateUtils;

import java.util.Date;

public final class TripLocation extends TimedEntity
{

    public  String notes   = "";
    public  String imagePath = "";
    public  String mediaPath = "";
    public  String address = "";
    public  String name;
    public  boolean selected;
    public  int    categoryId = -1;
    public  int    cityId = -1;


    public String  sourceId = null;
    public long    createdAt;
    public String  formattedTime;

    public int typeId = -1;
    public int sortIndex = -1;
    public int tripId;
    public String status = "";
    public int sourceType;
    public long startTime;
    public long endTime;
    public String separator = "_";

    /**
     * Each instance gets a generated key when it is created, and equals compares that key ignoring
     * case.
     */
    public String uniqueKey = StringUtils.generateId();

    public int flags = 0;
    public int regionId;
    public String regionName;
    public String timezone;
    /** Journal entries: shared on Facebook (who wrote one is regionId and regionName, the account applyRegion puts on it). */
    public boolean visited;

    public TripLocation()
    {
        tripId = 2;
    }
    
    public TripLocation(int tripId, String sourceId)
    {
        this.tripId = tripId;
        this.sourceId = sourceId;
    }

    public TripLocation(final Poi poi, int tripId, String sourceId)
    {
        this(tripId, sourceId);
        if (poi != null)
        {
            this.sourceType = poi.sourceType;
            this.setLatitude(poi.getLatitude());
            this.setLongitude(poi.getLongitude());
            this.timezone = poi.timezone;
            this.categoryId = poi.categoryId;
            this.address = poi.address;
            this.cityId = poi.cityId;
            // A non-empty path that does not already start with local gets the local_ prefix, so
            // abc.jpg becomes local_abc.jpg. local_abc.jpg and empty paths are copied as they are.
            if (!StringUtils.isEmpty(poi.imagePath) && !poi.imagePath.startsWith("local"))
            {
                this.imagePath = "local_" + poi.imagePath;
            }
            else
            {
                this.imagePath = poi.imagePath;
            }
            this.separator = poi.separator;
        }
        // Runs after the field copy and sets createdAt to now, even when poi is null.
        createdAt = new Date().getTime();
    }


    public TripLocation(final Uri fileUri, int tripId, String sourceId, final Activity activity)
    {
        this(tripId, sourceId);

        final Context appContext = activity.getApplicationContext();
        // extract image metadata
        androidx.exifinterface.media.ExifInterface exif = ExifUtils.read(fileUri, appContext);

        // attempt to get coordinates from file metadata
        org.mapsforge.a.a.a_2 point;
        if (exif != null && (point = new org.mapsforge.a.a.a_2(exif)).h())
        {
            this.setPoint(point.i());
        }
        else
        {
            // otherwise use the current location, if known
            Location currentLocation = LocationCache.getInstance().getFreshLocation();
            // Reached when exif is null or the h() check is false; with no fresh location, the
            // coordinates stay at their defaults.
            if (currentLocation != null)
            {
                this.setLocation(currentLocation);
            }
        }
        // use image metadata date, if any
        Date imageDate = ExifUtils.getDate(exif);
        if (imageDate != null)
        {
            // The EXIF date is shifted with shiftByOffset and false, and the override below also
            // sets createdAt and formattedTime from it.
            this.setDateRaw(DateUtils.shiftByOffset(imageDate.getTime(), false));
        }

        if (this.date == null)
        {
            // Only when no date has been set is the media-store date used, with the current time
            // passed in alongside the file.
            this.setDateRaw(DateUtils.shiftByOffset(CursorUtils.getMediaStoreDate(fileUri, new Date().getTime(), activity), false));
        }
        // generate default media file name
        this.imagePath = FileUtils.newMediaFileName();

        // For trip 7 the media path reuses the image name with .png or .jpg replaced by .mp4, so
        // IMG_1.jpg gives IMG_1.mp4.
        if (tripId == 7)
        {
            mediaPath = StringUtils.nullToEmpty(imagePath).replace(".png", ".mp4").replace(".jpg", ".mp4");
        }

        this.applyRegion(appContext);

    }

    // region info, if available
    public final TripLocation applyRegion(final Context context)
    {
        // Without an account the object comes back unchanged. Otherwise regionId takes the account
        // id, and regionName joins website and phone with one space, so site and 555 give "site
        // 555". The method returns this for chaining.
        ItemDetails networkGuide = AppPreferences.getInstance(context).getAccount(context);
        if (networkGuide == null)
        {
            return this;
        }
        else
        {
            this.regionId = networkGuide.id;
            this.regionName = String.format("%s %s", networkGuide.getWebsite(context), networkGuide.getPhone(context));
        }

        return this;
    }

    public TripLocation(final TripLocation location)
    {
        // The copy goes to trip 1 and uses sourceType 900002 unless the source has a positive one.
        // Name, notes, dates and uniqueKey are not copied, so the copy has its own generated key,
        // which is what equals compares.
        this(1, location.sourceId);
        sourceType = 900002;

        this.setLatitude(location.getLatitude());
        this.setLongitude(location.getLongitude());
        this.timezone = location.timezone;
        // region
        this.regionId = location.regionId;
        this.regionName = location.regionName;

        this.categoryId = location.categoryId;
        this.address = location.address;
        this.imagePath = location.imagePath;
        this.mediaPath = location.mediaPath;
        if (location.sourceType > 0)
        {
            this.sourceType = location.sourceType;
        }
    }

    public final boolean hasValidCoordinates()
    {
        // -500 on either axis marks the coordinates as unset, so this returns false if either one
        // equals it.
        return this.getLongitude() != -500 && this.getLatitude() != -500;
    }

    @Override
    public final boolean equals(Object loc)
    {
        return (loc instanceof TripLocation) && ((TripLocation)loc).uniqueKey.equalsIgnoreCase(this.uniqueKey);
    }

    @Override
    public final void setDateRaw(long dateRaw)
    {
        // The subclass fields are updated before the inherited date, so all three describe the
        // same instant.
        this.createdAt = dateRaw;
        this.formattedTime = DateFormats.timeFormat().format(dateRaw);
        super.setDateRaw(dateRaw);
    }

    public final boolean isNew()
    {
        // True for a fresh object, whose sortIndex of -1 and equal zero times qualify; a positive
        // sortIndex or differing times make it false.
        return this.sortIndex <= 0 && startTime == endTime;
    }

}
