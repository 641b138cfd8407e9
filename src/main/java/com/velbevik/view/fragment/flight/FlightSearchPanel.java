/*
 * Full-screen dialog that places a FlightSearchFragment in its own container and drives a Search
 * button on its behalf. The button starts disabled; setValidateEnabled switches it, and
 * updateValidation arms the waiting button with a FlightScheduleButtonCallback bound to the
 * current search fragment. When an item is added, onItemAdded and onAddCompleted tell the parent
 * fragment if it implements AddDialogCallbacks, otherwise the activity, and then close the panel.
 * onDestroy drops the view and fragment references, so later calls to these hooks do nothing.
 */
package com.velbevik.view.fragment.flight;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.FragmentManager;

import com.velbevik.tools.ViewUtils;
import com.velbevik.view.component.police.WaitingButton;
import com.velbevik.view.fragment.accommodation.AddDialogCallbacks;
import com.velbevik.view.fragment.base.BaseDialogFragment;
import com.runawaytrips.guides.alicante.R;

/**
 * Full-screen dialog hosting FlightSearchFragment: its button searches the flight schedules
 * (FlightScheduleButtonCallback). Once the found flight is added it closes and tells its parent
 * fragment, or else the activity.
 */
public class FlightSearchPanel extends BaseDialogFragment implements AddItemView, AddDialogCallbacks {

    /**
     * Told when the user starts a search from the form.
     */
    public interface SearchHost {
        void onSearchStarted();
    }

    private FlightSearchFragment searchFragment;
    private WaitingButton waitingButton;
    private TextView validateButton;

    /**
     * Any panel already shown under the class-name tag is cleared through dismissExisting first,
     * then a new one is shown under that same tag with the full-screen theme.
     */
    public static void show(FragmentManager fragmentManager) {
        BaseDialogFragment.dismissExisting(fragmentManager, FlightSearchPanel.class.toString());
        FlightSearchPanel dialog = new FlightSearchPanel();
        dialog.setStyle(STYLE_NORMAL, R.style.Theme_Mtrip_Dialog_FullScreen);
        dialog.show(fragmentManager, FlightSearchPanel.class.toString());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        ViewUtils.setUp(this);
        return inflater.inflate(R.layout.add_items_root_fragment, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        view.findViewById(R.id.backBtn).setOnClickListener(v -> dismiss());
        validateButton = view.findViewById(R.id.validateBtn);
        validateButton.setText(R.string.Search);
        // Search stays disabled until setValidateEnabled(true) is called.
        validateButton.setEnabled(false);
        waitingButton = view.findViewById(R.id.waitingValidationBtn);
        // The tag lookup comes before the add, so a search fragment the framework restored after
        // recreation is reused instead of a second copy going into the container.
        searchFragment = (FlightSearchFragment) getChildFragmentManager().findFragmentByTag(FlightSearchFragment.class.toString());
        if (searchFragment == null) {
            searchFragment = new FlightSearchFragment();
            getChildFragmentManager().beginTransaction()
                    .add(R.id.fragment_container_search_acco, searchFragment, FlightSearchFragment.class.toString()).commit();
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        validateButton = null;
        // The waiting button is released only if the view was ever created.
        if (waitingButton != null) {
            waitingButton.release();
        }
        searchFragment = null;
    }

    @Override
    public void setValidateEnabled(boolean value) {
        if (validateButton != null) {
            validateButton.setEnabled(value);
        }
    }

    @Override
    public void updateValidation() {
        // Each call builds a new callback around the current search fragment; before the view
        // exists or after destruction, nothing is armed.
        if (searchFragment != null && waitingButton != null) {
            waitingButton.setWaitingTask(new FlightScheduleButtonCallback(searchFragment));
        }
    }

    @Override
    public void close() {
        dismiss();
    }

    @Override
    public void onItemAdded() {
        // The parent fragment takes priority over the activity; if neither implements the
        // interface, nobody is told, but the panel still closes.
        if (getParentFragment() instanceof AddDialogCallbacks) {
            ((AddDialogCallbacks) getParentFragment()).onItemAdded();
        } else if (getActivity() instanceof AddDialogCallbacks) {
            ((AddDialogCallbacks) getActivity()).onItemAdded();
        }
        // State loss is allowed, so the panel can close even when the add finishes after the
        // host's state was saved.
        dismissAllowingStateLoss();
    }

    @Override
    public void onAddCompleted() {
        onItemAdded();
    }

    @Override
    public void onAddFailed(int errorCode) {
    }
}
