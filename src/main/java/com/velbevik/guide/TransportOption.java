package com.velbevik.guide;

import android.database.Cursor;

import com.velbevik.database.Database;
import com.velbevik.database.DaoFactory;
import com.velbevik.dao.model.TransportOptionModel;
import com.velbevik.tools.CursorUtils;
import com.velbevik.tools.ErrorLogger;
import com.velbevik.tools.StringUtils;
import com.velbevik.tools.ToastUtils;
import com.runawaytrips.guides.alicante.R;

import org.json.JSONArray;
import org.json.JSONObject;

import java.text.NumberFormat;
import java.util.ArrayList;

/**
 * Built from one route of the distance data, with its kind read from the route's vehicles. A null
 * route object leaves every field at its default.
 */
public final class TransportOption extends TransportOptionModel {
    private TransportOption(int stopId, int db_id, int position, String route, JSONObject o) {
        if(o == null) return;

        this.stopId = stopId;
        this.transportId = db_id;
        // position is the route's index in the routes array, so options keep the server's order.
        this.position = position;

        this.title = o.optString("name");

        // -1 marks a missing duration.
        this.totalDuration = o.optDouble("totalDuration", -1f);

        double[] prices = parsePrices(o);

        if(prices != null) {
            this.price = prices[0];
            this.priceLow = prices[1];
            this.priceHigh = prices[2];
        }

        // The symbol depends only on the route kind; any kind not listed falls back to the default
        // glyph.
        switch (kindToType(route)) {
            case 1:
                this.symbol = "Ả";
                break;
            case 3:
                this.symbol = "Ä";
                break;
            case 4:
                this.symbol = "Å";
                break;
            case 5:
            case 7:
                this.symbol = "Ả";
                break;
            case 6:
                this.symbol = "\ue601";
                break;
            case 8:
            case 11:
                this.symbol = "Ǎ";
                break;
            case 9:
            case 10:
                this.symbol = "Ã";
                break;
            case 13:
                this.symbol = "5";
                break;
            case 12:
                this.symbol = "Ȧ";
                break;
            case 16:
                this.symbol = "\u1e3e";
                break;
            default:
                this.symbol = "É";
                break;
        }

        // May be null when the distance data has no usable vehicle for this route.
        this.kind = route;
    }

    /**
     * Vehicle kinds of the distance data, in the order whose index is the route type the symbol
     * and colour switches read.
     */
    private static final String[] KINDS = {"plane", "helicopter", "car", "bus", "taxi", "rideshare",
            "shuttle", "towncar", "train", "tram", "cablecar", "subway", "ferry", "foot", "animal",
            "bicycle", "unknown"};

    /** The type of a vehicle kind, or -1 for a null or unlisted kind. */
    private static int kindToType(String kind) {
        for (int i = 0; kind != null && i < KINDS.length; i++) {
            if (KINDS[i].equalsIgnoreCase(kind)) {
                return i;
            }
        }
        return -1;
    }

    private static double[] parsePrices(JSONObject o) {
        double price = 0.0;
        double priceLow = Double.MAX_VALUE;
        double priceHigh = -1.0;

        try {
            JSONArray indicativePrices = o.optJSONArray("indicativePrices");
            // On an empty or absent array the result is {0.0, Double.MAX_VALUE, -1.0}.
            // formatPriceRange then shows nothing, because the high bound is not positive and the
            // price is 0.
            for(int ip = 0; indicativePrices != null && ip < indicativePrices.length(); ++ip) {
                JSONObject oprice = indicativePrices.optJSONObject(ip);
                // Each entry overwrites price, so the last entry's price is kept. The low and high
                // bounds are widened across all entries.
                price = oprice.optDouble("price");
                priceLow = Math.min(priceLow, oprice.optDouble("priceLow"));
                priceHigh = Math.max(priceHigh, oprice.optDouble("priceHigh"));
            }

            return new double[] {price, priceLow, priceHigh};
        } catch(Exception e) {
            ErrorLogger.log(e, false);
        }
        return null;
    }

