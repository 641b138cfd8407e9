/*
 * Opens a full-screen-styled dialog that hosts a POI list. Each public static entry point packs
 * its parameters into one argument Bundle through buildArguments, dismisses any dialog found under
 * this class's tag, and shows a new one. On first view creation the dialog adds a
 * PoiBrowserFragment for modes 1520040, 15200405 and 15200430, or a PoiListFragment for any other
 * mode, to fragment_container and hands it the same arguments. openPoiDialogFromKey first resolves
 * two ids from the database on a background task and then opens the dialog with them. Close events
 * from the child are passed on to a parent implementing PoiParentCallback.
 */
package com.velbevik.view.fragment.detail;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.velbevik.async.BackgroundTask;
import com.velbevik.async.TaskRunner;
import com.velbevik.database.DatabaseHelper;
import com.velbevik.guide.Poi;
import com.velbevik.tools.ErrorLogger;
import com.velbevik.tools.StringUtils;
import com.velbevik.view.BaseMainMtripActivity;
import com.velbevik.view.fragment.base.BaseDialogFragment;
import com.velbevik.view.fragment.poi.PoiParentCallback;
import com.runawaytrips.guides.alicante.R;

public class PoiDialogFragment extends BaseDialogFragment implements PoiParentCallback {

    public static void showPoiDialogWithIndex(int mode, int subjectId, int poiId, boolean isFullScreen, int index, int idShare, FragmentManager fragmentManager) {
        // This entry point and showPoiDialogByMode are the only ones where the caller chooses
        // isFullScreen. This one also forwards idShare.
        Bundle arguments = buildArguments(mode, subjectId, poiId, isFullScreen, index, idShare, null, false, -1, null, false, -500.0, -500.0, null);
        showDialog(arguments, fragmentManager);
    }

    private static PoiDialogFragment showDialog(final Bundle arguments, FragmentManager fragmentManager) {
        // The class name serves as the tag both for the lookup of the old dialog and for showing
        // the new one.
        dismissExisting(fragmentManager, PoiDialogFragment.class.getName());
        final PoiDialogFragment dialog = new PoiDialogFragment();
        // The style is set before show because DialogFragment applies it when the dialog is
        // created.
        dialog.setStyle(STYLE_NORMAL, R.style.Theme_Mtrip_Dialog_FullScreen);
        dialog.setArguments(arguments);
        dialog.show(fragmentManager, PoiDialogFragment.class.getName());
        return dialog;
    }

    /**
     * subjectId is stored under ID_POI_KEY and poiId under SUBJECT_ID_MTRIP_1. PoiTripFragment
     * reads ID_POI_KEY back. Every caller except showPoiDialogAtLocation passes -500.0 for both
     * coordinates, a value outside any valid latitude or longitude.
     */
    private static Bundle buildArguments(int mode, int subjectId, int poiId, boolean isFullScreen, int index, int idShare, String mess, boolean map, int pId, String filter, boolean fromSuggest, double latitude, double longitude, String municipalityStatusId) {
        Bundle arguments = new Bundle();
        arguments.putInt("mode_poi_dialog", mode);
        arguments.putInt("ID_M_POI_KEY", pId);
        arguments.putInt("ID_POI_KEY", subjectId);
        arguments.putInt("SUBJECT_ID_MTRIP_1", poiId);
        arguments.putBoolean("KY_HAS_VIEW_PAGER", isFullScreen);
        arguments.putInt("CURRENT_POSITION_POI", index);
        arguments.putInt("ID_SHARE_POI", idShare);
        arguments.putBoolean("KY_MAP_MODE", map);
        arguments.putString("mess", mess);
        arguments.putString("KEY_FILTER", filter);
        arguments.putBoolean("IS_FROM_SUGGES", fromSuggest);
        arguments.putDouble("com.velbevik.osm.views.latitude", latitude);
        arguments.putDouble("com.velbevik.osm.views.longitude", longitude);
        arguments.putString("current_municipality_key", municipalityStatusId);
        return arguments;
    }

    public static void openPoiDialogFromKey(final String key, final int mode, final BaseMainMtripActivity mainActivity) {
        TaskRunner.execute(new BackgroundTask() {
            @Override
            public final Object compute() throws Exception {
                return queryPoiIds();
            }

            private Integer[] queryPoiIds() {
                try {
                    // the id follows a fixed 12-character prefix in the key
                    String municipalityKey = key.substring(12);
                    int municipalityId = StringUtils.toInt(municipalityKey, -1);
                    DatabaseHelper dbHelper = DatabaseHelper.getInstance(mainActivity.getApplicationContext());
                    return Poi.getPoiIds(dbHelper, municipalityId);
                } catch (Exception e) {
                    ErrorLogger.log(e, false);
                }
                return null;
            }

            @Override
            public final void onResult(Object result) {
                Integer[] poiIds = (Integer[]) result;
                super.onResult(poiIds);
                // The dialog is not shown if the activity is gone or finishing, if the lookup
                // failed, or if the fragment manager has already saved state. Committing the show
                // transaction after state is saved would throw IllegalStateException.
                if (mainActivity == null || mainActivity.isFinishing() || poiIds == null
                        || mainActivity.getSupportFragmentManager().isStateSaved()) {
                    return;
                }
                // Elements 0 and 1 become subjectId and poiId, so the query must return at least
                // two ids. The dialog opens with isFullScreen false at index 0.
                showPoiDialogByMode(mode, poiIds[0], poiIds[1], false, 0, mainActivity.getSupportFragmentManager());
            }
        });
    }

