/*
 * Full-screen dialog holding a single WebView. After the view is created, a background task reads
 * the main voyage's publicUrl. The result then either loads that page or closes the dialog when
 * there is no URL. onDestroyView destroys the web view and nulls the field, and that null is what
 * lets a late result be ignored.
 */
package com.velbevik.view.fragment.guide;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.fragment.app.FragmentManager;

import com.velbevik.async.BackgroundTask;
import com.velbevik.async.TaskRunner;
import com.velbevik.database.DatabaseHelper;
import com.velbevik.guide.VoyageQueries;
import com.velbevik.itinerary.model.ItineraryDay;
import com.velbevik.tools.StringUtils;
import com.velbevik.view.fragment.base.BaseDialogFragment;
import com.runawaytrips.guides.alicante.R;

/**
 * The online page of the main voyage (its "public_url" setting) in a full-screen web view. The
 * caller has checked the connection.
 */
public class OnlineServiceFragment extends BaseDialogFragment {

    private WebView webView;

    public static void show(FragmentManager fragmentManager) {
        // Nothing is shown without a manager or after its state was saved, since committing the
        // dialog then would throw.
        if (fragmentManager == null || fragmentManager.isStateSaved()) {
            return;
        }
        dismissExisting(fragmentManager, OnlineServiceFragment.class.toString());
        OnlineServiceFragment dialog = new OnlineServiceFragment();
        dialog.setStyle(STYLE_NORMAL, R.style.Theme_Mtrip_Dialog_FullScreen);
        dialog.show(fragmentManager, OnlineServiceFragment.class.toString());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        webView = new WebView(inflater.getContext());
        // JavaScript and DOM storage are on for the page. A plain WebViewClient keeps link
        // navigation inside this view instead of handing it to another app.
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setDomStorageEnabled(true);
        webView.setWebViewClient(new WebViewClient());
        return webView;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        final Context context = requireContext().getApplicationContext();
        TaskRunner.execute(new BackgroundTask<String>() {
            @Override
            protected String compute() throws Exception {
                // The voyage is looked up on a background thread; a missing voyage gives a null
                // URL.
                ItineraryDay voyage = VoyageQueries.getMainVoyageDetails(false, false, DatabaseHelper.getInstance(context));
                return voyage != null ? voyage.publicUrl : null;
            }

            @Override
            public void onResult(String url) {
                // A null web view means the view was destroyed before the lookup finished, so the
                // result is dropped.
                if (webView == null) {
                    return;
                }
                if (StringUtils.isEmpty(url)) {
                    // An empty or null URL closes the dialog, allowing state loss because the
                    // result can arrive after state was saved.
                    dismissAllowingStateLoss();
                } else {
                    webView.loadUrl(url);
                }
            }
        });
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        if (webView != null) {
            // destroy frees the web view, and nulling it makes any pending onResult return early.
            webView.destroy();
            webView = null;
        }
    }
}