    public static void saveTransportOptions(JSONObject o_bm, Database db) {
        try {
            if (o_bm != null) {
                final int db_id = o_bm.optInt("distance_transport_id");
                if (db_id > 0) {
                    final String distance_data = o_bm.optString("distance_data");
                    if (!StringUtils.isEmpty((CharSequence) distance_data)) {
                        JSONObject o_dd = new JSONObject(distance_data);
                        JSONArray routes = o_dd.optJSONArray("routes"),
                                vehicles = o_dd.optJSONArray("vehicles");

                        for (int ri = 0; ri < routes.length(); ++ri) {
                            JSONObject route = routes.optJSONObject(ri);

                            if (route == null) continue;

                            String route_type = null;
                            if (vehicles != null) {
                                final int vl = vehicles.length();
                                if (vl > 0) {
                                    JSONArray segments = route.optJSONArray("segments");
                                    // The first segment whose vehicle index is inside the vehicles
                                    // array sets the route kind. Later segments are ignored.
                                    for (int si = 0; segments != null && si < segments.length(); ++si) {
                                        JSONObject segment = segments.optJSONObject(si);
                                        int vehicle = segment.optInt("vehicle");
                                        if (vehicle >= 0 && vehicle < vl) {
                                            JSONObject segment_vehicle = vehicles.optJSONObject(vehicle);
                                            route_type = segment_vehicle.optString("kind");
                                            break;
                                        }
                                    }
                                }
                            }

                            // Walking routes are not stored as transport options.
                            if (!"foot".equalsIgnoreCase(route_type)) {
                                // A route with no resolvable kind still passes the walking check,
                                // so it is saved with a null kind.
                                TransportOption option = new TransportOption(o_bm.optInt("id"), db_id, ri, route_type, route);
                                DaoFactory.getInstance(db.context).save(option, false);
                            }
                        }
                    }
                }
            }
        } catch(Exception e) { ErrorLogger.log(e, false); } finally {
            // Saves are queued with false and flushed here. The flush always runs, so options
            // queued before an error are still written.
            try { DaoFactory.getInstance(db.context).flush(); } catch(Exception e) { ErrorLogger.log(e, false); }
        }
    }

    public static ArrayList<TransportOptionModel> loadTransportOptions(int destinationId, Database db) {
        ArrayList<TransportOptionModel> transport_options = new ArrayList<>();

        // Destination ID <= 0.
        if(destinationId <= 0) return transport_options;

        Cursor c = null;
        try {
            final String sql = "select " +
                    "ZTRANSPORTOPTION.ZTITLE,ZTRANSPORTOPTION.ZSYMBOL,ZTRANSPORTOPTION.ZTOTALDURATION,ZTRANSPORTOPTION.ZPRICE,ZTRANSPORTOPTION.ZPRICELOW,ZTRANSPORTOPTION.ZPRICEHIGH,ZTRANSPORTOPTION.ZCOLOR" +
                    ", (select ZACCOMMODATION.ZNAME from ZACCOMMODATION where ZACCOMMODATION.zidmtrip=ZTRANSPORTOPTION.ZACCOMMODATIONID limit 1) " +
                    ",ZTRANSPORTOPTION.ZKING" +
                    ", (select zdestinations.zvisits  from zdestinations where zidmtrip=ZTRANSPORTOPTION.ZDEPTRANSPORTID limit 1) as hck_json" +
                    " from ZTRANSPORTOPTION " +
                    "where  ZTRANSPORTOPTION.ZACCOMMODATIONID=" + destinationId +
                    " and case when ztransportoption.ztitle='Uber' then (" +
                    "                                 (" +
                    "                                  SELECT zancillary.zidmtrip" +
                    "                                    FROM ZGROUPANCILLARY " +
                    " left join zancillary on zancillary.zidmtrip=ZGROUPANCILLARY.zancillary and zancillary.ZISCUSTOM=ZGROUPANCILLARY.ZANCILLARYISCUSTOM " +
                    " left join zvoyage on zvoyage.zismain=1 " +
                    "                                   WHERE ZGROUPANCILLARY.ZGROUPID = zvoyage.ZGROUPID AND " +
                    "                                          zancillary.ztype = 'car_service_uber'" +
                    "                                   LIMIT 1" +
                    "                              ) >" +
                    "                            0" +
                    "   ) else 1==1 end " +
                    " order by " +
                    " ZTRANSPORTOPTION.zposition asc ";
            c = db.rawQuery(sql, (String[]) null);

            while (c != null && c.moveToNext()) {
                TransportOptionModel option = new TransportOptionModel();

                option.title = c.getString(0);
                option.symbol = c.getString(1);
                option.totalDuration = c.getFloat(2);
                option.price = c.getFloat(3);
                option.priceLow = c.getFloat(4);
                option.priceHigh = c.getFloat(5);

                // Column 8 is the stored kind. The colour is derived from it, and column 6 is not
                // read.
                switch (kindToType(c.getString(8))) {
                    case 3:
                        option.color = "#DA5D26";
                        break;
                    case 4:
                        option.color = "#FD9E0A";
                        break;
                    case 5:
                    case 7:
                        option.color = "#000000";
                        break;
                    case 6:
                        option.color = "#D40A2F";
                        break;
                    case 8:
                    case 9:
                    case 10:
                    case 11:
                    case 12:
                        option.color = "#5D2D71";
                        break;
                    case 13:
                        option.color = "#191A19";
                        break;
                    default:
                        option.color = "#4E4E4E";
                        break;
                }

                String hck_json = Database.getString(c,"hck_json");
                // Only the first row, the lowest position, gets an arrival label: "<airport name>
                // <To> <accommodation name from column 7>".
                if(!StringUtils.isEmpty(hck_json) && c.getPosition() == 0) {
                    try {
                        JSONObject jai = new JSONObject(hck_json);
                        JSONObject transport_arrival_airport = jai.optJSONObject("transport_arrival_airport");
                        if (transport_arrival_airport != null) {
                            option.arrivalLabel = String.format("%s %s %s", transport_arrival_airport.optString("name"), db.context.getString(R.string.To), c.getString(7));
                        }

                    } catch(Exception e) {
                        ErrorLogger.log(e, false);
                    }
                }

                transport_options.add(option);
            }
        } catch (Exception e) {
            ErrorLogger.log(e, false);
        } finally {
            CursorUtils.close(c);
        }

        return transport_options;
    }

