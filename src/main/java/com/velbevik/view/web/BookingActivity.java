/*
 * Screen started from a notification: it first cancels that notification by the id it carries,
 * then works in one of two modes. In the flight mode it looks up a stored JSON under a key from
 * the intent and hands it to CheckingFlightReceiver.openTransportFromJson, finishing when nothing
 * is stored. Otherwise it shows a WebView with an optional title and the intent's url. The page
 * history survives recreation through the saved state, and back walks that history first.
 */
package com.velbevik.view.web;

import android.content.Intent;
import android.os.Bundle;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import com.velbevik.Navigator;
import com.velbevik.services.CheckingFlightReceiver;
import com.velbevik.tools.AppPreferences;
import com.velbevik.tools.NotificationBuilder;
import com.velbevik.tools.StringUtils;
import com.velbevik.view.BaseMtripActivity;
import com.runawaytrips.guides.alicante.R;

/**
 * Opened from the check-in notifications of CheckingFlightReceiver. The online check-in alert
 * (fbMode 1125) shows the airline's check-in page; the flight reminder (fbMode 171255) opens the
 * flight it names.
 */
public class BookingActivity extends BaseMtripActivity {

    private WebView webView;

    @Override
    protected void onCreateActivity(Bundle savedInstanceState) {
        super.onCreateActivity(savedInstanceState);
        Intent intent = getIntent();
        // -1 marks an intent without a notification to cancel.
        int notificationId = intent.getIntExtra("NOTIFICATION_ID", -1);
        if (notificationId != -1) {
            NotificationBuilder.cancelNotification(notificationId, getApplicationContext());
        }
        if (intent.getIntExtra("fbMode", -1) == 171255) {
            String json = AppPreferences.getInstance(this).getSecretStringOrNull(intent.getStringExtra("BRODCAST_INFO_NOTIFICATION_RD"));
            if (!StringUtils.isEmpty(json)) {
                // The flight opens on this screen once loaded, so it stays open meanwhile.
                CheckingFlightReceiver.openTransportFromJson(json, this);
            } else {
                finish();
            }
            // This mode never builds the layout, so webView stays null and onSaveInstanceState and
            // onBackPressed fall through to the base class.
            return;
        }
        setContentView(R.layout.web_page_dialog);
        TextView titleView = findViewById(R.id.webTitleTV);
        String title = intent.getStringExtra("title_key");
        if (!StringUtils.isEmpty(title)) {
            titleView.setText(title);
            titleView.setVisibility(TextView.VISIBLE);
        }
        webView = findViewById(R.id.webView);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setDomStorageEnabled(true);
        // A plain WebViewClient keeps followed links inside this WebView instead of handing them
        // to another app.
        webView.setWebViewClient(new WebViewClient());
        String url = intent.getStringExtra("url_web_view_key");
        // A recreated screen restores its history instead of loading again. A fresh one loads only
        // when the load flag is set and the url is not empty; otherwise the page stays blank.
        if (savedInstanceState != null) {
            webView.restoreState(savedInstanceState);
        } else if (intent.getBooleanExtra("is_load_web_view_key", false) && !StringUtils.isEmpty(url)) {
            webView.loadUrl(url);
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (webView != null) {
            webView.saveState(outState);
        }
    }

    @Override
    public void onBackPressed() {
        if (webView != null && webView.canGoBack()) {
            webView.goBack();
        } else {
            super.onBackPressed();
        }
    }

    @Override
    public void closeScreen() {
        // With nothing of this task under it, as when opened from the notification, closing goes
        // home instead of just finishing.
        if (isTaskRoot()) {
            Navigator.toHome(this);
        } else {
            finish();
        }
    }

    @Override
    protected String getScreenName() {
        return "Online check-in";
    }
}
