/*
 * Overlay that shows offline guide download progress, driven by local broadcasts it receives only
 * while resumed. The progress action carries an fbMode extra that chooses between updating percent
 * and speed, hiding, showing an error dialog, showing an info message and starting a download; the
 * second action can only hide the overlay. The view is hidden on every resume and pause and
 * becomes visible only when a progress value arrives. The error dialog 2110 answers back through
 * onDialogConfirm, which shows a report text, and onDialogAlternative, which restarts the offline
 * download.
 */
package com.velbevik.view.fragment;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.FragmentManager;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.velbevik.Navigator;
import com.velbevik.offline.OfflineManager;
import com.velbevik.tools.AppSession;
import com.velbevik.tools.CursorUtils;
import com.velbevik.tools.ErrorLogger;
import com.velbevik.tools.StringUtils;
import com.velbevik.view.BaseMtripActivity;
import com.velbevik.view.component.waiting.CircularDownloadProgressView;
import com.runawaytrips.guides.alicante.R;

public class DownloadProgressFragment extends BaseMtripFragment
{

   /**
    * Screens that host the download progress of their guides.
    */
   public interface ProgressListener
   {
   }

   /**
    * Puts the progress over the host screen, once; it stays hidden until a progress broadcast
    * arrives and hides again when the download ends.
    */
   public static void show(FragmentManager fragmentManager)
   {
      // The class name is used as the tag, so a second show while one instance is attached does
      // nothing.
      String tag = DownloadProgressFragment.class.getName();
      // Committing after the state was saved would throw, so nothing is added then.
      if (fragmentManager == null || fragmentManager.isStateSaved() || fragmentManager.findFragmentByTag(tag) != null)
      {
         return;
      }
      // Placed on the activity's root content container, above the screen's own layout.
      fragmentManager.beginTransaction().add(android.R.id.content, new DownloadProgressFragment(), tag).commit();
   }

   /**
    * Hides the view only for fbMode 122; any other mode, including -1 for a missing extra, is
    * ignored.
    */
   private final BroadcastReceiver hideReceiver = new BroadcastReceiver()
   {
      public final void onReceive(Context context, Intent intent)
      {
         if (isActivityGone())
         {
            return;
         }
         int fbMode = intent.getIntExtra("fbMode", -1);
         switch (fbMode)
         {
            case 122:
               getView().setVisibility(View.GONE);
               break;
         }
      }
   };
   private TextView infoText;
   private TextView speedText;
   private CircularDownloadProgressView progressView;
   /**
    * progressReceiver is bound to progressFilter and hideReceiver to hideFilter in onResume; the
    * action names must match the senders' broadcasts exactly.
    */
   private IntentFilter progressFilter = new IntentFilter("ba1.com.example.guides.alicante");
   private IntentFilter hideFilter = new IntentFilter("ba7.com.example.guides.alicante");
   /**
    * All branches run inside one try, so a bad extra or a missing view is logged instead of
    * escaping from onReceive.
    */
   private BroadcastReceiver progressReceiver = new BroadcastReceiver()
   {
      @Override
      public void onReceive(Context context, Intent intent)
      {
         if (intent == null)
         {
            return;
         }
         try
         {
            new StringBuilder("starting dealing with BroadcastReceiver in DownloadProgressViewFragment ")
                  .append(intent.getIntExtra("fbMode", -1));
            if (isActivityGone())
            {
               return;
            }
            int fbMode = intent.getIntExtra("fbMode", -1);
            switch (fbMode)
            {
               // Download error: hide the overlay and open dialog 2110, whose text names the guide
               // title taken from the intent.
               case 121:
                  getView().setVisibility(View.GONE);
                  try
                  {
                     StringBuilder errorMessageSB = new StringBuilder();
                     String stackTraceFromIntent = intent.getStringExtra("BRODCAST_INFO_INTENT");
                     errorMessageSB.append(stackTraceFromIntent).append("\n");
                  }
                  catch (Exception e)
                  {
                     ErrorLogger.log(e, false);
                  }
                  Navigator.showConfirmDialog(2110, getString(R.string.Contact_us),
                        getString(R.string.try_again),
                        getString(R.string.There_was_an_error_while_downloading_the__STRING__file___Please_try_again___If_it_continues_please_contact_us_at_STRING,
                           intent.getStringExtra("BRODCAST_INFO_BUNDLE_TITLE"),
                           "info@guides.example"),
                        intent.getStringExtra("BCD_DL_HACK_FOR_CHINESE_CARACTER"),
                        getChildFragmentManager());
                  break;
               // Download finished: hide the overlay and let the activity refresh its content.
               case 122:
                  getView().setVisibility(View.GONE);
                  ((BaseMtripActivity) getActivity()).onRefreshView();
                  break;
               case 125:
                  getView().setVisibility(View.GONE);
                  break;
               // Shows the text from the intent as an information message, leaving the overlay
               // unchanged.
               case 130:
                  String gagUserText = intent.getStringExtra("BRODCAST_INFO_INTENT");
                  ((BaseMtripActivity) getActivity()).showInfoMessage(gagUserText);
                  break;
               // Progress update; index 0 is the divisor and index 1 the amount done.
               case 124:
                  double[] progressInfos = intent.getDoubleArrayExtra("BRODCAST_INFO_INTENT");
                  if (!isActivityGone() && progressInfos != null)
                  {
                     getView().setVisibility(View.VISIBLE);
                     progressView.setVisibility(View.VISIBLE);
                     // The amount is raised to at least one hundredth of index 0, so any update
                     // shows at least 1%; for example {200, 50} gives max(50, 2) / 200 * 100 = 25,
                     // and {200, 0} gives 1.
                     int prctValue = (int) (Math.max(progressInfos[1],
                        Math.abs(progressInfos[0] / 100)) / progressInfos[0] * 100);
                     progressView.setProgressValue(prctValue);
                     // A third element is the speed and means bytes are still arriving; without it
                     // the text switches to extraction and the speed is blanked.
                     if (progressInfos.length > 2 && speedText != null)
                     {
                        int s = (int) progressInfos[2];
                        speedText.setText(String.format("(%s)",
                           CursorUtils.formatSpeed(s, getContext())));
                        infoText.setText(R.string.Downloading_your_OFFLINE_travel_guide______);
                     }
                     else
                     {
                        if (speedText != null)
                        {
                           speedText.setText("");
                           infoText.setText(R.string.Extracting_data);
                        }
                     }

                  }
                  break;
               // Starts the download carried in this intent, but only when ensureConnected reports
               // a connection.
               case 131:
                  if (((BaseMtripActivity) getActivity())
                     .ensureConnected(R.string.A_connection_to_the_internet_is_required_to_download_the_complimentary_data__one_time_download_))
                  {
                     ((BaseMtripActivity) getActivity()).startDownload(intent);
                  }
                  break;
            }
         }
         catch (Exception e)
         {
            ErrorLogger.log(e, false);
         }
      }
   };

