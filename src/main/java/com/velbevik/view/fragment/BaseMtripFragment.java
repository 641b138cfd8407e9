/*
 * Base fragment that connects subclasses to their host activity's services. Messages and progress
 * go through BaseMtripActivity, location searches through LocationAccess, background tasks through
 * the TaskManager singleton, and permission and dialog results through SetupHelper. The fragment
 * registers itself as TaskManager listener and as DialogCallback, so subclasses get results by
 * overriding the empty hooks such as onLocationFound, onRetry, onRequestGranted and
 * onDialogAction. activityDelegate is valid only between onCreate and onDestroy. Most helpers cast
 * getActivity() to BaseMtripActivity, so they need the fragment to be attached to such an
 * activity.
 */
package com.velbevik.view.fragment;

import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;

import com.velbevik.dao.services.location.LocationService;
import com.velbevik.dao.services.location.LocationAccess;
import com.velbevik.offline.permissions.LocationPermissions;
import com.velbevik.offline.setup.SetupHelper;
import com.velbevik.offline.tasks.TaskManager;
import com.velbevik.tools.AppPreferences;
import com.velbevik.tools.CursorUtils;
import com.velbevik.tools.ViewUtils;
import com.velbevik.view.BaseMainMtripActivity;
import com.velbevik.view.BaseMtripActivity;
import com.velbevik.view.KeyProvider;
import com.velbevik.view.fragment.base.ConfirmDialog;
import com.velbevik.view.fragment.base.DialogCallback;
import com.velbevik.view.fragment.search.SearchFragment;
import com.runawaytrips.guides.alicante.R;

