/*
 * Dialog fragment that shows either a url, with optional request headers, or an html text loaded
 * against a base url. The static openers pack every option into a Bundle through createArguments,
 * and onViewCreated reads the same keys back to set up the WebView, its link handling and the
 * title. Link taps go through a fixed chain of handlers. Page start, page finish and dismissal are
 * reported to the parent fragment or, without one, the activity, when it implements
 * WebNavigator.Callback, WebNavigator.Listener or WebDialogCallbacks.Callback. Subclasses change
 * the layout, back behaviour and link handling by overriding getLayoutId, dismissDialog and
 * onBackButtonUrl.
 */
package com.velbevik.view.web;

import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.fragment.app.FragmentManager;

import com.velbevik.Navigator;
import com.velbevik.itinerary.model.TripAction;
import com.velbevik.tools.StringUtils;
import com.velbevik.view.BaseMainMtripActivity;
import com.velbevik.view.fragment.base.BaseDialogFragment;
import com.velbevik.view.fragment.detail.PoiDialogFragment;
import com.velbevik.view.web.dialog.WebDialogCallbacks;
import com.runawaytrips.guides.alicante.R;

import java.util.HashMap;

/**
 * Dialog showing a web page: a url (with optional request headers) or an html text loaded against
 * a base url. Its arguments come from createArguments. Back steps back in the page history first.
 * When it closes, a host (parent fragment first, then the activity) that listens is told.
 */
public class WebPageOpener extends BaseDialogFragment {

    /**
     * Set in onViewCreated and nulled in onDestroyView; uses outside the view's life check for
     * null.
     */
    public WebView webView;

    /**
     * A url page, or an html text when content is not a url; showTitle shows the page's title above
     * it, javaScript enables scripts and fullScreen gives it the whole screen.
     */
    public static void open(int id, String content, boolean showTitle, boolean javaScript, boolean fullScreen,
                            FragmentManager fragmentManager) {
        boolean isUrl = content != null && content.trim().matches("[a-zA-Z][a-zA-Z0-9+.-]*:\\S*");
        show(new WebPageOpener(), createArguments(id, null, showTitle, isUrl ? null : content, null, false, Color.WHITE,
                isUrl ? content.trim() : null, false, -1, false, fullScreen, null, javaScript, true, false),
                fragmentManager);
    }

    /**
     * Every web dialog is built from these arguments. A text zoom of -1 or less keeps the default;
     * links open in the browser when openLinksOutside; closable lets back and a tap outside close
     * the dialog.
     */
    public static Bundle createArguments(int id, String title, boolean showTitle, String html, String baseUrl,
                                         boolean showBackground, int backgroundColor, String url, boolean zoomable,
                                         int textZoom, boolean openLinksOutside, boolean fullScreen,
                                         HashMap<String, String> headers, boolean javaScript, boolean closable,
                                         boolean domStorage) {
        Bundle args = new Bundle();
        // Each key here must match the one onViewCreated reads; renaming only one side drops that
        // option without error.
        args.putInt("facebook-session", id);
        args.putString("title_key", title);
        args.putBoolean("show_title", showTitle);
        args.putString("KY_TEXT", html);
        args.putString("base_url", baseUrl);
        args.putBoolean("show_background", showBackground);
        args.putInt("background_color", backgroundColor);
        args.putString("url", url);
        args.putBoolean("zoomable", zoomable);
        args.putInt("text_zoom", textZoom);
        args.putBoolean("links_outside", openLinksOutside);
        args.putBoolean("full_screen", fullScreen);
        // Stored as Serializable and read back with an unchecked cast in onViewCreated; null there
        // means a plain loadUrl.
        args.putSerializable("headers", headers);
        args.putBoolean("javascript", javaScript);
        args.putBoolean("closable", closable);
        args.putBoolean("dom_storage", domStorage);
        return args;
    }

    /**
     * Shows the dialog under its class name, after any dialog shown under it.
     */
    static void show(WebPageOpener dialog, Bundle args, FragmentManager fragmentManager) {
        // Showing after the state is saved would make the fragment commit throw, so the call is
        // dropped instead.
        if (fragmentManager == null || fragmentManager.isStateSaved()) {
            return;
        }
        // The tag is the class's toString, so each subclass keeps its own slot, and opening the
        // same class again first goes through dismissExisting with that tag.
        String tag = dialog.getClass().toString();
        dismissExisting(fragmentManager, tag);
        dialog.setArguments(args);
        // Cancelable lets the dialog's own back press and a tap outside close it; onBackPressed
        // checks the same flag.
        dialog.setCancelable(args.getBoolean("closable"));
        dialog.show(fragmentManager, tag);
    }

    public int getLayoutId() {
        return R.layout.web_page_dialog;
    }

    /**
     * Read in onCreate, where setStyle must run before the dialog is built, so the full-screen
     * theme depends on the arguments being set before show.
     */
    public boolean isFullScreen() {
        return getArguments() != null && getArguments().getBoolean("full_screen");
    }

    /**
     * Back with no page left in the history.
     */
    public void dismissDialog() {
        dismiss();
    }