   public DownloadProgressFragment()
   {
      // Required empty public constructor
   }

   @Override
   public View onCreateView(LayoutInflater inflater, ViewGroup container,
         Bundle savedInstanceState)
   {
      // Inflate the layout for this fragment

      return inflater.inflate(R.layout.progress_bar_in_view_layout, container, false);
   }

   @Override
   public void onViewCreated(View view, Bundle savedInstanceState)
   {
      super.onViewCreated(view, savedInstanceState);
      infoText = view.findViewById(R.id.infoDlTV);
      speedText = view.findViewById(R.id.speedTV);
      progressView = view.findViewById(R.id.circularDownloadProgressview);
      // Transparent fill, light gray track and white main color for the progress ring.
      progressView.fillPaint.setColor(Color.TRANSPARENT);
      progressView.trackPaint.setColor(ContextCompat.getColor(progressView.getContext(),
         R.color.light_gray));

      progressView.setMainColor(Color.WHITE);

      progressView.setOnClickListener(new DownloadProgressClickListener(this));
   }

   @Override
   public void onResume()
   {
      super.onResume();
      View v = getView();
      if (v != null)
      {
         // Hidden again on each resume; the next progress broadcast makes it visible.
         v.setVisibility(View.GONE);
      }
      LocalBroadcastManager ra = LocalBroadcastManager
            .getInstance(getContext());
      // Registered only while resumed; onPause unregisters both receivers.
      ra.registerReceiver(progressReceiver, progressFilter);
      ra.registerReceiver(hideReceiver, hideFilter);
   }

   @Override
   public void onPause()
   {
      super.onPause();
      View v = getView();
      if (v != null)
      {
         v.setVisibility(View.GONE);
      }
      LocalBroadcastManager ra = LocalBroadcastManager
            .getInstance(getContext());
      ra.unregisterReceiver(progressReceiver);
      ra.unregisterReceiver(hideReceiver);
   }

   @Override
   public final void onDialogConfirm(final int dialogId, String message, Object tag)
   {
      if (dialogId == 2110)
      {
         // Report text is the dialog message with a line break when it is not empty, then the id
         // and two underscores, then the guide id; for message "x" that gives "x\n2110__" followed
         // by the guide id.
         StringBuilder errorMessageSB = new StringBuilder(StringUtils.isEmpty(message) ? "" : message + "\n");
         errorMessageSB
               .append(dialogId)
               .append("__");
         // Initializes the session so that guideId is read after it is loaded.
         AppSession.init(getContext());
         errorMessageSB.append(AppSession.guideId);

         Navigator.showMessage(errorMessageSB.toString(), (BaseMtripActivity) getActivity());
         return;
      }
      super.onDialogConfirm(dialogId, message, tag);
   }

   @Override
   public final void onDialogAlternative(int dialogId, String message, Object tag)
   {// return after a retry
      switch (dialogId)
      {
         case 2110:
            // The alternative answer to the download error dialog starts the offline download
            // again.
            OfflineManager.startOfflineDownload((BaseMtripActivity) getActivity());
            return;
      }
      super.onDialogAlternative(dialogId, message, tag);
   }

   @Override
   public void onDestroy()
   {
      super.onDestroy();
      infoText = null;
      speedText = null;
      progressView = null;
      // The receivers were already unregistered in onPause, so only the references are dropped;
      // hideReceiver is final and stays.
      progressReceiver = null;
      progressFilter = null;
      hideFilter = null;
   }

   static void openDownloads(DownloadProgressFragment fragment)
   {
      // Opens the downloads screen only while the activity is alive.
      if (!fragment.isActivityGone())
      {
         Navigator.openDownloads((BaseMtripActivity) fragment.getActivity());
      }
   }
}
