/*
 * Full-screen dialog that hosts a SearchAccommodationFragment child and a validate button for
 * adding or editing an accommodation. show() stores the POI id in the arguments, onCreate reads it
 * to choose edit or add mode, and onViewCreated attaches the child and wires the buttons. The
 * AddItemView methods let other code enable, relabel and arm the validate button.
 * AddDialogCallbacks results are relayed to the parent fragment if it implements them, otherwise
 * to the host activity.
 */
package com.velbevik.view.fragment.accommodation;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.velbevik.offline.ArgumentKeys;
import com.velbevik.tools.Analytics;
import com.velbevik.tools.ViewUtils;
import com.velbevik.view.component.police.WaitingButton;
import com.velbevik.view.fragment.base.BaseDialogFragment;
import com.velbevik.view.fragment.flight.AddItemView;
import com.runawaytrips.guides.alicante.R;

public class AddAccommodationDialog extends BaseDialogFragment implements AddDialogCallbacks, AddItemView
{
    /**
     * Child form, looked up by tag or created in onViewCreated, and cleared in onDestroy.
     */
    private SearchAccommodationFragment searchFragment;
    /**
     * Runs the save task installed by updateValidation; released in onDestroy.
     */
    private WaitingButton waitingButton;
    private TextView validateButton;
    /**
     * True when the POI id argument is positive; it selects the Save label over Add.
     */
    private boolean isEditMode;

    /**
     * Dismisses any dialog shown under the class-name tag, then shows the new one under that same
     * tag, so the next call can find and dismiss it.
     */
    public static void show(int object, FragmentManager fragmentManager)
    {
        BaseDialogFragment.dismissExisting(fragmentManager, AddAccommodationDialog.class.toString());
        AddAccommodationDialog dialog = new AddAccommodationDialog();
        dialog.setStyle(STYLE_NORMAL, R.style.Theme_Mtrip_Dialog_FullScreen);
        Bundle arguments = new Bundle();
        // Stored under the key that onCreate reads; a value of zero or less opens the dialog in
        // add mode.
        arguments.putInt("ID_POI_KEY", object);
        dialog.setArguments(arguments);
        dialog.show(fragmentManager, AddAccommodationDialog.class.toString());
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // With -1 as the fallback, a missing key or an id of 0 gives add mode, while an id of 42
        // gives edit mode.
        isEditMode = ArgumentKeys.getInt("ID_POI_KEY", -1, getArguments()) > 0;
    }

    @Override
    public View onCreateView(LayoutInflater layoutInflater, ViewGroup viewGroup, Bundle savedInstanceState)
    {
        ViewUtils.setUp(this);
        return layoutInflater.inflate(R.layout.add_items_root_fragment, viewGroup, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState)
    {
        super.onViewCreated(view, savedInstanceState);

        // After a configuration change the child manager restores the child under its tag, so it
        // is looked up first to avoid adding a second copy.
        searchFragment = (SearchAccommodationFragment) getChildFragmentManager().findFragmentByTag(SearchAccommodationFragment.class.toString());
        if (searchFragment == null)
        {
            FragmentTransaction fragmentTransaction = getChildFragmentManager().beginTransaction();
            searchFragment = new SearchAccommodationFragment();
            // Shares this dialog's arguments, so the child sees the same POI id.
            searchFragment.setArguments(getArguments());
            fragmentTransaction.add(R.id.fragment_container_search_acco, searchFragment, SearchAccommodationFragment.class.toString());
            fragmentTransaction.commit();
        }

        view.findViewById(R.id.backBtn).setOnClickListener(new AddAccommodationBackListener(this));
        validateButton = view.findViewById(R.id.validateBtn);
        if (isEditMode)
        {
            validateButton.setText(R.string.Save);
        }
        else
        {
            validateButton.setText(R.string.Add);
        }
        // Stays disabled until setValidateEnabled(true) is called.
        validateButton.setEnabled(false);
        waitingButton = view.findViewById(R.id.waitingValidationBtn);
        getContext();
        Analytics.trackScreen("Add accomodation");
    }

    @Override
    public void onDestroy()
    {
        super.onDestroy();
        validateButton = null;
        if (waitingButton != null)
        {
            waitingButton.release();
        }
        searchFragment = null;
    }

    @Override
    public final void setValidateEnabled(boolean value)
    {
        // Null before onViewCreated and after onDestroy; calls made then are ignored.
        if (validateButton == null)
        {
            return;
        }
        validateButton.setEnabled(value);
    }

    @Override
    public final void updateValidation()
    {
        if (validateButton == null)
        {
            return;
        }
        // The label is recomputed from isEditMode on every call.
        validateButton.setText(isEditMode ? R.string.Save : R.string.Add);
        if (searchFragment == null)
        {
            return;
        }
        // Each call replaces any earlier task with a new one bound to the current child.
        // waitingButton is assigned in the same onViewCreated that sets validateButton.
        waitingButton.setWaitingTask(new SaveAccommodationTask(searchFragment));
        searchFragment.refreshAdditionalInfo();
    }

    @Override
    public final void close()
    {
        dismiss();
    }

    @Override
    public final void onItemAdded()
    {
        // Forwards to the parent fragment when it implements the callbacks, otherwise to the
        // activity; if neither does, the event is dropped.
        if (getParentFragment() instanceof AddDialogCallbacks)
        {
            ((AddDialogCallbacks) getParentFragment()).onItemAdded();
        }
        else if (getActivity() instanceof AddDialogCallbacks)
        {
            ((AddDialogCallbacks) getActivity()).onItemAdded();
        }
    }

    @Override
    public final void onAddFailed(int errorCode)
    {
        // Uses the same relay order as onItemAdded and passes the error code through unchanged.
        if (getParentFragment() instanceof AddDialogCallbacks)
        {
            ((AddDialogCallbacks) getParentFragment()).onAddFailed(errorCode);
        }
        else if (getActivity() instanceof AddDialogCallbacks)
        {
            ((AddDialogCallbacks) getActivity()).onAddFailed(errorCode);
        }
    }

    @Override
    public final void onAddCompleted()
    {
        if (getParentFragment() instanceof AddDialogCallbacks)
        {
            ((AddDialogCallbacks) getParentFragment()).onAddCompleted();
        }
        else if (getActivity() instanceof AddDialogCallbacks)
        {
            ((AddDialogCallbacks) getActivity()).onAddCompleted();
        }
        // Dismissed after relaying, even when neither the parent nor the activity received the
        // result.
        dismiss();
    }
}
