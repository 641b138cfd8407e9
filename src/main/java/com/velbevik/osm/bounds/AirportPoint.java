/*
 * Map point for a place in a guide's airport data, adding gate, terminal, grouping and display
 * fields to GeoPoint. Constructors fill it from a Poi, a TripLocation or bare coordinates. The
 * static helpers query the guide whose sku is the guide code in lower case plus "_airport", so
 * "XYZ" becomes "xyz_airport". findAirport resolves a name to one point through three fallbacks,
 * addAirportsInArea collects the coordinates of matches in the city's areas, and addAirportMarkers
 * adds an overlay item for each point of subject 1045. Database exceptions are logged and treated
 * as no match.
 */
package com.velbevik.osm.bounds;

import android.database.Cursor;

import com.velbevik.database.Database;
import com.velbevik.database.SqlFilters;
import com.velbevik.guide.GeoPoint;
import com.velbevik.guide.Poi;
import com.velbevik.location2.TripLocation;
import com.velbevik.osm.views.itinerary.AirportOverlay;
import com.velbevik.osm.views.itinerary.AirportOverlayItem;
import com.velbevik.tools.AppPreferences;
import com.velbevik.tools.ErrorLogger;
import com.velbevik.view.fragment.map.BaseMapFragment;
import com.runawaytrips.guides.alicante.R;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Airport point
 */
public final class AirportPoint extends GeoPoint {
    public boolean isPrimary;
    public String subtitle;
    /**
     * Compared together with id in equals.
     */
    public int groupId;
    public boolean isOffline;
    public String guideCode;
    public int gateNumber;
    public int terminalNumber;
    public boolean isSelected;
    public String sku;
    /**
     * Holds the TripLocation's tripId; the constructor uses it to pick which location field
     * becomes the title.
     */
    public int category;
    /** The place itself, read from the database when its balloon is drawn. */
    public Poi detail;

    public AirportPoint() {
    }

    /**
     * Gate and terminal numbers are copied from the Poi, and the point starts unselected.
     */
    public AirportPoint(Poi poi) {
        super(poi);
        gateNumber = poi.gate;
        terminalNumber = poi.terminal;
        isSelected = false;
    }

    public AirportPoint(TripLocation location) {
        super(location.getLatitude(), location.getLongitude());
        sku = location.uniqueKey;
        sourceType = location.sourceType;
        flags = location.flags;
        category = location.tripId;
        status = location.status;

        // Case 1 has no break and falls through to case 7, so both take the title from imagePath.
        // Case 2 and every other category use address, except that a sourceType of 900002 switches
        // them to imagePath.
        switch (category) {
            case 1: {
            }
            case 7: {
                title = location.imagePath;
                break;
            }
            case 2: {
                title = location.address;
                if (sourceType == 900002) {
                    title = location.imagePath;
                }
                break;
            }
            default:
                if (sourceType == 900002) {
                    title = location.imagePath;
                } else {
                    title = location.address;
                }
        }

    }

    public AirportPoint(double latitude, double longitude) {
        super(latitude, longitude);
    }

