/*
 * Reads street and transport data for the selected guide. Street names and name searches come from
 * the local database, while street shapes come from two fixed-record binary files in the guide's
 * folder. loadStreetPolylines reads a start index from the name-to-nodes file, then walks that
 * file one entry at a time. Each node id becomes a coordinate pair read from the coordinates file,
 * and the result is split into lines at -2 markers until -1 ends the street. Public methods catch
 * and log failures and return an empty string, null, or the lines read so far.
 */
package com.velbevik.guide;

import android.database.Cursor;

import com.velbevik.database.Database;
import com.velbevik.offline.FileStorage;
import com.velbevik.tools.CursorUtils;
import com.velbevik.tools.ErrorLogger;
import com.velbevik.tools.StringUtils;

import java.io.DataInputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.ArrayList;

import org.mapsforge.a.a.a_2;

/**
 * Street name lookups, street search, polyline loading, and transport data URLs.
 */
public final class StreetQueries {

    /** Returns the street name for the given street ID, or empty string. */
    public static String getStreetName(int streetId, Database database) {
        // The street must belong to the selected guide: the name row's zcity is compared with the
        // guide's zsku. An empty string means no match or a failure.
        String name = "";
        Cursor cursor = null;
        try {
            String query = " SELECT ZSTREETNAME.ZNAME " +
                    " FROM ZSTREETNAME " +
                    " left join zguide on zguide.zisselected=1 " +
                    " WHERE  ZSTREETNAME.ZKEY= " + streetId + " AND ZSTREETNAME.zcity =zguide.zsku ";
            cursor = database.rawQuery(query, null);
            if (cursor != null && cursor.moveToFirst()){
                name = cursor.getString(0);
            }
        } catch (Throwable ignored) {
            ErrorLogger.log(ignored, false);
        } finally {
            // Closed in finally so the cursor is released even when the query or the read throws.
            CursorUtils.close(cursor);
        }
        return name;
    }

    /** Searches streets by name; returns a Cursor or null. */
    public static Cursor searchStreets(String street_name, Database database) {
        try {
            // The city filter depends on the selected guide. With ZHASCITYAREAFILTER=1, streets of
            // main city areas match, or all streets if the first main city found has an id below
            // 1. Otherwise, with ZHASCITYFILTER=1, streets of the guide's main city match, or all
            // streets if the guide has no main city or its id is below 1. Otherwise streets of any
            // city of the guide match.
            String query = " SELECT ZSTREETNAME.zkey AS _id, ZSTREETNAME.ZNAME AS ZA_ZNAME " +
                    "FROM ZSTREETNAME  " +
                    "left join zguide on zguide.zisselected=1 " +
                    " WHERE    ( CASE WHEN ZGUIDE.ZHASCITYAREAFILTER ==1 THEN ( ZSTREETNAME.zcity in ( select cityarea.zsku  " +
                    "from zcity cityarea  where  cityarea.zismain = 1   " +
                    ")  or  (   select cityarea.zidmtrip  " +
                    "from zcity cityarea  where cityarea.zismain = 1  " +
                    "limit 1   )  < 1)  ELSE  CASE WHEN ZGUIDE.ZHASCITYFILTER ==1 THEN ( ZSTREETNAME.zcity in (  " +
                    "select zcity.zsku from zcity where zcity.zguide=zguide.zidmtrip and zcity.zismain=1  " +
                    "   ) or  ( coalesce((select zidmtrip from zcity  " +
                    "where  zcity.zguide=zguide.zidmtrip  and zcity.zismain=1  limit 1 ),-1)) <1 )  ELSE  ZSTREETNAME.zcity in (select zcity.zsku from zcity where zcity.zguide=zguide.zidmtrip)  END  END )  AND ";

            // Single quotes are doubled so the name can sit inside the SQL string literal; the
            // text is then lowercased to compare with lower(ZNAME).
            String street_name_cleared = street_name.replaceAll("'", "''");

            street_name_cleared = street_name_cleared.toLowerCase();

            // When normalization changes the text, the plain lowercased form is added with OR as a
            // second substring match, so either spelling finds the street.
            String street_name_cleared_w = StringUtils.normalize(street_name_cleared);

            query += "( lower(ZSTREETNAME.ZNAME) like '%" + street_name_cleared_w + "%'";

            if (!street_name_cleared.equalsIgnoreCase(street_name_cleared_w))
                query += " OR lower(ZSTREETNAME.ZNAME) like '%" + street_name_cleared + "%'";

            query += ") ";

            query += " order by ZA_ZNAME asc ";
            // The columns are _id and ZA_ZNAME, sorted by name. The caller must close the cursor,
            // and null means a failure.
            return database.rawQuery(query, null);
        } catch (Throwable e) {
            ErrorLogger.log(e, false);
            return null;
        }
    }