    /**
     * A link the page asks for; true when it was handled here.
     */
    public boolean onBackButtonUrl(String url) {
        // The default handles nothing; a subclass returns true to stop the WebView from loading
        // the link.
        return false;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (isFullScreen()) {
            setStyle(STYLE_NORMAL, R.style.Theme_Mtrip_Dialog_FullScreen);
        }
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(getLayoutId(), container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Without arguments every flag reads false, text_zoom falls back to -1, and loading takes
        // the html branch.
        Bundle args = getArguments() != null ? getArguments() : new Bundle();
        webView = view.findViewById(R.id.webView);
        final TextView titleView = view.findViewById(R.id.webTitleTV);
        final boolean showTitle = args.getBoolean("show_title");
        String title = args.getString("title_key");
        // The title view may be missing from a subclass's layout; with showTitle false it keeps
        // the layout's visibility.
        if (titleView != null && showTitle) {
            titleView.setVisibility(View.VISIBLE);
            titleView.setText(title);
        }

        WebSettings settings = webView.getSettings();
        settings.setJavaScriptEnabled(args.getBoolean("javascript"));
        settings.setDomStorageEnabled(args.getBoolean("dom_storage"));
        settings.setBuiltInZoomControls(args.getBoolean("zoomable"));
        settings.setDisplayZoomControls(false);
        int textZoom = args.getInt("text_zoom", -1);
        // Zero is ignored as well, not just -1; a value of 150 would show text at 150 percent.
        if (textZoom > 0) {
            settings.setTextZoom(textZoom);
        }
        // background_color is used only with show_background; otherwise the page is transparent
        // over the dialog.
        webView.setBackgroundColor(args.getBoolean("show_background")
                ? args.getInt("background_color", Color.WHITE) : Color.TRANSPARENT);

        final boolean linksOutside = args.getBoolean("links_outside");
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // Checks run in order, so a subclass hook wins over place links, internal links
                // and the outside browser. Returning false lets the WebView load the url itself.
                if (onBackButtonUrl(url)) {
                    return true;
                }
                // a link of the guide's text: a place opens its page, an internal link its screen
                if (url != null && url.startsWith("mtrip://poi/") && getActivity() instanceof BaseMainMtripActivity) {
                    PoiDialogFragment.openPoiDialogFromKey(url, 61000, (BaseMainMtripActivity) getActivity());
                    return true;
                }
                if (TripAction.isInternalLink(url) && getActivity() != null) {
                    Navigator.openInternalLink(url, getActivity());
                    return true;
                }
                // Only links that no earlier check took are sent outside.
                if (linksOutside && getActivity() != null) {
                    Navigator.openUrl(url, getActivity());
                    return true;
                }
                return false;
            }

            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                // The host is looked up on each event, so a dialog inside a fragment reports to
                // that fragment and not to the activity.
                if (getHostObject() instanceof WebNavigator.Callback) {
                    ((WebNavigator.Callback) getHostObject()).hide();
                }
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                Object host = getHostObject();
                // A host implementing both interfaces gets both calls.
                if (host instanceof WebDialogCallbacks.Callback) {
                    ((WebDialogCallbacks.Callback) host).onHeightChanged(view.getContentHeight());
                }
                if (host instanceof WebNavigator.Callback) {
                    ((WebNavigator.Callback) host).show();
                }
            }
        });
        webView.setWebChromeClient(new WebChromeClient() {
            @Override
            public void onReceivedTitle(WebView view, String pageTitle) {
                // A page title only fills an empty title view, so a title from the arguments wins,
                // and once set it is not overwritten by later pages.
                if (titleView != null && showTitle && StringUtils.isEmpty(titleView.getText().toString())) {
                    titleView.setText(pageTitle);
                }
            }
        });

        // Restoring brings back the page history, so returning here keeps the arguments from
        // reloading the first page over it.
        if (savedInstanceState != null) {
            webView.restoreState(savedInstanceState);
            return;
        }
        String url = args.getString("url");
        HashMap<String, String> headers = (HashMap<String, String>) args.getSerializable("headers");
        // A url wins over html. The html is loaded with base_url, so its relative links and files
        // resolve against that address.
        if (!StringUtils.isEmpty(url)) {
            if (headers != null) {
                webView.loadUrl(url, headers);
            } else {
                webView.loadUrl(url);
            }
        } else {
            webView.loadDataWithBaseURL(args.getString("base_url"), StringUtils.nullToEmpty(args.getString("KY_TEXT")),
                    "text/html", "utf-8", null);
        }
    }

    @Override
    public void onSaveInstanceState(@NonNull Bundle outState) {
        super.onSaveInstanceState(outState);
        if (webView != null) {
            webView.saveState(outState);
        }
    }

    @Override
    public void onBackPressed() {
        // Back walks the page history first; with no history left, a non-closable dialog ignores
        // back.
        if (webView != null && webView.canGoBack()) {
            webView.goBack();
        } else if (isCancelable()) {
            dismissDialog();
        }
    }

    @Override
    public void onDismiss(@NonNull DialogInterface dialog) {
        super.onDismiss(dialog);
        // A dismissal while the fragment is not resumed, such as one during teardown, tells no
        // host.
        if (!isResumed()) {
            return;
        }
        // One host may implement several of these interfaces and then gets each call, in this
        // order.
        Object host = getHostObject();
        if (host instanceof WebDialogCallbacks.Callback) {
            ((WebDialogCallbacks.Callback) host).onPageClosed();
        }
        if (host instanceof WebNavigator.Listener) {
            ((WebNavigator.Listener) host).onDialogClosed();
        }
        if (host instanceof WebNavigator.Callback) {
            ((WebNavigator.Callback) host).onDismiss();
        }
    }

    /**
     * The parent fragment when there is one, otherwise the activity.
     */
    private Object getHostObject() {
        // Looked up on each call rather than stored; a dialog shown from an activity's fragment
        // manager has no parent fragment.
        return getParentFragment() != null ? getParentFragment() : getActivity();
    }

    @Override
    public void onDestroyView() {
        if (webView != null) {
            // Nulled after destroy so the null checks in onSaveInstanceState and onBackPressed
            // skip the freed view.
            webView.destroy();
            webView = null;
        }
        super.onDestroyView();
    }
}
