/*
 * Shows a full-screen dialog whose body is an AddTravelItemFragment form for one trip event,
 * framed by a back button, a validate button and a waiting button. show stores the edit flag, item
 * type and event JSON in the dialog's arguments, and onViewCreated hands that same bundle to the
 * form. Through the AddItemView methods the validate button is enabled, the form's save is
 * attached to the waiting button and the dialog is closed.
 */
package com.velbevik.view.fragment.travel.edit.additem;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.velbevik.tools.ViewUtils;
import com.velbevik.view.component.police.WaitingButton;
import com.velbevik.view.fragment.base.BaseDialogFragment;
import com.velbevik.view.fragment.flight.AddItemView;
import com.velbevik.view.fragment.travel.additem.AddTravelItemFragment;
import com.velbevik.view.fragment.travel.additem.SaveTaskCallback;
import com.runawaytrips.guides.alicante.R;

/**
 * Full-screen dialog hosting AddTravelItemFragment, to add an event (activity, restaurant,
 * meeting) to the trip or to edit one.
 */
public class TravelItemEditDialog extends BaseDialogFragment implements AddItemView {

    /**
     * Found by tag or created in onViewCreated; null before that and after onDestroy.
     */
    private AddTravelItemFragment itemFragment;
    private WaitingButton waitingButton;
    private TextView validateButton;
    private boolean isEditMode;

    /**
     * itemType is the event's activity type; data is the event's JSON in edit mode.
     */
    public static void show(boolean editMode, String itemType, String data, FragmentManager fragmentManager) {
        // Any dialog already shown under this class's tag is dismissed first, so a second call
        // replaces it instead of stacking.
        BaseDialogFragment.dismissExisting(fragmentManager, TravelItemEditDialog.class.toString());
        TravelItemEditDialog dialog = new TravelItemEditDialog();
        dialog.setStyle(STYLE_NORMAL, R.style.Theme_Mtrip_Dialog_FullScreen);
        Bundle arguments = new Bundle();
        arguments.putBoolean("is_edit_mode", editMode);
        // The item type goes under this key and the event JSON under KY_DATA; the child form gets
        // this same bundle.
        arguments.putString("NETWORK_3G_PING_SPEED_ID", itemType);
        arguments.putString("KY_DATA", data);
        dialog.setArguments(arguments);
        dialog.show(fragmentManager, TravelItemEditDialog.class.toString());
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without arguments the dialog opens in add mode.
        isEditMode = getArguments() != null && getArguments().getBoolean("is_edit_mode");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        ViewUtils.setUp(this);
        return inflater.inflate(R.layout.add_items_root_fragment, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // After a recreation the restored child is found by its tag and reused, so the form is not
        // added twice.
        itemFragment = (AddTravelItemFragment) getChildFragmentManager().findFragmentByTag(AddTravelItemFragment.class.toString());
        if (itemFragment == null) {
            FragmentTransaction transaction = getChildFragmentManager().beginTransaction();
            itemFragment = new AddTravelItemFragment();
            itemFragment.setArguments(getArguments());
            transaction.add(R.id.fragment_container_search_acco, itemFragment, AddTravelItemFragment.class.toString());
            transaction.commit();
        }
        view.findViewById(R.id.backBtn).setOnClickListener(v -> dismiss());
        validateButton = view.findViewById(R.id.validateBtn);
        validateButton.setText(isEditMode ? R.string.Save : R.string.Add);
        // The form enables it through setValidateEnabled once its title is filled.
        validateButton.setEnabled(false);
        waitingButton = view.findViewById(R.id.waitingValidationBtn);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        validateButton = null;
        // Only released when onViewCreated found the button.
        if (waitingButton != null) {
            waitingButton.release();
        }
        itemFragment = null;
    }

    @Override
    public final void setValidateEnabled(boolean value) {
        // Calls before onViewCreated or after onDestroy are ignored.
        if (validateButton != null) {
            validateButton.setEnabled(value);
        }
    }

    @Override
    public final void updateValidation() {
        if (itemFragment != null && waitingButton != null) {
            // The waiting button gets a SaveTaskCallback wrapping the form; with no form or button
            // nothing is attached.
            waitingButton.setWaitingTask(new SaveTaskCallback(itemFragment));
        }
    }

    @Override
    public final void close() {
        dismiss();
    }
}