    /** Loads polyline point groups for a street from binary map data files. */
    public static ArrayList<ArrayList<a_2>> loadStreetPolylines(int streetKey, Database database) {
        // Lines collected before an exception are still returned, so a read failure can give a
        // partial list.
        ArrayList<ArrayList<a_2>> return_lines = new ArrayList<ArrayList<a_2>>();

        try {
            String root = FileStorage.getInstance(database.context).getFolderPath(GuideQueries.getSelectedSku(database));

            String name_to_nodes_dat = root + "/" + "name_to_nodes_dat.PNG";

            try (DataInputStream data_input_stream = new DataInputStream(new FileInputStream(name_to_nodes_dat))) {
                // The header int for street k sits in slot k+1. For example, street 5 skips
                // (5+1)*4 = 24 bytes and reads the int there as the index of its first entry.
                int id0 = (streetKey + 1) * 4;

                data_input_stream.skipBytes(id0);
                int start_node_id = data_input_stream.readInt();

                int current_node_id = start_node_id;
                ArrayList<a_2> current_node_data = new ArrayList<a_2>();
                for (; ; ) {
                    // Each entry is a node id, -2 to end one line, or -1 to end the street. The
                    // loop stops only on -1 or on an exception.
                    int current_node_id_data = getNameToNodesDat(current_node_id, root);
                    if (current_node_id_data == -1) {
                        //end reading data for current street
                        return_lines.add(current_node_data);
                        break;
                    }
                    if (current_node_id_data == -2) {
                        //end reading data for current line
                        return_lines.add(current_node_data);
                        current_node_data = new ArrayList<a_2>();
                    } else {
                        // Coordinates are read as latitude then longitude and passed to a_2 in
                        // that order.
                        double[] current_node_loc = getNodesCoordsDat(current_node_id_data, root);
                        current_node_data.add(new a_2(current_node_loc[0], current_node_loc[1]));
                    }

                    // A street's entries are consecutive, so the next one is in the following int
                    // slot.
                    current_node_id++;
                }

            }
        } catch (Throwable e) {
            ErrorLogger.log(e, false);
        }
        return return_lines;
    }

    /**
     * Reopens the file for every entry and skips id*4 bytes to read the big-endian int at that
     * index; for example, index 10 reads bytes 40 to 43.
     */
    private static int getNameToNodesDat(int id, String root) throws IOException{
        String name_to_nodes_dat = root + "/" + "name_to_nodes_dat.PNG";

        try (DataInputStream data_input_stream = new DataInputStream(new FileInputStream(name_to_nodes_dat))) {
            int id0 = id * 4;

            data_input_stream.skipBytes(id0);
            return data_input_stream.readInt();
        }
    }

    /**
     * Each node record is 16 bytes holding two big-endian doubles, so node 3 starts at byte 48 and
     * gives {lat, lon}.
     */
    private static double[] getNodesCoordsDat(int id, String root)  throws IOException{
        String coord_streets_path = root + "/" + "coord_streets_node_dat.PNG";
        double[] coord = null;
        try (DataInputStream data_input_stream = new DataInputStream(new FileInputStream(coord_streets_path))){

            int id0 = id * 16;

            data_input_stream.skipBytes(id0);

            double lat, lon;
            lat = data_input_stream.readDouble();
            lon = data_input_stream.readDouble();
            coord = new double[]{lat, lon};
        }
        return coord;
    }

    /** Returns the download URLs of the street and station transport files for the guide SKU. */
    public static String[] getTransportDataUrls(String sku, Database databaseManager) {
        try {
            // Each city of the guide gives one pair of URLs built from the city SKU; distinct
            // merges identical pairs.
            String templates_data_sql_query = "SELECT " +
                    "distinct 'https://content.example/Guides_data_android/'||zcity.zsku||'/transportNameStreet.json.zip' ," +
                    "'https://content.example/Guides_data_android/'||zcity.zsku||'/transportNameStation.json.zip'  " +
                    "FROM zguide " +
                    " LEFT JOIN zcity ON zcity.zguide=zguide.zidmtrip WHERE  zguide.zsku= ? ";
            try (Cursor cursor = databaseManager.rawQuery(templates_data_sql_query, new String[] { sku })) {
                String[] urls = null;
                // The database pair is used only when the query returns exactly one row. With zero
                // or several rows, the URLs are built from the guide SKU itself.
                if (cursor != null && cursor.moveToFirst() && cursor.getCount() == 1) {
                    urls = new String[2];
                    urls[0] = cursor.getString(0);
                    urls[1] = cursor.getString(1);
                } else {
                    urls = new String[2];
                    urls[0] = "https://content.example/Guides_data_android/" + sku + "/transportNameStreet.json.zip";
                    urls[1] = "https://content.example/Guides_data_android/" + sku + "/transportNameStation.json.zip";
                }
                return urls;
            }
        } catch (Exception e) {
            ErrorLogger.log(e, false);
        }
        // Reached only when the query or the cursor read throws.
        return null;
    }
}