    /**
     * Find an airport based on localized level
     *
     * @param name        - name
     * @param guideCode   - guide code
     * @param cityName    - city name
     * @param isOffline   - if offline
     * @param db          - database
     */
    public static AirportPoint findAirport(String name, String guideCode, String cityName, boolean isOffline, Database db) {
        // find exact match with airport
        try {
            // Tries three lookups in order and returns the first that yields exactly one row. Zero
            // or several rows fall through to the next lookup, and null comes back when none of
            // them is unique. The exact-name lookup runs only when the name starts with an ASCII
            // letter: "Gate" passes, "12" does not.
            if (countLeadingLetterWords(name) > 0) {
                try (Cursor cursor = db.query(
                        " select distinct zpoi.z_pk ,zpoi.zlatitude,zpoi.zlongitude "
                                + " from zguide "
                                + " left join zcity on zguide.zidmtrip=zcity.zguide "
                                + " left join zpoi on zpoi.zcity=zcity.zidmtrip " + SqlFilters.joinPoiTranslation("zpoi.zidmtrip", AppPreferences.getLanguageCode(db.context)) + " where "
                                + " zguide.zsku=? "
                                + " AND ZPOI.ZISACTIVE=1 AND ifnull(zpoi.ZHIDDEN,0) !=1 "
                                + " and (zpoi.zname=? or POITRANSLATION.zname=?)",
                        new String[]{
                                guideCode.toLowerCase() + "_airport",
                                name,
                                name
                        }
                )) {
                    // Requiring a count of 1 rejects ambiguous names. In all three lookups the
                    // title is the localized gate string formatted with the original name.
                    if (cursor != null && cursor.moveToFirst() && cursor.getCount() == 1) {
                        AirportPoint presult = new AirportPoint(cursor.getDouble(1), cursor.getDouble(2));
                        presult.id = cursor.getInt(0);
                        presult.title = db.context.getString(R.string.Gate_STRING, name);
                        presult.isOffline = isOffline;
                        presult.guideCode = guideCode;
                        return presult;
                    }
                }
            }
        } catch (Exception e) {
            ErrorLogger.log(e, false);
        }

        // find a gate meaning that is in the same area as the city
        try (Cursor c = queryAirportsInArea(name, guideCode, cityName, db)) {
            // Second lookup: a POI in an area of the guide's cities whose area name matches
            // cityName, returned only when it is the single match.
            if (c != null && c.moveToFirst() && c.getCount() == 1) {
                AirportPoint presult = new AirportPoint(c.getDouble(1), c.getDouble(2));
                presult.id = c.getInt(0);
                presult.title = db.context.getString(R.string.Gate_STRING, name);
                presult.isOffline = isOffline;
                presult.guideCode = guideCode;
                return presult;
            }
        } catch (Exception e) {
            ErrorLogger.log(e, false);
        }
        // force a leading word location if that has a unique result
        String locationName = leadingWord(name);
        // Third lookup, using only the leading letters of the name, so "Gate12" searches "Gate".
        // It is limited to cities with no child areas and to POIs attached to no area, which are
        // the rows the area query's joins cannot reach.
        String argumentBuilder = " select "
                + " distinct zpoi.z_pk "
                + " , zpoi.zlatitude,zpoi.zlongitude "
                + " from zguide "
                + " left join zcity on zguide.zidmtrip=zcity.zguide "
                + " left join zpoi on zpoi.zcity=zcity.zidmtrip " + SqlFilters.joinPoiTranslation("zpoi.zidmtrip", AppPreferences.getLanguageCode(db.context)) + " where "
                + " zguide.zsku=? "
                + " and (select count(cityarea.zidmtrip) from zcity cityarea        "
                + " WHERE   cityarea.zparentregion = zcity.zidmtrip ) <1 "
                + " AND ZPOI.ZISACTIVE=1 AND ifnull(zpoi.ZHIDDEN,0) !=1 "
                + " and (zpoi.zcityarea is null or zpoi.zcityarea<1)"
                + " and (zpoi.zname=? or POITRANSLATION.zname=?) ";
        try (Cursor c = db.rawQuery(
                argumentBuilder,
                new String[]{
                        guideCode.toLowerCase() + "_airport",
                        locationName,
                        locationName
                }
        )) {
            if (c != null && c.moveToFirst() && c.getCount() == 1) {
                AirportPoint presult = new AirportPoint(c.getDouble(1), c.getDouble(2));
                presult.id = c.getInt(0);
                presult.title = db.context.getString(R.string.Gate_STRING, name);
                presult.isOffline = isOffline;
                presult.guideCode = guideCode;
                return presult;
            }
        } catch (Exception e) {
            ErrorLogger.log(e, false);
        }
        return null;
    }

    /**
     * The pattern is anchored at the start of the input without MULTILINE, so find() succeeds at
     * most once. The result is 1 when name begins with an ASCII letter, 0 otherwise, and -1 when
     * matching throws, for example on a null name.
     */
    private static int countLeadingLetterWords(String name) {
        try {
            Matcher matcher = Pattern.compile("^[A-Za-z]+", Pattern.DOTALL).matcher(name);
            int count = 0;
            while (matcher.find()) {
                ++count;
            }
            return count;
        } catch (Exception e) {
            ErrorLogger.log(e, false);
            return -1;
        }
    }

