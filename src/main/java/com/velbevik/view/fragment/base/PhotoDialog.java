package com.velbevik.view.fragment.base;

import android.app.Dialog;
import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.FragmentManager;

import com.runawaytrips.guides.alicante.R;

/**
 * Asks where a picture comes from: 0 the photo album, 1 the camera and, when offered, 2 a file.
 * The choice goes to the host's Listener, the parent fragment first, then the activity.
 */
public class PhotoDialog extends BaseDialogFragment {

    public interface Listener {
        void onSourceChosen(int source);
    }

    /**
     * A mandatory choice can't be dismissed with back or a tap outside; withFile adds the file row.
     */
    public static void show(boolean mandatory, boolean withFile, FragmentManager fragmentManager) {
        if (fragmentManager == null || fragmentManager.isStateSaved()) {
            return;
        }
        dismissExisting(fragmentManager, PhotoDialog.class.toString());
        Bundle args = new Bundle();
        args.putBoolean("with_file", withFile);
        PhotoDialog dialog = new PhotoDialog();
        dialog.setArguments(args);
        dialog.setCancelable(!mandatory);
        dialog.show(fragmentManager, PhotoDialog.class.toString());
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        boolean withFile = getArguments() != null && getArguments().getBoolean("with_file");
        String[] sources = withFile
                ? new String[]{getString(R.string.Photo_album), getString(R.string.Take_a_photo), getString(R.string.Choose_a_file)}
                : new String[]{getString(R.string.Photo_album), getString(R.string.Take_a_photo)};
        return new AlertDialog.Builder(requireContext())
                .setItems(sources, (dialog, which) -> onSourceChosen(which))
                .create();
    }

    private void onSourceChosen(int source) {
        if (getParentFragment() instanceof Listener) {
            ((Listener) getParentFragment()).onSourceChosen(source);
        } else if (getActivity() instanceof Listener) {
            ((Listener) getActivity()).onSourceChosen(source);
        }
    }
}
