package com.velbevik.view.web;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.text.TextUtils;
import android.view.ViewGroup;
import android.webkit.WebSettings;
import android.webkit.WebView;

import androidx.core.content.ContextCompat;
import androidx.core.text.HtmlCompat;

import com.runawaytrips.guides.alicante.R;

import org.apache.commons.text.StringEscapeUtils;

/**
 * Small HTML pieces for the texts shown through Html.fromHtml, and the set-up of the WebViews that
 * show server HTML.
 */
public final class HtmlUtils {

    private HtmlUtils() {
    }

    public static String bold(String text) {
        return "<b>" + nullToEmpty(text) + "</b>";
    }

    /**
     * Additional remarks are shown in italics.
     */
    public static String wrapText(String text) {
        return "<i>" + nullToEmpty(text) + "</i>";
    }

    /**
     * Underlined, so a tappable label reads as a link.
     */
    public static String wrapLink(String text) {
        return "<u>" + nullToEmpty(text) + "</u>";
    }

    /**
     * Text in a color given as "#RRGGBB".
     */
    public static String colorize(String text, String hexColor) {
        return "<font color=\"" + nullToEmpty(hexColor) + "\">" + nullToEmpty(text) + "</font>";
    }

    /**
     * A link whose text is the address itself.
     */
    public static String link(String url) {
        String escaped = TextUtils.htmlEncode(nullToEmpty(url).trim());
        return "<a href=\"" + escaped + "\">" + escaped + "</a>";
    }

    /**
     * Plain text for an HTML body: line breaks become &lt;br&gt;; markup already in the text is
     * kept.
     */
    public static String toHtml(String text) {
        return nullToEmpty(text).replaceAll("(\r\n|\n)", "<br>");
    }

    /**
     * Escapes &lt;, &gt;, &amp; and quotes, so the text shows as is inside HTML.
     */
    public static String escapeHtml(String text) {
        return TextUtils.htmlEncode(nullToEmpty(text));
    }

    /**
     * Turns entities back into characters, for HTML that was stored escaped.
     */
    public static String decode(String html) {
        return StringEscapeUtils.unescapeHtml4(nullToEmpty(html));
    }

    /**
     * The text of an HTML fragment, without its markup.
     */
    public static String toPlainText(String html) {
        return HtmlCompat.fromHtml(nullToEmpty(html), HtmlCompat.FROM_HTML_MODE_LEGACY).toString();
    }

    /**
     * A short label for a card: paragraph tags (which add blank lines in a TextView) and line
     * breaks at both ends are removed.
     */
    public static String cleanHtml(String html) {
        String text = nullToEmpty(html).replaceAll("(?i)</?p[^>]*>", " ").trim();
        return text.replaceAll("^((?i)<br\\s*/?>|\\s)+|((?i)<br\\s*/?>|\\s)+$", "");
    }

    public static WebView createWebView(Activity activity) {
        WebView webView = new WebView(activity);
        webView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));
        return webView;
    }

    /**
     * For server text: no file access, JavaScript off, transparent over the screen's background.
     */
    @SuppressLint("SetJavaScriptEnabled")
    public static void configure(WebView webView) {
        WebSettings settings = webView.getSettings();
        settings.setJavaScriptEnabled(false);
        settings.setAllowFileAccess(false);
        settings.setAllowContentAccess(false);
        settings.setDefaultTextEncodingName("UTF-8");
        webView.setBackgroundColor(Color.TRANSPARENT);
        webView.setVerticalScrollBarEnabled(false);
    }

    /**
     * Stops and frees a WebView that is no longer shown.
     */
    public static void destroyWebView(WebView webView) {
        webView.stopLoading();
        if (webView.getParent() instanceof ViewGroup) {
            ((ViewGroup) webView.getParent()).removeView(webView);
        }
        webView.setWebViewClient(null);
        webView.destroy();
    }

    /**
     * A page for the body in the app's colors: dark text, links in the main color, at the user's
     * font scale. extraCss is added to the style sheet; rightToLeft sets the page direction.
     */
    public static String buildHtml(Context context, String body, String extraCss, Activity activity, boolean rightToLeft) {
        String textColor = toHex(ContextCompat.getColor(context, R.color.darkGreyColor));
        String linkColor = toHex(ContextCompat.getColor(context, R.color.mainColor));
        int fontSize = Math.round(15 * activity.getResources().getConfiguration().fontScale);
        return "<html" + (rightToLeft ? " dir=\"rtl\"" : "") + "><head>"
                + "<meta name=\"viewport\" content=\"width=device-width, initial-scale=1\">"
                + "<meta http-equiv=\"Content-Type\" content=\"text/html; charset=utf-8\">"
                + "<style>body{margin:0;padding:0;background:transparent;color:" + textColor
                + ";font-family:sans-serif;font-size:" + fontSize + "px;}a{color:" + linkColor + ";}"
                + "img{max-width:100%;height:auto;}" + nullToEmpty(extraCss) + "</style></head><body>"
                + nullToEmpty(body) + "</body></html>";
    }

    private static String toHex(int color) {
        return String.format("#%06X", 0xFFFFFF & color);
    }

    private static String nullToEmpty(String text) {
        return text == null ? "" : text;
    }
}