    public static String formatPriceRange(Currency from_currency, Currency to_currency, NumberFormat currency_format, double price, double priceLow, double priceHigh) {

        // A range needs both bounds positive. For example, low 12.0 and high 30.5 in the same
        // currency give "12 X", with X the code or symbol. Otherwise the single price is
        // used, and "" when nothing is positive.
        if(priceLow > 0.0 && priceHigh > 0.0) {
            String formatted_low_price = formatPrice(from_currency, to_currency, currency_format, priceLow),
                    formatted_high_price = formatPrice(from_currency, to_currency, currency_format, priceHigh);

            if(!StringUtils.isEmpty(formatted_low_price) && !StringUtils.isEmpty(formatted_high_price)) {
                return String.format("%s-%s", formatted_low_price, formatted_high_price);
            }
        }

        if (price > 0.0) {
            String formatted_price = formatPrice(from_currency, to_currency, currency_format, price);
            if(!StringUtils.isEmpty(formatted_price)) {
                return formatted_price;
            }
        }

        return "";
    }

    private static String formatPrice(Currency from_currency, Currency to_currency, NumberFormat currency_format, double price) {
        String formatted = "";
        try {
            // Converted prices return early. They are truncated to an int, e.g. 100 * 1.2 / 1.0
            // gives "120" through currency_format, and get no code or symbol suffix.
            if (!from_currency.equals(to_currency) && currency_format != null) {
                // Calculate final price.
                double result = price * from_currency.rate / to_currency.rate;
                return currency_format.format((int) result);
            } else {
                formatted = String.valueOf(price);

                // Drop a trailing ".0".
                if(formatted.charAt(formatted.length() - 2) == '.' && formatted.charAt(formatted.length() - 1) == '0')
                    formatted = formatted.substring(0, formatted.length() - 2);
            }

            final String symbol = to_currency.symbol;
            // The currency code or symbol follows the number after a space, for example "12 X".
            formatted = ToastUtils.useCurrencyCode(to_currency) ? formatted + " " + to_currency.name : formatted + " " + symbol;

        } catch(Exception ignored) {
            return "";
        }

        return formatted;
    }
}
