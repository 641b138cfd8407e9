/*
 * Loads the group's create_new_voyage ancillary page into a web view and, once the user closes the
 * dialog, reloads the user's voyages and reports a code to the host activity. onViewCreated looks
 * the ancillary up on a background task and loads either its address or its HTML; with no page the
 * dialog closes itself. onDismiss fetches the voyage list through ActivityService, syncs it with
 * VoyageSync off the main thread and passes the code to onMessageCode. onDestroyView clears the
 * views, which tells late background results to stop.
 */
package com.velbevik.view.fragment.travel.voyage;

import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;

import com.velbevik.async.BackgroundTask;
import com.velbevik.async.TaskRunner;
import com.velbevik.dao.model.AncillaryItem;
import com.velbevik.database.DatabaseHelper;
import com.velbevik.guide.AncillaryInfo;
import com.velbevik.offline.VoyageSync;
import com.velbevik.offline.response.ApiResponse;
import com.velbevik.service.ActivityService;
import com.velbevik.tools.ErrorLogger;
import com.velbevik.tools.StringUtils;
import com.velbevik.view.fragment.base.BaseDialogFragment;
import com.runawaytrips.guides.alicante.R;

import org.json.JSONObject;

/**
 * The group's "create a new voyage" page (its create_new_voyage ancillary) in a web view. When the
 * dialog closes, the user's voyages are loaded again, so a voyage created on the page shows, and
 * the result goes to the host activity as a VoyageListeners.Listener.
 */
public class CreateVoyageDialog extends BaseDialogFragment {

    /**
     * Null after onDestroyView; the ancillary result checks it before loading.
     */
    private WebView webView;
    private View progressView;
    private TextView titleView;

    /**
     * fullScreen gives the page the whole screen.
     */
    public static void show(boolean fullScreen, FragmentManager fragmentManager) {
        // A show committed after the manager's state is saved would throw, so the call is dropped
        // then.
        if (fragmentManager == null || fragmentManager.isStateSaved()) {
            return;
        }
        dismissExisting(fragmentManager, CreateVoyageDialog.class.toString());
        Bundle args = new Bundle();
        // Read in onStart to pick the window height.
        args.putBoolean("KY_FULL_SCREEN", fullScreen);
        CreateVoyageDialog dialog = new CreateVoyageDialog();
        dialog.setArguments(args);
        dialog.show(fragmentManager, CreateVoyageDialog.class.toString());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.create_voyage_dialog, container, false);
        titleView = view.findViewById(R.id.createVoyageTitleTV);
        progressView = view.findViewById(R.id.createVoyageProgress);
        webView = view.findViewById(R.id.createVoyageWV);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setDomStorageEnabled(true);
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageFinished(WebView view, String url) {
                // The page can finish after onDestroyView has cleared the progress view.
                if (progressView != null) {
                    progressView.setVisibility(View.GONE);
                }
            }
        });
        view.findViewById(R.id.closeBtn).setOnClickListener(v -> dismiss());
        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Taken now, while the fragment is attached; requireContext would throw if called after a
        // detach.
        final android.content.Context context = requireContext().getApplicationContext();
        TaskRunner.execute(new BackgroundTask<AncillaryItem>() {
            @Override
            protected AncillaryItem compute() throws Exception {
                return AncillaryInfo.getGroupAncillary("create_new_voyage", true, DatabaseHelper.getInstance(context));
            }

            @Override
            public void onResult(AncillaryItem ancillary) {
                // The result can arrive after the activity or the view is gone.
                if (isActivityGone() || webView == null) {
                    return;
                }
                // Without the page there is nothing to create a voyage with.
                if (ancillary == null || StringUtils.isBlank(ancillary.url)) {
                    dismissAllowingStateLoss();
                    return;
                }
                titleView.setText(ancillary.name);
                // A template carries the page itself rather than its address.
                if (ancillary.urlIsTemplate) {
                    // With a null base URL the HTML has no page address to resolve relative links
                    // against.
                    webView.loadDataWithBaseURL(null, ancillary.url, "text/html", "utf-8", null);
                } else {
                    webView.loadUrl(ancillary.url);
                }
            }
        });
    }

    @Override
    public void onStart() {
        super.onStart();
        Bundle args = getArguments();
        Window window = getDialog() != null ? getDialog().getWindow() : null;
        if (window != null) {
            boolean fullScreen = args != null && args.getBoolean("KY_FULL_SCREEN", false);
            // Width always fills the screen; height fills it only in full-screen mode and
            // otherwise wraps the page.
            window.setLayout(ViewGroup.LayoutParams.MATCH_PARENT,
                    fullScreen ? ViewGroup.LayoutParams.MATCH_PARENT : ViewGroup.LayoutParams.WRAP_CONTENT);
        }
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);
        // A dialog torn down with its screen (a rotation) was not closed by the user.
        final FragmentActivity activity = getActivity();
        if (isStateSaved() || !(activity instanceof VoyageListeners.Listener) || activity.isFinishing()) {
            return;
        }
        TaskRunner.execute(new BackgroundTask<Integer>() {
            @Override
            protected Integer compute() throws Exception {
                ApiResponse<String> response = ActivityService.getResponse(activity.getApplicationContext());
                if (response == null || !response.isSuccess() || StringUtils.isEmpty(response.data)) {
                    // No response, a failed one and an empty body all give -500.
                    return -500;
                }
                try {
                    // A failure while parsing or syncing is logged and gives -501; otherwise the
                    // code is VoyageSync's own.
                    return VoyageSync.syncVoyages(new JSONObject(response.data), activity, activity.getApplicationContext());
                } catch (Exception e) {
                    ErrorLogger.log(e, false);
                    return -501;
                }
            }

            @Override
            public void onResult(Integer code) {
                // The activity captured at dismissal may be finishing by the time the sync ends.
                if (!activity.isFinishing()) {
                    ((VoyageListeners.Listener) activity).onMessageCode(code);
                }
            }
        });
    }

    @Override
    public void onDestroyView() {
        if (webView != null) {
            // Nulling it after destroy also makes a pending ancillary result return early.
            webView.destroy();
            webView = null;
        }
        progressView = null;
        titleView = null;
        super.onDestroyView();
    }
}
