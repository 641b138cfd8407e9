/*
 * Full-screen dialog that hosts a TransportFormFragment child for adding or editing a car entry.
 * It uses the same layout and button flow as the accommodation dialog. show() bundles the editor
 * id and two strings, and the child receives that whole bundle. It relays no add results.
 * updateValidation arms a SaveTransportTask and asks the form to refresh its continue state.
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

public class AddCarDialog extends BaseDialogFragment implements AddItemView
{
    private TransportFormFragment carFormFragment;
    private WaitingButton waitingButton;
    private TextView validateButton;
    private boolean isEditMode;

    /**
     * Dismisses any dialog under the class-name tag, then shows this one under that tag. A
     * positive editorId opens edit mode; the two strings are only stored in the arguments.
     */
    public static void show(int editorId, String pingSpeedId, String data, FragmentManager fragmentManager)
    {
        BaseDialogFragment.dismissExisting(fragmentManager, AddCarDialog.class.toString());
        AddCarDialog dialog = new AddCarDialog();
        dialog.setStyle(STYLE_NORMAL, R.style.Theme_Mtrip_Dialog_FullScreen);
        Bundle arguments = new Bundle();
        arguments.putInt("ID_POI_KEY", editorId);
        arguments.putString("NETWORK_3G_PING_SPEED_ID", pingSpeedId);
        arguments.putString("KY_DATA", data);
        dialog.setArguments(arguments);
        dialog.show(fragmentManager, AddCarDialog.class.toString());
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // With -1 as the fallback, a missing or non-positive id gives add mode.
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
        // Reuses a child restored under its tag, so a recreated dialog does not add a second form.
        carFormFragment = (TransportFormFragment) getChildFragmentManager().findFragmentByTag(TransportFormFragment.class.toString());
        if (carFormFragment == null)
        {
            FragmentTransaction fragmentTransaction = getChildFragmentManager().beginTransaction();
            carFormFragment = new TransportFormFragment();
            // The form gets the editor id and both strings from this bundle.
            carFormFragment.setArguments(getArguments());
            fragmentTransaction.add(R.id.fragment_container_search_acco, carFormFragment, TransportFormFragment.class.toString());
            fragmentTransaction.commit();
        }
        view.findViewById(R.id.backBtn).setOnClickListener(new AddCarBackListener(this));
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
        Analytics.trackScreen("Add car");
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
        carFormFragment = null;
    }

    @Override
    public final void setValidateEnabled(boolean value)
    {
        // Null before onViewCreated and after onDestroy, when calls are ignored.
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
        if (isEditMode)
        {
            validateButton.setText(R.string.Save);
        }
        else
        {
            validateButton.setText(R.string.Add);
        }
        if (carFormFragment == null)
        {
            return;
        }
        // Each call replaces the waiting task with one bound to the current form, then has the
        // form recompute its continue state.
        waitingButton.setWaitingTask(new SaveTransportTask(carFormFragment));
        carFormFragment.updateContinueState();
    }

    @Override
    public final void close()
    {
        dismiss();
    }
}
