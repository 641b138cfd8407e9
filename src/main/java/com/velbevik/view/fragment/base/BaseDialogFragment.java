package com.velbevik.view.fragment.base;

import android.app.Dialog;
import android.location.Location;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatDialog;
import androidx.appcompat.app.AppCompatDialogFragment;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;

import com.velbevik.dao.services.location.LocationService;
import com.velbevik.dao.services.location.LocationAccess;
import com.velbevik.view.BaseMainMtripActivity;
import com.velbevik.view.BaseMtripActivity;

/**
 * Base of the app's dialog fragments. A dialog is shown under a tag after any earlier dialog with
 * that tag is dismissed. Its answer goes to its host, the parent fragment when there is one and the
 * activity otherwise, keyed by the request code stored under "facebook-session" in its arguments,
 * with "KY_DATA" as the data string.
 */
public abstract class BaseDialogFragment extends AppCompatDialogFragment {

    /**
     * Dismisses the dialog shown under this tag, if any.
     */
    public static void dismissExisting(FragmentManager fragmentManager, String tag) {
        if (fragmentManager == null) {
            return;
        }
        Fragment previous = fragmentManager.findFragmentByTag(tag);
        if (previous instanceof DialogFragment) {
            ((DialogFragment) previous).dismissAllowingStateLoss();
        }
    }

    /**
     * Dismisses every dialog fragment of the manager, so only the next one is open.
     */
    public static void removeDialogs(FragmentManager fragmentManager) {
        if (fragmentManager == null) {
            return;
        }
        for (Fragment fragment : fragmentManager.getFragments()) {
            if (fragment instanceof DialogFragment) {
                ((DialogFragment) fragment).dismissAllowingStateLoss();
            }
        }
    }

    /**
     * The dialog was answered yes.
     */
    public static void notifyPositive(BaseDialogFragment dialog) {
        Fragment parent = dialog.getParentFragment();
        int requestCode = dialog.getRequestCode();
        String data = dialog.getRequestData();
        if (parent instanceof BaseDialogFragment) {
            ((BaseDialogFragment) parent).onDialogAction(requestCode, data, null);
        } else if (parent instanceof DialogCallback) {
            ((DialogCallback) parent).onDialogConfirm(requestCode, data, null);
        } else if (dialog.getActivity() instanceof BaseMtripActivity) {
            ((BaseMtripActivity) dialog.getActivity()).onDialogAction(requestCode, data, null);
        }
    }

    /**
     * The dialog was answered no.
     */
    public static void notifyNegative(BaseDialogFragment dialog) {
        Fragment parent = dialog.getParentFragment();
        int requestCode = dialog.getRequestCode();
        String data = dialog.getRequestData();
        if (parent instanceof BaseDialogFragment) {
            ((BaseDialogFragment) parent).onDialogCancel(requestCode, data, null);
        } else if (parent instanceof DialogCallback) {
            ((DialogCallback) parent).onDialogAlternative(requestCode, data, null);
        } else if (dialog.getActivity() instanceof BaseMtripActivity) {
            ((BaseMtripActivity) dialog.getActivity()).onDialogCancel(requestCode, data, null);
        }
    }

    /**
     * Hands a chosen value to the host under the dialog's request code.
     */
    public static void sendResult(BaseDialogFragment dialog, String result) {
        Fragment parent = dialog.getParentFragment();
        int requestCode = dialog.getRequestCode();
        if (parent instanceof BaseDialogFragment) {
            ((BaseDialogFragment) parent).onDialogAction(requestCode, result, null);
        } else if (parent instanceof DialogCallback) {
            ((DialogCallback) parent).onDialogConfirm(requestCode, result, null);
        } else if (dialog.getActivity() instanceof BaseMtripActivity) {
            ((BaseMtripActivity) dialog.getActivity()).onDataReceived(requestCode, result, null);
        }
    }

    private int getRequestCode() {
        Bundle args = getArguments();
        return args != null ? args.getInt("facebook-session", -1) : -1;
    }

    private String getRequestData() {
        Bundle args = getArguments();
        return args != null ? args.getString("KY_DATA") : null;
    }

    /**
     * True once the dialog is detached or its activity is finishing; async results check it before
     * touching views.
     */
    public boolean isActivityGone() {
        FragmentActivity activity = getActivity();
        return activity == null || activity.isFinishing() || !isAdded();
    }

