/*
 * Runs a live search as the user types: each edit starts a background lookup that merges up to 50
 * places of the selected guide with up to 10 geocoder addresses, and only the newest lookup fills
 * the list. A tapped row goes to a parent Listener, else to a parent SearchCallback, else to a
 * place detail dialog or the map. Both parent hooks are ignored when the dialog was opened with
 * fromMenu set.
 */
package com.velbevik.view.fragment.search;

import android.content.Context;
import android.database.Cursor;
import android.location.Address;
import android.location.Geocoder;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.skobbler.ngx.SKCoordinate;
import com.skobbler.ngx.search.SKSearchResult;
import com.velbevik.async.BackgroundTask;
import com.velbevik.async.TaskRunner;
import com.velbevik.database.DatabaseHelper;
import com.velbevik.guide.GuideQueries;
import com.velbevik.tools.ErrorLogger;
import com.velbevik.tools.GeocoderUtils;
import com.velbevik.tools.StringUtils;
import com.velbevik.view.BaseMtripActivity;
import com.velbevik.view.deeplink.DeepLinkHandler;
import com.velbevik.view.fragment.base.BaseDialogFragment;
import com.velbevik.view.fragment.base.RowListDialog.Row;
import com.velbevik.view.fragment.detail.PoiDialogFragment;
import com.runawaytrips.guides.alicante.R;

import java.util.ArrayList;
import java.util.List;

/**
 * Searches the places of the selected guide by name and addresses through the geocoder. A map that
 * opened the search (as Listener or SearchCallback) gets the chosen result; opened from the menu, a
 * place opens its detail and an address the map.
 */
public class SearchFragment extends BaseDialogFragment {

    /**
     * A map screen that shows what was picked in the search.
     */
    public interface Listener {
        String getHint();

        String getExtraText();

        String getDisplayMessage();

        /**
         * A place of the guide, by its key (ZPOI.Z_PK): the map shows it (BaseMapFragment.isInsideBoundaries)
         * or tells that it lies outside the map; the maps read nothing else.
         */
        void onLocationSelected(int poiId, int longitude, int zoomLevel, String category);

        /**
         * A position found by the search (the offline map reads the id as a street's).
         */
        void onSearchResultSelected(SKSearchResult searchResult, String category);
    }

    /**
     * A map screen that checks the picked position itself.
     */
    public interface SearchCallback {
        void onSearchResult(SKSearchResult result, String guideName);

        void onLocationChecked(int requestId, int lat, int longitude, String error);
    }

    /**
     * Set in onCreateView and cleared in onDestroyView; null tells search and late results that
     * there is no list to fill.
     */
    private ArrayAdapter<Row> adapter;
    /**
     * Number of the latest query, bumped by each text change; a background result is shown only
     * while its number still matches.
     */
    private int queryCount;

    public static void show(FragmentManager fragmentManager, boolean fromMenu) {
        // With no manager or with state already saved, nothing is shown and no error is raised.
        if (fragmentManager == null || fragmentManager.isStateSaved()) {
            return;
        }
        // The class name is the tag, so an open search is dismissed before a new one is shown.
        dismissExisting(fragmentManager, SearchFragment.class.toString());
        SearchFragment dialog = new SearchFragment();
        dialog.setStyle(STYLE_NORMAL, R.style.Theme_Mtrip_Dialog_FullScreen);
        Bundle args = new Bundle();
        args.putBoolean("fromMenu", fromMenu);
        dialog.setArguments(args);
        dialog.show(fragmentManager, SearchFragment.class.toString());
    }

    /**
     * Returns true when an open search was closed.
     */
    public static boolean close(FragmentManager fragmentManager) {
        // Looks up the same tag show uses; a null manager just returns false.
        Fragment fragment = fragmentManager != null ? fragmentManager.findFragmentByTag(SearchFragment.class.toString()) : null;
        if (fragment instanceof SearchFragment) {
            ((SearchFragment) fragment).dismissAllowingStateLoss();
            return true;
        }
        return false;
    }

    private Listener getListener() {
        boolean fromMenu = getArguments() != null && getArguments().getBoolean("fromMenu");
        // From the menu this is always null, so onResultClick takes its own default path even when
        // the parent is a Listener.
        return !fromMenu && getParentFragment() instanceof Listener ? (Listener) getParentFragment() : null;
    }