public class BaseMtripFragment extends Fragment implements TaskManager.TaskListener,
      DialogCallback
{

   public interface BackNavigationHandler
   {

      boolean isContentReady();

      boolean canNavigateBack();
   }

   /**
    * Session helper taken from the host activity in onCreate and set back to null in onDestroy.
    */
   public AppPreferences activityDelegate;

   public final void showMessageById(int messageId)
   {
      // Hands messageId to the activity's hideProgress; the cast throws if the host is not a
      // BaseMtripActivity.
      BaseMtripActivity activity = ((BaseMtripActivity) getActivity());
      activity.hideProgress(messageId);
   }

   public final void showMessage(String message)
   {
      BaseMtripActivity activity = ((BaseMtripActivity) getActivity());
      activity.showToast(message, true);
   }

   /**
    * Looks at the parent fragment before the activity, so a KeyProvider parent wins over a
    * KeyProvider activity; returns null when neither implements it.
    */
   public KeyProvider getCallbackHost()
   {
      if (getParentFragment() instanceof KeyProvider)
      {
         return (KeyProvider) getParentFragment();
      }
      if (getActivity() instanceof KeyProvider)
      {
         return ((KeyProvider) getActivity());
      }
      return null;
   }

   @Override
   public void onLocationFound(int id, Location loc)
   {
   }

   @Override
   public void onLocationChanged(int id, Location loc)
   {
   }

   /**
    * Starts a position search for requestCode; fine also uses GPS, continuous reports each fix
    * through onLocationChanged until the search ends. The position found arrives in
    * onLocationFound.
    */
   public final void requestLocation(final int requestCode, boolean fine, boolean continuous)
   {
      // Only a BaseMainMtripActivity can run the search, so under any other host no callback ever
      // arrives.
      if (!(getActivity() instanceof BaseMainMtripActivity))
      {
         return;
      }
      LocationAccess.requestLocation(requestCode, fine, continuous, true, true, new LocationService.Callback()
      {
         @Override
         public void onLocationChanged(Location location)
         {
            // Fixes can arrive after the activity has finished; they are dropped then, not
            // delivered to a dead screen.
            if (!isActivityGone())
            {
               BaseMtripFragment.this.onLocationChanged(requestCode, location);
            }
         }

         @Override
         public void onSearchStarted()
         {
         }

         @Override
         public void onSearchFinished()
         {
         }

         @Override
         public void onSuccess(Object value)
         {
            if (!isActivityGone())
            {
               onLocationFound(requestCode, (Location) value);
            }
         }
      }, (BaseMainMtripActivity) getActivity());
   }

   @Override
   public void onTaskStarted(int task)
   {
   }

   @Override
   public void onTaskCancelled(int task)
   {
   }

   public final void showLocationRequest()
   {
      BaseMtripActivity activity = ((BaseMtripActivity) getActivity());
      activity.hideProgress(145);
   }

   @SuppressWarnings("unused")
   public final void showActivityMessage(int messageId)
   {
      BaseMtripActivity activity = (BaseMtripActivity) getActivity();
      activity.showProgress(messageId);
   }

   @SuppressWarnings("unused")
   public final boolean hasNetworkConnection()
   {
      getContext();
      return CursorUtils.isOnline(getContext());
   }

   public boolean isActivityGone()
   {
      FragmentActivity activity = getActivity();
      // A detached fragment, whose activity is null, counts as gone, as does one whose activity is
      // finishing.
      return activity == null || activity.isFinishing();
   }

   @SuppressWarnings("unused")
   public final FragmentManager getSafeFragmentManager()
   {
      FragmentActivity activity = getActivity();
      if (activity != null)
      {
         return activity.getSupportFragmentManager();
      }
      // Null while detached, so callers must check before starting a transaction.
      return null;
   }

   public void onRetry()
   {
   }

   public final boolean checkConnectivity(int message)
   {
      Context context = getContext();
      if (!CursorUtils.isOnline(context))
      {
         // Id 14778 is matched in onDialogAlternative, which calls onRetry, and in onDialogAction,
         // which opens the location settings; the dialog is shown in this fragment's child
         // fragment manager.
         ConfirmDialog.show(
               14778,
               ViewUtils.getCancelLabel(context), getString(R.string.try_again), getString(message),
               null, false, this.getChildFragmentManager());
         // False means offline with the dialog on screen; the retry path goes on through onRetry.
         return false;
      }
      return true;
   }

   @Override
   public void onTaskError(int task)
   {
   }

   @Override
   public void onDialogAlternative(int messageType, String message, Object data)
   {
      // This fragment's own retry dialog is handled here; every other id is passed to SetupHelper
      // together with this fragment.
      if (messageType == 14778)
      {
         onRetry();
         return;
      }
      SetupHelper.handleDialogAlternative(messageType, message, this);
   }

   @Override
   public void onDialogConfirm(int messageType, String message, Object data)
   {
      // Confirm is routed through the overridable onDialogAction, so subclasses handle their own
      // ids and can leave 14778 to super.
      onDialogAction(messageType, message, data);
   }

   /**
    * Positive answer of a dialog this fragment opened; subclasses match their own ids first.
    */
   public void onDialogAction(int messageType, String message, Object data)
   {
      if (messageType == 14778)
      {
         LocationPermissions.openSettings(this);
      }
   }

   @Override
   public final void onDialogDismiss(int messageType, String message, Object data)
   {
      // Final, so every dismissal of any id reaches SetupHelper.
      SetupHelper.handleDialogDismiss(messageType, message, this);
   }

   /**
    * A permission or setting asked for under requestCode was granted; SetupHelper reports it.
    */
   public void onRequestGranted(int requestCode)
   {
   }

   /**
    * A permission asked for under requestCode was refused.
    */
   public void onRequestDenied(int requestCode)
   {
   }

   @Override
   public void onRequestPermissionsResult(int requestCode,
         @NonNull String[] permissions, @NonNull int[] grantResults)
   {
      // super runs first; SetupHelper then gets the result with this fragment, whose
      // onRequestGranted and onRequestDenied hooks it reports to.
      super.onRequestPermissionsResult(requestCode, permissions, grantResults);
      SetupHelper.handlePermissionsResult(requestCode, permissions,
            grantResults, this);
   }

   @Override
   public void onCreate(@Nullable Bundle savedInstanceState)
   {
      super.onCreate(savedInstanceState);
      // Throws if the host is not a BaseMtripActivity, so this fragment type can live only in such
      // an activity.
      this.activityDelegate = ((BaseMtripActivity) this.getActivity()).getSessionHelper();
   }

   @Override
   public void onDestroy()
   {
      super.onDestroy();
      activityDelegate = null;
   }

   public final void startTask(int taskType, boolean isSilent, boolean disableScrren)
   {
      // Starts a task that can be cancelled; startTaskInternal with cancelable false starts one
      // that cannot.
      startTaskInternal(taskType, isSilent, disableScrren, true);
   }

   public final void startTaskInternal(int taskType, boolean isSilent,
         boolean disableScrren, boolean cancelable)
   {
      // Both entry points pass false as the third flag; this fragment becomes the listener for the
      // task's callbacks.
      TaskManager.getInstance().startTask(taskType, isSilent,
            false, disableScrren,
            cancelable, this);
   }

   @Override
   public void onJobDone(int jobDone)
   {
      TaskManager.getInstance();
   }

   @Override
   public void onActivityResult(int requestCode, int resultCode, Intent data)
   {
      super.onActivityResult(requestCode, resultCode, data);
      // Request code 116 triggers onRetry as well; the result is still passed to TaskManager
      // afterwards for every request code.
      if (requestCode == 116)
      {
         this.onRetry();
      }
      TaskManager.getInstance().onActivityResult(requestCode, data, this);
   }

   @Override
   public void onTaskFinished(int task)
   {
      // Hands the finished task back to TaskManager with this fragment as the listener.
      TaskManager.getInstance().finishTask(task, this);
   }

   /**
    * Searches outward for a SearchCallback, checking the activity first, then the parent and then
    * the grandparent fragment; null if none implements it.
    */
   public final SearchFragment.SearchCallback getSearchCallback()
   {
      if (this.getActivity() instanceof SearchFragment.SearchCallback)
      {
         return (SearchFragment.SearchCallback) this.getActivity();
      }
      Fragment parent = this.getParentFragment();
      if (parent != null)
      {
         if (parent instanceof SearchFragment.SearchCallback)
         {
            return (SearchFragment.SearchCallback) parent;
         }
         else if (parent.getParentFragment() instanceof SearchFragment.SearchCallback)
         {
            return (SearchFragment.SearchCallback) parent.getParentFragment();
         }
      }
      return null;
   }

   public void closeHost()
   {
      // Inside a dialog only that dialog is dismissed; otherwise the activity's screen is closed.
      Fragment parent = getParentFragment();
      if (parent instanceof DialogFragment)
      {
         ((DialogFragment) parent).dismiss();
      }
      else
      {
         ((BaseMtripActivity) this.getActivity()).closeScreen();
      }
   }

   public final boolean checkInternetConnection()
   {
      BaseMtripActivity activity = (BaseMtripActivity) this.getActivity();
      // Returns the activity's connectivity answer, with the not-connected text id passed along.
      return activity
            .ensureConnected(R.string.You_are_not_connected_to_the_Internet);
   }

   public final boolean checkAppContext()
   {
      BaseMtripActivity activity = (BaseMtripActivity) this.getActivity();
      activity.getApplicationContext();
      return false;
   }
}
