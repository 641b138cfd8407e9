/*
 * Full-screen dialog that hosts GeneralSettingsFragment and relays its events. Dialog callbacks go
 * to the host activity, which must be a BaseMtripActivity or the casts fail. Settings changes go
 * to the parent fragment or, failing that, the activity. show() replaces any earlier instance, and
 * onViewCreated adds the general settings child only once, so a recreated view keeps the existing
 * child. The title view is cached for onSettingsChanged and cleared on destroy.
 */
package com.velbevik.view.fragment.setting;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.velbevik.view.BaseMtripActivity;
import com.velbevik.view.fragment.base.BaseDialogFragment;
import com.runawaytrips.guides.alicante.R;

public class SettingsContainerFragment extends BaseDialogFragment implements GeneralSettingsFragment.SettingsChangeListener {

    private TextView titleView;

    public static void show(FragmentManager fm) {

        // As with SettingsMenuDialogFragment, any earlier dialog with this tag is dismissed first.
        BaseDialogFragment.dismissExisting(fm, SettingsContainerFragment.class.toString());

        SettingsContainerFragment f = new SettingsContainerFragment();
        // Applies the full-screen dialog theme before show, since a DialogFragment's style must be
        // set before its dialog is created.
        f.setStyle(STYLE_NORMAL, R.style.Theme_Mtrip_Dialog_FullScreen);
        f.setArguments(new Bundle());
        f.show(fm, SettingsContainerFragment.class.toString());
    }

    @Override
    public final void onDialogDismissed(int taskId) {
        ((BaseMtripActivity) getActivity()).onDialogDismissed(taskId);
    }

    @Override
    public final void onDialogAction(int actionId, String tag, Object extra) {
        // The logout confirmation's id triggers logOut directly; every other action is passed to
        // the activity unchanged.
        if(actionId == R.string.Log_out_from_account) {
            ((BaseMtripActivity) getActivity()).logOut();
        } else {
            ((BaseMtripActivity) getActivity()).onDialogAction(actionId, tag, extra);
        }

    }

    @Override
    public final void onDialogCancel(int actionId, String tag, Object extra) {
        ((BaseMtripActivity) getActivity()).onDialogCancel(actionId, tag, extra);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.guide_container_settings_activity, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        view.findViewById(R.id.backBtn).setOnClickListener(new SettingsContainerBackClickListener(this));
        // Skips the add when a child with this tag already exists, as it does after the fragment
        // manager restores it following a configuration change.
        if(getChildFragmentManager().findFragmentByTag(GeneralSettingsFragment.class.toString()) == null) {
            FragmentTransaction transaction = getChildFragmentManager().beginTransaction();
            transaction.add(R.id.fragment_container_general_settings, new GeneralSettingsFragment(), GeneralSettingsFragment.class.toString());
            transaction.commit();
        }
        titleView = view.findViewById(R.id.titleDescriptionTV);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        titleView = null;
    }

    @Override
    public final void onSettingsChanged() {

        // The null check covers a change reported before onViewCreated or after onDestroy. Each
        // change resets the header text to the Settings title.
        if (titleView != null) {
            titleView.setText(R.string.Settings);
        }

        // The parent fragment wins over the activity. When this was opened from
        // SettingsMenuDialogFragment, the parent is that dialog, which then marks settingsChanged.
        if (getParentFragment() instanceof GeneralSettingsFragment.SettingsChangeListener) {
            ((GeneralSettingsFragment.SettingsChangeListener) getParentFragment()).onSettingsChanged();
        } else if (getActivity() instanceof GeneralSettingsFragment.SettingsChangeListener) {
            ((GeneralSettingsFragment.SettingsChangeListener) getActivity()).onSettingsChanged();
        }
    }
}