    private SearchCallback getSearchCallback() {
        boolean fromMenu = getArguments() != null && getArguments().getBoolean("fromMenu");
        return !fromMenu && getParentFragment() instanceof SearchCallback ? (SearchCallback) getParentFragment() : null;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Context context = inflater.getContext();
        LinearLayout root = new LinearLayout(context);
        root.setOrientation(LinearLayout.VERTICAL);
        EditText queryView = new EditText(context);
        queryView.setSingleLine(true);
        // Only a parent Listener supplies a hint; otherwise the field has none.
        Listener listener = getListener();
        if (listener != null) {
            queryView.setHint(listener.getHint());
        }
        ListView listView = new ListView(context);
        adapter = new ArrayAdapter<>(context, android.R.layout.simple_list_item_1);
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                onResultClick(adapter.getItem(position));
            }
        });
        queryView.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // Every edit, deletions included, starts a new search with surrounding spaces
                // removed.
                search(s.toString().trim());
            }
        });
        root.addView(queryView, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        root.addView(listView, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1f));
        return root;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        adapter = null;
    }

    private void search(final String query) {
        // The counter is bumped before any early return, so a short or cleared query still
        // invalidates a lookup already running.
        final int count = ++queryCount;
        if (adapter == null) {
            return;
        }
        // Empty or one-character text clears the list without touching the database or the
        // geocoder.
        if (query.length() < 2) {
            adapter.clear();
            return;
        }
        final Context context = requireContext().getApplicationContext();
        TaskRunner.execute(new BackgroundTask<List<Row>>() {
            @Override
            protected List<Row> compute() throws Exception {
                return find(query, context);
            }

            // Typing "ca" then "cat" gives numbers 1 and 2; a late answer for 1 is dropped because
            // queryCount is then 2.
            @Override
            public void onResult(List<Row> rows) {
                // Only the answer to the latest text is shown.
                if (adapter == null || count != queryCount || rows == null) {
                    return;
                }
                // The new rows replace the old ones; a null result was dropped above and leaves
                // the previous rows showing.
                adapter.clear();
                adapter.addAll(rows);
            }
        });
    }

    /**
     * Places come first, then addresses. Each half has its own try, so a failed database query
     * still lets the geocoder run and the reverse; errors are logged and the rows found so far are
     * returned.
     */
    private static List<Row> find(String query, Context context) {
        ArrayList<Row> rows = new ArrayList<>();
        // Matches active, non-hidden places of the selected guide whose name contains the query
        // anywhere, sorted by name and capped at 50; each value holds the place key and its
        // latitude and longitude.
        try (Cursor cursor = DatabaseHelper.getInstance(context).rawQuery("SELECT ZPOI.Z_PK, ZPOI.ZNAME, ZPOI.ZLATITUDE, ZPOI.ZLONGITUDE FROM ZPOI"
                + " JOIN ZCITY CITY ON ZPOI.ZCITY=CITY.ZIDMTRIP JOIN ZGUIDE ON ZGUIDE.ZIDMTRIP=CITY.ZGUIDE"
                + " WHERE ZGUIDE.ZISSELECTED=1 AND ZPOI.ZISACTIVE=1 AND ifnull(ZPOI.ZHIDDEN,0)!=1 AND ZPOI.ZNAME LIKE ?"
                + " ORDER BY ZPOI.ZNAME LIMIT 50", new String[]{"%" + query + "%"})) {
            while (cursor != null && cursor.moveToNext()) {
                rows.add(new Row(cursor.getString(1), new SKSearchResult(cursor.getInt(0),
                        new SKCoordinate(cursor.getDouble(2), cursor.getDouble(3)))));
            }
        } catch (Exception e) {
            ErrorLogger.log(e, false);
        }
        try {
            Geocoder geocoder = GeocoderUtils.create(context);
            // No geocoder means no address rows.
            List<Address> addresses = geocoder != null ? geocoder.getFromLocationName(query, 10) : null;
            for (int i = 0; addresses != null && i < addresses.size(); i++) {
                Address address = addresses.get(i);
                // Addresses lacking either coordinate are skipped; the label is the first address
                // line, or empty when there is none.
                if (address.hasLatitude() && address.hasLongitude()) {
                    rows.add(new Row(StringUtils.nullToEmpty(address.getAddressLine(0)), address));
                }
            }
        } catch (Exception e) {
            ErrorLogger.log(e, false);
        }
        return rows;
    }

    private void onResultClick(Row row) {
        Listener listener = getListener();
        SearchCallback callback = getSearchCallback();
        // The value's type picks the path: an SKSearchResult is a guide place, anything else is
        // taken as an Address.
        if (row.value instanceof SKSearchResult) {
            SKSearchResult result = (SKSearchResult) row.value;
            if (listener != null) {
                // The Listener receives only the place key, with zero longitude and zoom and no
                // category, and the search stays open.
                listener.onLocationSelected((int) result.getId(), 0, 0, null);
            } else if (callback != null) {
                callback.onSearchResult(result, GuideQueries.getSelectedName(true, DatabaseHelper.getInstance(getContext())));
            } else {
                // Only these default paths dismiss the search; the parent handlers leave it open.
                PoiDialogFragment.showPoiDialogByMode(61000, (int) result.getId(), -1, false, 0, getParentFragmentManager());
                dismiss();
            }
            return;
        }
        Address address = (Address) row.value;
        // Truncated to integer microdegrees, e.g. 38.5 gives 38500000 and -0.25 gives -250000;
        // only the SearchCallback path uses them.
        int latitude = (int) (address.getLatitude() * 1E6);
        int longitude = (int) (address.getLongitude() * 1E6);
        if (listener != null) {
            // The Listener gets the double coordinates in a result whose id is -1 in place of a
            // place key.
            listener.onSearchResultSelected(new SKSearchResult(-1, new SKCoordinate(address.getLatitude(), address.getLongitude())), null);
        } else if (callback != null) {
            // The callback gets the microdegree values with request id 0 and no error.
            callback.onLocationChecked(0, latitude, longitude, null);
        } else if (getActivity() instanceof BaseMtripActivity) {
            // Outside a BaseMtripActivity the default path does nothing and the search stays open.
            DeepLinkHandler.showMapAt(address.getLatitude(), address.getLongitude(), (BaseMtripActivity) getActivity());
            dismiss();
        }
    }
}
