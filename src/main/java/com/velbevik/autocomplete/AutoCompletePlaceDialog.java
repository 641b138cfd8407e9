/*
 * Full-screen dialog that hosts an AutoCompleteController and reports the chosen place, tagged
 * with the session id it was opened with. show() packs the session id, the initial text and the
 * hint into the arguments. onCreate reads the session id back, and onViewCreated builds the
 * controller and fills the input. onDestroy drops the controller's references to views, the
 * adapter and the listeners. Results go to the parent fragment if it implements
 * PlaceSelectionCallback, otherwise to the activity if it does, otherwise nowhere.
 */
package com.velbevik.autocomplete;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.FragmentManager;

import com.google.android.libraries.places.api.model.Place;
import com.velbevik.offline.ArgumentKeys;
import com.velbevik.tools.StringUtils;
import com.velbevik.tools.ViewUtils;
import com.velbevik.view.fragment.accommodation.PlaceAutoCompleteAdapter;
import com.velbevik.view.fragment.base.BaseDialogFragment;
import com.runawaytrips.guides.alicante.R;

/**
 * Dialog to autocomplete a place using google places sdk
 */
public class AutoCompletePlaceDialog extends BaseDialogFragment {
    private AutoCompleteController controller;
    /**
     * Read from the arguments in onCreate; it stays -1 when the arguments carry no session id.
     */
    private int sessionId;

    /**
     * Show autocompletePlaceDialog
     *
     * @param sessionId - session id
     * @param text      - text to show
     * @param hint      - hint
     * @param fm        - Fragment manager
     */
    public static void show(int sessionId, String text, CharSequence hint, FragmentManager fm) {
        // destroy existing instance
        dismissExisting(fm, AutoCompletePlaceDialog.class.toString());
        AutoCompletePlaceDialog dialog = new AutoCompletePlaceDialog();
        dialog.setStyle(STYLE_NORMAL, R.style.Theme_Mtrip_Dialog_FullScreen);
        Bundle bundle = new Bundle();
        bundle.putInt("facebook-session", sessionId);
        bundle.putString("KEY_C_TEXT", text);
        // hint.toString() needs a non-null hint, while text may be passed as given.
        bundle.putString("KEY_C_HINT", StringUtils.normalize(hint.toString()));
        dialog.setArguments(bundle);
        dialog.show(fm, AutoCompletePlaceDialog.class.toString());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.auto_complete_place_dialog, container);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        controller = new AutoCompleteController(view);
        // Assigned after the controller is built, which works because the controller reads
        // placeListener only when a place is picked or selectability is asked.
        controller.placeListener = new PlaceAutoCompleteAdapter.PlaceSelectListener() {
            @Override
            public final void onPlaceSelected(Place place) {
                // The parent fragment takes precedence over the activity when both implement the
                // callback. The dialog is dismissed even when neither of them receives the place.
                if (getParentFragment() instanceof PlaceSelectionCallback) {
                    ((PlaceSelectionCallback) getParentFragment()).onPlaceSelected(sessionId, place);
                } else if (getActivity() instanceof PlaceSelectionCallback) {
                    ((PlaceSelectionCallback) getActivity()).onPlaceSelected(sessionId, place);
                }
                dismiss();
            }

            @Override
            public final void onResultsVisibilityChanged(boolean visible) {
                if (getParentFragment() instanceof PlaceSelectionCallback) {
                    getParentFragment();
                } else if (getActivity() instanceof PlaceSelectionCallback) {
                    getActivity();
                }
            }

            @Override
            public final boolean isPlaceSelectable() {
                // Uses the same parent-first lookup as onPlaceSelected; when nothing implements
                // the callback, no place is selectable.
                if (getParentFragment() instanceof PlaceSelectionCallback) {
                    return ((PlaceSelectionCallback) getParentFragment()).isPlaceSelectable(sessionId);
                } else if (getActivity() instanceof PlaceSelectionCallback) {
                    return ((PlaceSelectionCallback) getActivity()).isPlaceSelectable(sessionId);
                }
                return false;
            }
        };
        // Hint and initial text come from the arguments written by show().
        String hint = ArgumentKeys.getString("KEY_C_HINT", getArguments());
        controller.searchInput.setHint(hint);
        String text = ArgumentKeys.getString("KEY_C_TEXT", getArguments());
        if (controller.searchInput != null) {
            controller.searchInput.setText(text);
        }
        ViewUtils.showKeyboard(controller.searchInput.getEditText());
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Clears every reference the controller holds into the destroyed view and its listeners.
        // The adapter is detached from the list before the list reference is dropped.
        AutoCompleteController current = controller;
        current.searchInput = null;
        current.attributionView = null;
        if (current.resultList != null) {
            current.resultList.setAdapter(null);
            current.resultList.clearOnScrollListeners();
            current.resultList = null;
        }
        current.adapter = null;
        current.placeListener = null;
        current.textWatcher = null;
        controller.searchInput = null;
        controller = null;
    }

    @Override // BaseDialogFragment
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Read in onCreate, before onViewCreated builds the listener that passes sessionId on.
        sessionId = ArgumentKeys.getInt("facebook-session", -1, getArguments());
    }

    /**
     * Callback for place selection
     */
    public interface PlaceSelectionCallback {
        /**
         * On Place selected
         *
         * @param sessionId session id
         * @param place     place
         */
        void onPlaceSelected(int sessionId, Place place);

        /**
         * Are we allowed to select?
         *
         * @param sessionId session id
         * @return true if allowed
         */
        boolean isPlaceSelectable(int sessionId);
    }

}
