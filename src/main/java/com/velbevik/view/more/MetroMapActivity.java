package com.velbevik.view.more;

import android.os.Bundle;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.velbevik.database.DatabaseHelper;
import com.velbevik.guide.CityQueries;
import com.velbevik.offline.FileStorage;
import com.velbevik.tools.AppSession;
import com.velbevik.tools.ErrorLogger;
import com.velbevik.view.BaseMtripActivity;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;

/**
 * The metro map of the selected guide: the metro lines of each of its cities, as their installed
 * routes give them (routes.json in FileStorage.routeDir: name and stations of each line), one row
 * a line with its stations in order.
 */
public class MetroMapActivity extends BaseMtripActivity {

    @Override
    protected void onCreateActivity(Bundle savedInstanceState) {
        super.onCreateActivity(savedInstanceState);
        ListView lines = new ListView(this);
        setContentView(lines);
        ArrayList<String> rows = new ArrayList<>();
        AppSession.init(getApplicationContext());
        for (String sku : CityQueries.listSkusByGuide(DatabaseHelper.getInstance(getApplicationContext()), AppSession.guideId)) {
            try {
                File file = new File(FileStorage.getInstance(getApplicationContext()).routeDir(sku), "routes.json");
                JSONArray routes = new JSONArray(new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8));
                for (int i = 0; i < routes.length(); i++) {
                    JSONObject line = routes.getJSONObject(i);
                    JSONArray stations = line.getJSONArray("stations");
                    StringBuilder row = new StringBuilder(line.getString("name")).append('\n');
                    for (int j = 0; j < stations.length(); j++) {
                        row.append(j > 0 ? " \u2013 " : "").append(stations.getString(j));
                    }
                    rows.add(row.toString());
                }
            } catch (Exception e) {
                // a city without installed metro routes adds no line
                ErrorLogger.log(e, false);
            }
        }
        lines.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, rows));
    }
}
