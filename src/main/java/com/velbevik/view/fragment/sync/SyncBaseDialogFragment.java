package com.velbevik.view.fragment.sync;

import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;

import com.velbevik.view.fragment.base.BaseDialogFragment;
import com.runawaytrips.guides.alicante.R;

/**
 * Offers to update the guide content. OK answers this dialog's own onDialogAction with request
 * code 560; Later, back or a tap outside calls onDismissed.
 */
public abstract class SyncBaseDialogFragment extends BaseDialogFragment {

    protected abstract void onDismissed();

    /**
     * Progress of the sync in percent, for subclasses that show it.
     */
    public abstract void onProgress(int value);

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.sync_dialog, container, false);
        view.findViewById(R.id.syncOkBtn).setOnClickListener(v -> onDialogAction(560, null, null));
        view.findViewById(R.id.syncLaterBtn).setOnClickListener(v -> onDismissed());
        return view;
    }

    @Override
    public void onCancel(@NonNull DialogInterface dialog) {
        super.onCancel(dialog);
        onDismissed();
    }

    @Override
    public void onBackPressed() {
        onDismissed();
    }
}
