package com.velbevik.offline.dialog;

import android.Manifest;
import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;

import com.velbevik.offline.setup.SetupHelper;
import com.velbevik.tools.ViewUtils;
import com.velbevik.view.fragment.BaseMtripFragment;
import com.velbevik.view.fragment.base.BaseDialogFragment;
import com.velbevik.view.fragment.base.ConfirmDialog;
import com.velbevik.view.fragment.base.ProgressDialogFragment;
import com.runawaytrips.guides.alicante.R;

/**
 * Dialogs that fragments show before the permissions and settings they need.
 */
public final class FragmentDialogHelper {

    private FragmentDialogHelper() {
    }

    /**
     * Explains why the location permission is wanted, in the child manager of the fragment that
     * needs it. "OK" asks for the permission under requestCode, whose answer comes to the
     * fragment's onRequestGranted or onRequestDenied; "Cancel" reaches its onDialogAlternative.
     */
    public static void showPermissionDialog(int requestCode, boolean cancelable, String message, FragmentManager fragmentManager) {
        if (fragmentManager == null || fragmentManager.isStateSaved()) {
            return;
        }
        BaseDialogFragment.dismissExisting(fragmentManager, PermissionDialog.class.toString());
        Bundle args = new Bundle();
        args.putInt("facebook-session", requestCode);
        args.putString("KY_TEXT", message);
        PermissionDialog dialog = new PermissionDialog();
        dialog.setArguments(args);
        dialog.setCancelable(cancelable);
        dialog.show(fragmentManager, PermissionDialog.class.toString());
    }

    /**
     * Explains why the camera is wanted, in the child manager of the fragment that needs it. "OK"
     * asks for the camera permission under requestCode; "Cancel" reaches its onDialogAlternative.
     */
    public static void showPermissionRationale(int requestCode, FragmentManager fragmentManager, Context context) {
        if (fragmentManager == null || fragmentManager.isStateSaved() || context == null) {
            return;
        }
        BaseDialogFragment.dismissExisting(fragmentManager, PermissionDialog.class.toString());
        Bundle args = new Bundle();
        args.putInt("facebook-session", requestCode);
        args.putString("KY_TEXT", context.getString(R.string.Camera_permission_is_required_for_the_Augmented_Reality_view));
        args.putString("KY_PERMISSION", Manifest.permission.CAMERA);
        PermissionDialog dialog = new PermissionDialog();
        dialog.setArguments(args);
        dialog.show(fragmentManager, PermissionDialog.class.toString());
    }

    /**
     * Explains why the calendars are wanted, in the child manager of the fragment that needs them.
     * "OK" asks for reading and writing the calendars under requestCode; "Cancel" reaches its
     * onDialogCancel.
     */
    public static void showRequest(int requestCode, FragmentManager fragmentManager, Context context) {
        if (fragmentManager == null || fragmentManager.isStateSaved() || context == null) {
            return;
        }
        BaseDialogFragment.dismissExisting(fragmentManager, PermissionDialog.class.toString());
        Bundle args = new Bundle();
        args.putInt("facebook-session", requestCode);
        args.putString("KY_TEXT", context.getString(R.string.Calendar_permission_is_required_to_import_your_events));
        args.putStringArray("KY_PERMISSIONS", new String[]{Manifest.permission.READ_CALENDAR, Manifest.permission.WRITE_CALENDAR});
        PermissionDialog dialog = new PermissionDialog();
        dialog.setArguments(args);
        dialog.show(fragmentManager, PermissionDialog.class.toString());
    }

    /**
     * Explains why the location is wanted in the background (the ship reminders run while the app
     * is closed), in the child manager of the fragment that needs it. "OK" asks for the background
     * location permission under requestCode; "Cancel" reaches its onDialogCancel.
     */
    public static void showForRequest(int requestCode, FragmentManager fragmentManager, Context context) {
        if (fragmentManager == null || fragmentManager.isStateSaved() || context == null) {
            return;
        }
        BaseDialogFragment.dismissExisting(fragmentManager, PermissionDialog.class.toString());
        Bundle args = new Bundle();
        args.putInt("facebook-session", requestCode);
        args.putString("KY_TEXT", context.getString(R.string._STRING__collects_location_data_in_the_background_to_display_the_real_time_risk_alerts_and_personalized_assistance_notification_features__even_when_the_app_is_closed_and_not_in_use__,
                context.getString(R.string.app_icone_name)));
        args.putString("KY_PERMISSION", Manifest.permission.ACCESS_BACKGROUND_LOCATION);
        PermissionDialog dialog = new PermissionDialog();
        dialog.setArguments(args);
        dialog.show(fragmentManager, PermissionDialog.class.toString());
    }

    /** Tells the user that their position could not be found. */
    public static void showLocationError(FragmentActivity activity) {
        if (activity == null || activity.isFinishing()) {
            return;
        }
        ConfirmDialog.showMessage(null, activity.getString(R.string.OK),
                activity.getString(R.string.Your_position_could_not_be_found), activity.getSupportFragmentManager());
    }

    /** Closes the progress dialog the activity shows (Navigator.showProgressDialog), if any. */
    public static void hideProgress(FragmentActivity activity) {
        if (activity != null) {
            ProgressDialogFragment.hide(activity.getSupportFragmentManager());
        }
    }

    public static class PermissionDialog extends BaseDialogFragment {

        @NonNull
        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            Bundle args = getArguments() != null ? getArguments() : new Bundle();
            final int requestCode = args.getInt("facebook-session", -1);
            return new AlertDialog.Builder(requireContext())
                    .setMessage(args.getString("KY_TEXT"))
                    .setPositiveButton(R.string.OK, (dialog, which) -> {
                        Fragment parent = getParentFragment();
                        String permission = args.getString("KY_PERMISSION");
                        String[] permissions = args.getStringArray("KY_PERMISSIONS");
                        if (permissions != null && parent != null) {
                            parent.requestPermissions(permissions, requestCode);
                        } else if (permission != null && parent != null) {
                            parent.requestPermissions(new String[]{permission}, requestCode);
                        } else if (parent instanceof BaseMtripFragment) {
                            SetupHelper.requestLocationPermission(requestCode, (BaseMtripFragment) parent);
                        }
                    })
                    .setNegativeButton(ViewUtils.getCancelLabel(requireContext()), (dialog, which) -> notifyNegative(this))
                    .create();
        }
    }
}