    /**
     * Sets the visibility of the view with this id under root and returns it; null when there is
     * none.
     */
    public final View findViewWithVisibility(int id, int visibility, View root) {
        View view = root != null ? root.findViewById(id) : null;
        if (view != null) {
            view.setVisibility(visibility);
        }
        return view;
    }

    /**
     * Positive answer of a dialog this one opened; by default passed on to this dialog's host.
     */
    public void onDialogAction(int dialogId, String data, Object extra) {
        Fragment parent = getParentFragment();
        if (parent instanceof BaseDialogFragment) {
            ((BaseDialogFragment) parent).onDialogAction(dialogId, data, extra);
        } else if (parent instanceof DialogCallback) {
            ((DialogCallback) parent).onDialogConfirm(dialogId, data, extra);
        } else if (getActivity() instanceof BaseMtripActivity) {
            ((BaseMtripActivity) getActivity()).onDialogAction(dialogId, data, extra);
        }
    }

    /**
     * Negative answer of a dialog this one opened; by default passed on to this dialog's host.
     */
    public void onDialogCancel(int dialogId, String data, Object extra) {
        Fragment parent = getParentFragment();
        if (parent instanceof BaseDialogFragment) {
            ((BaseDialogFragment) parent).onDialogCancel(dialogId, data, extra);
        } else if (parent instanceof DialogCallback) {
            ((DialogCallback) parent).onDialogAlternative(dialogId, data, extra);
        } else if (getActivity() instanceof BaseMtripActivity) {
            ((BaseMtripActivity) getActivity()).onDialogCancel(dialogId, data, extra);
        }
    }

    /**
     * A dialog this one opened went away; by default passed on to this dialog's host.
     */
    public void onDialogDismissed(int dialogId) {
        Fragment parent = getParentFragment();
        if (parent instanceof BaseDialogFragment) {
            ((BaseDialogFragment) parent).onDialogDismissed(dialogId);
        } else if (parent instanceof DialogCallback) {
            ((DialogCallback) parent).onDialogDismiss(dialogId, null, null);
        } else if (getActivity() instanceof BaseMtripActivity) {
            ((BaseMtripActivity) getActivity()).onDialogDismissed(dialogId);
        }
    }

    /**
     * Back routes through onBackPressed, so dialogs that browse levels can step up first.
     */
    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        return new AppCompatDialog(requireContext(), getTheme()) {
            @Override
            public void onBackPressed() {
                BaseDialogFragment.this.onBackPressed();
            }
        };
    }

    public void onBackPressed() {
        dismiss();
    }

    /**
     * Looks up the current position for the request code; the fix arrives in onLocationFound, a
     * failure in onLocationError. Unless silent, the user may be asked to turn location on; with
     * disableScreen a progress blocks the screen during the search. The search itself cannot be
     * cancelled, so cancelable has no effect here.
     */
    public final void startTaskInternal(final int requestCode, boolean silent, final boolean disableScreen, boolean cancelable) {
        if (!(getActivity() instanceof BaseMainMtripActivity)) {
            return;
        }
        final BaseMainMtripActivity activity = (BaseMainMtripActivity) getActivity();
        LocationAccess.requestLocation(requestCode, true, false, true, !silent, new LocationService.Callback() {
            private boolean found;

            @Override
            public void onLocationChanged(Location location) {
            }

            @Override
            public void onSearchStarted() {
                if (disableScreen) {
                    activity.postEmptyMessage(145);
                }
            }

            @Override
            public void onSearchFinished() {
                if (disableScreen) {
                    activity.postMessageWithArg(145);
                }
                // Checked on the next loop pass, so a fix delivered right after the search ends
                // still counts.
                new Handler(Looper.getMainLooper()).post(() -> {
                    if (!found && !isActivityGone()) {
                        onLocationError(requestCode, null);
                    }
                });
            }

            @Override
            public void onSuccess(Object value) {
                found = true;
                if (!isActivityGone()) {
                    onLocationFound(requestCode, (Location) value);
                }
            }
        }, activity);
    }

    public void onLocationFound(int requestCode, Location location) {
    }

    public void onLocationError(int requestCode, Location location) {
    }
}