    public static void showPoiDialogByMode(int mode, int subjectId, int poiId, boolean isFullScreen, int index, FragmentManager fragmentManager) {
        Bundle arguments = buildArguments(mode, subjectId, poiId, isFullScreen, index, -1, null, false, -1, null, false, -500.0, -500.0, null);
        showDialog(arguments, fragmentManager);
    }


    public static void showSearchPoiDialog(int subjectId, int poiId, int index, String mess, FragmentManager fragmentManager) {
        // Search dialogs use the fixed mode 9100. PoiListFragment maps that mode to a location
        // data source and to MoreSearchPoiListActivity.
        Bundle arguments = buildArguments(9100, subjectId, poiId, true, index, -1, mess, false, -1, null, false, -500.0, -500.0, null);
        showDialog(arguments, fragmentManager);
    }

    public static void showPoiDialogWithFilter(int mode, int subjectId, int poiId, int index, String mess, String filter, String municipalityStatusId, FragmentManager fragmentManager) {
        Bundle arguments = buildArguments(mode, subjectId, poiId, true, index, -1, mess, false, -1, filter, false, -500.0, -500.0, municipalityStatusId);
        showDialog(arguments, fragmentManager);
    }

    public static void showPoiDialogWithMapMode(int mode, int subjectId, int poiId, int index, boolean map, String filter, FragmentManager fragmentManager) {
        Bundle arguments = buildArguments(mode, subjectId, poiId, true, index, -1, null, map, -1, filter, false, -500.0, -500.0, null);
        showDialog(arguments, fragmentManager);
    }

    public static void showPoiDialogAtLocation(int mode, int subjectId, int poiId, int index, double latitude, double longitude, FragmentManager fragmentManager) {
        Bundle arguments = buildArguments(mode, subjectId, poiId, true, index, -1, null, false, -1, null, false, latitude, longitude, null);
        showDialog(arguments, fragmentManager);
    }

    public static void showSuggestedPoiDialog(int subjectId, int poiId, int index, boolean fromSuggest, FragmentManager fragmentManager) {
        // With mode 21000 and isFullScreen true, PoiListFragment builds a CursorQueryBuilder
        // instead of loading a single POI by id.
        Bundle arguments = buildArguments(21000, subjectId, poiId, true, index, -1, null, false, -1, null, fromSuggest, -500.0, -500.0, null);
        showDialog(arguments, fragmentManager);
    }

    public static void showPoiDialogWithShare(int mode, int subjectId, int poiId, int index, int pId, int idShare, FragmentManager fragmentManager) {
        Bundle arguments = buildArguments(mode, subjectId, poiId, true, index, idShare, null, false, pId, null, false, -500.0, -500.0, null);
        showDialog(arguments, fragmentManager);
    }

    public static void showMunicipalityPoiDialog(int subjectId, int index, int pId, String mess, FragmentManager fragmentManager) {
        // poiId is fixed at -1 here, and pId fills ID_M_POI_KEY.
        Bundle arguments = buildArguments(161000, subjectId, -1, true, index, -1, mess, false, pId, null, false, -500.0, -500.0, null);
        showDialog(arguments, fragmentManager);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.poi_dialog, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // On restore the child fragment manager brings back the child added earlier. Adding it
        // again would put a second list into the container.
        if (savedInstanceState != null) {
            return;
        }
        final FragmentTransaction ft = getChildFragmentManager().beginTransaction();
        Fragment listFragment;
        Bundle args = getArguments();
        // Null arguments also lead to PoiListFragment.
        if (args != null && (args.getInt("mode_poi_dialog") == 1520040
                || args.getInt("mode_poi_dialog") == 15200405
                || args.getInt("mode_poi_dialog") == 15200430)) {
            listFragment = new PoiBrowserFragment();
        } else {
            listFragment = new PoiListFragment();
        }
        listFragment.setArguments(args);
        ft.add(R.id.fragment_container, listFragment);
        ft.commit();
    }

    @Override
    public final void notifyParentClosed() {
        if (getParentFragment() instanceof PoiParentCallback) {
            ((PoiParentCallback) getParentFragment()).notifyParentClosed();
        }
    }
}