    /**
     * Returns an open cursor that the caller must close. The area name is matched with LIKE
     * against cityName wrapped in %, while the translated area name gets the bare cityName. The
     * POI name is compared with LIKE without added wildcards, and its translation with plain
     * equality.
     */
    private static Cursor queryAirportsInArea(String name, String guideCode, String cityName, Database db) {
        String argumentBuilder =
                " select "
                        + " distinct zpoi.z_pk"
                        + " ,zpoi.zlatitude,zpoi.zlongitude "
                        + " from zguide "
                        + " left join zcity city on city.zguide=zguide.zidmtrip "
                        + " left join zcity cityarea on cityarea.zparentregion=city.zidmtrip "
                        + " left join zpoi on zpoi.zcityarea=cityarea.zidmtrip "
                        + SqlFilters.joinPoiTranslation("zpoi.zidmtrip", AppPreferences.getLanguageCode(db.context)) + SqlFilters.joinCityAreaTranslation("cityarea.zidmtrip", AppPreferences.getLanguageCode(db.context)) + " where "
                        + " zguide.zsku=? "
                        + " AND ZPOI.ZISACTIVE=1 AND ifnull(zpoi.ZHIDDEN,0) !=1 "
                        + " and (cityarea.zname like ? or CITYAREATRANSLATION.zname like ?) "
                        + " and (zpoi.zname like ? "
                        + " or POITRANSLATION.zname=? )";

        return db.rawQuery(
                argumentBuilder,
                new String[]{guideCode.toLowerCase() + "_airport", "%" + cityName + "%", cityName, name, name}
        );
    }

    /**
     * Returns the run of ASCII letters at the start of name, or name itself when there is none or
     * matching fails: "Terminal2" gives "Terminal", and "2B" stays "2B".
     */
    private static String leadingWord(String name) {
        try {
            Matcher matcher = Pattern.compile("^[A-Za-z]+", Pattern.DOTALL).matcher(name);
            if (matcher.find()) {
                return matcher.group();
            }
            return name;
        } catch (Exception e) {
            ErrorLogger.log(e, false);
            return name;
        }
    }

    /**
     * Appends one a_2 per matching row, built from that row's latitude and longitude. It stops
     * early once the fragment is null or its activity is gone, and after a failure the list keeps
     * whatever was already added.
     */
    public static void addAirportsInArea(ArrayList<org.mapsforge.a.a.a_2> result, String name, String guideCode, String cityName, BaseMapFragment baseMapFragment, Database db) {
        try (Cursor cursor = queryAirportsInArea(name, guideCode, cityName, db)) {
            while (true) {
                if (cursor == null || !cursor.moveToNext()) {
                    break;
                }
                if (baseMapFragment != null && !baseMapFragment.isActivityGone()) {
                    result.add(new org.mapsforge.a.a.a_2(cursor.getDouble(1), cursor.getDouble(2)));
                } else {
                    break;
                }
            }
        } catch (Exception e) {
            ErrorLogger.log(e, false);
        }
    }

    /**
     * Adds an AirportOverlayItem for each subject-1045 POI of the guide, titled with its name and
     * marked online, and skips items the list already contains as judged by the item's equals. It
     * stops when the overlay is null or destroyed, and returns null in every case.
     */
    public static AirportPoint addAirportMarkers(List<org.mapsforge.android.maps.c.g> overlays, String guideCode, AirportOverlay overlay, Database db) {
        try (Cursor c = db.rawQuery(" select zpoi.zlatitude ,zpoi.zlongitude ,zpoi.zname ,zpoi.z_pk "
                        + " from zguide "
                        + " left join zcity on zguide.zidmtrip=zcity.zguide "
                        + " left join zpoi on zpoi.zcity=zcity.zidmtrip "
                        + " where "
                        + " zguide.zsku= ? "
                        + " and zpoi.zsubject=1045",
                new String[]{guideCode.toLowerCase() + "_airport"}
        )) {
            while (c != null && c.moveToNext()) {
                if (overlay != null && !overlay.destroyed) {
                    AirportPoint point = new AirportPoint(c.getDouble(0), c.getDouble(1));
                    point.id = c.getInt(3);
                    point.title = c.getString(2);
                    point.isOffline = false;
                    AirportOverlayItem item = new AirportOverlayItem(overlay, point, overlay.numberTextSize);
                    if (!overlays.contains(item)) {
                        overlays.add(item);
                    }
                } else {
                    break;
                }
            }
        } catch (Exception e) {
            ErrorLogger.log(e, false);
        }
        return null;
    }

    @Override
    public final boolean equals(Object obj) {
        // Two points are equal when both groupId and id match, whatever their coordinates or
        // titles.
        return obj != null && (obj instanceof AirportPoint) && groupId == ((AirportPoint) obj).groupId && id == ((AirportPoint) obj).id;
    }
}
