/*
 * Keeps a filter label in step with the selected guide's main city area and lets the user change
 * that area. Every database read or write runs as a TaskRunner BackgroundTask, and its effect
 * lands in onResult. loadAreas is the single query behind the label, tile matching and the picker.
 * To pick, openPicker loads the areas and shows AreaPickerDialog with the host fragment as target.
 * The dialog calls the fragment's onActivityResult, which the host must pass to
 * handleActivityResult. That marks the main city through CityQueries.markMainCity, then refreshes
 * the label and notifies.
 */
package com.velbevik.view.deeplink;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;

import com.velbevik.async.BackgroundTask;
import com.velbevik.async.TaskRunner;
import com.velbevik.database.Database;
import com.velbevik.database.DatabaseHelper;
import com.velbevik.guide.CityQueries;
import com.velbevik.tools.ErrorLogger;
import com.runawaytrips.guides.alicante.R;

import java.util.ArrayList;

/**
 * The city-area filter button: shows the selected guide's main city area and, when selection is
 * allowed, lets the user pick another one from the guide's ZCITY rows of region type 'city_area'.
 * The pick comes back to the host fragment as an activity result, which the host hands to
 * handleActivityResult; the chosen area becomes the main one and the host is told.
 */
public final class CityAreaPresenter {

    /**
     * Request code sent with the picker and checked in handleActivityResult; the key below carries
     * the chosen id.
     */
    static final int REQUEST_CITY_AREA = 7301;
    static final String KY_CITY_AREA_ID = "city_area_id";

    /**
     * Hears of a changed city area; a host that does not filter by area ignores it.
     */
    public interface FilterHost {
        /**
         * Both defaults make the methods optional: a host that overrides neither hears nothing and
         * reports false.
         */
        default void onSelectionChanged() {
        }

        default boolean isSelectionAllowed() {
            return false;
        }
    }

    private final DatabaseHelper db;
    private final boolean selectionAllowed;
    private final FilterHost host;
    private final TextView label;

    public CityAreaPresenter(View view, DatabaseHelper db, boolean selectionAllowed, FilterHost host) {
        this.db = db;
        this.selectionAllowed = selectionAllowed;
        this.host = host;
        // A ViewGroup gets a new TextView appended as the label, and a TextView is its own label.
        // Any other view has no label, so refreshLabel does nothing; clicks on the view still open
        // the picker.
        if (view instanceof ViewGroup) {
            label = new TextView(view.getContext());
            ((ViewGroup) view).addView(label);
        } else {
            label = view instanceof TextView ? (TextView) view : null;
        }
        if (view != null) {
            view.setOnClickListener(v -> openPicker());
        }
        refreshLabel();
    }

    /**
     * Makes the area named by a map tile the main one.
     */
    public void selectTile(final String tile) {
        if (tile == null) {
            return;
        }
        TaskRunner.execute(new BackgroundTask<Boolean>() {
            @Override
            protected Boolean compute() throws Exception {
                // The tile matches area names regardless of case, so "centro" selects "Centro";
                // the first match wins, and its id string is parsed back to an int.
                for (String[] area : loadAreas()) {
                    if (tile.equalsIgnoreCase(area[1])) {
                        return CityQueries.markMainCity(db, Integer.parseInt(area[0]));
                    }
                }
                // With no matching name, the result is false, so neither the label nor the host
                // changes.
                return false;
            }

            @Override
            public void onResult(Boolean changed) {
                // Only an explicit TRUE refreshes; null or false leaves everything as it was.
                if (Boolean.TRUE.equals(changed)) {
                    refreshLabel();
                    host.onSelectionChanged();
                }
            }
        });
    }

    /**
     * Takes the result of the area picker; other results are ignored.
     */
    public void handleActivityResult(int requestCode, int resultCode, Intent data, final FilterHost target) {
        if (requestCode != REQUEST_CITY_AREA || resultCode != Activity.RESULT_OK || data == null) {
            return;
        }
        // A missing extra yields -1, which is still passed to markMainCity.
        final int areaId = data.getIntExtra(KY_CITY_AREA_ID, -1);
        TaskRunner.execute(new BackgroundTask<Boolean>() {
            @Override
            protected Boolean compute() throws Exception {
                return CityQueries.markMainCity(db, areaId);
            }

            @Override
            public void onResult(Boolean changed) {
                // The label is reloaded whatever the outcome. The target is told only on TRUE, and
                // it may be a different host from the one given to the constructor.
                refreshLabel();
                if (Boolean.TRUE.equals(changed) && target != null) {
                    target.onSelectionChanged();
                }
            }
        });
    }

    private void openPicker() {
        // The dialog returns its choice to a target fragment, so a host that is not a Fragment
        // cannot pick.
        if (!selectionAllowed || !(host instanceof Fragment)) {
            return;
        }
        final Fragment fragment = (Fragment) host;
        TaskRunner.execute(new BackgroundTask<ArrayList<String[]>>() {
            @Override
            protected ArrayList<String[]> compute() throws Exception {
                return loadAreas();
            }

            @Override
            public void onResult(ArrayList<String[]> areas) {
                // The load can finish after the fragment is detached or its state is saved, when
                // showing a dialog would fail; an empty list shows nothing.
                if (areas.isEmpty() || !fragment.isAdded() || fragment.getParentFragmentManager().isStateSaved()) {
                    return;
                }
                // Parallel arrays keep index i of names matching ids[i], which the dialog relies
                // on to return the right id.
                int[] ids = new int[areas.size()];
                String[] names = new String[areas.size()];
                for (int i = 0; i < ids.length; i++) {
                    ids[i] = Integer.parseInt(areas.get(i)[0]);
                    names[i] = areas.get(i)[1];
                }
                Bundle args = new Bundle();
                args.putIntArray("ids", ids);
                args.putStringArray("names", names);
                AreaPickerDialog picker = new AreaPickerDialog();
                picker.setArguments(args);
                picker.setTargetFragment(fragment, REQUEST_CITY_AREA);
                picker.show(fragment.getParentFragmentManager(), AreaPickerDialog.class.toString());
            }
        });
    }

    private void refreshLabel() {
        if (label == null) {
            return;
        }
        TaskRunner.execute(new BackgroundTask<String>() {
            @Override
            protected String compute() throws Exception {
                for (String[] area : loadAreas()) {
                    // The main flag travels as a string, so "1" marks the main area; the first
                    // such row names the label, and without one the All_city_areas string is
                    // shown.
                    if ("1".equals(area[2])) {
                        return area[1];
                    }
                }
                return null;
            }

            @Override
            public void onResult(String name) {
                label.setText(name != null ? name : label.getContext().getString(R.string.All_city_areas));
            }
        });
    }

    /**
     * Id, name and main flag of each city area of the selected guide, in the guide's order.
     */
    private ArrayList<String[]> loadAreas() {
        // Selects ZCITY rows whose region type has ZSKU 'city_area' and whose parent region
        // belongs to the guide with ZISSELECTED = 1, ordered by position, then name. Each row
        // becomes {id, name, main flag} as strings. The cursor is closed by try-with-resources. A
        // failure is logged and returns the rows read so far, possibly none.
        ArrayList<String[]> areas = new ArrayList<>();
        try (Cursor cursor = db.rawQuery("SELECT CITYAREA.ZIDMTRIP AS ZIDMTRIP, CITYAREA.ZNAME AS ZNAME, CITYAREA.ZISMAIN AS ZISMAIN"
                + " FROM ZCITY CITYAREA"
                + " JOIN ZREGIONTYPE ON ZREGIONTYPE.ZIDMTRIP = CITYAREA.ZREGIONTYPE AND ZREGIONTYPE.ZSKU = ?"
                + " JOIN ZGUIDE ON ZGUIDE.ZISSELECTED = 1"
                + " WHERE CITYAREA.ZPARENTREGION IN (SELECT ZIDMTRIP FROM ZCITY WHERE ZCITY.ZGUIDE = ZGUIDE.ZIDMTRIP)"
                + " ORDER BY CITYAREA.ZPOSITION, CITYAREA.ZNAME", new String[]{"city_area"})) {
            while (cursor != null && cursor.moveToNext()) {
                areas.add(new String[]{String.valueOf(Database.getInt(cursor, "ZIDMTRIP")),
                        Database.getString(cursor, "ZNAME"), String.valueOf(Database.getInt(cursor, "ZISMAIN"))});
            }
        } catch (Exception e) {
            ErrorLogger.log(e, false);
        }
        return areas;
    }

    /**
     * The list of areas; the chosen id goes back to the target fragment as an activity result.
     */
    public static class AreaPickerDialog extends DialogFragment {
        @NonNull
        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            // The item index `which` follows the names array, so ids[which] is the chosen area's
            // id.
            final int[] ids = requireArguments().getIntArray("ids");
            return new AlertDialog.Builder(requireContext())
                    .setTitle(R.string.City_area)
                    .setItems(requireArguments().getStringArray("names"), (dialog, which) -> {
                        Fragment target = getTargetFragment();
                        if (target != null) {
                            // Calls the target's onActivityResult directly with RESULT_OK and the
                            // id under KY_CITY_AREA_ID.
                            target.onActivityResult(getTargetRequestCode(), Activity.RESULT_OK,
                                    new Intent().putExtra(KY_CITY_AREA_ID, ids[which]));
                        }
                    })
                    .create();
        }
    }
}
