/*
 * Shows the current agency group. On create a background task loads the group, and its result
 * fills the title, a joined address line, the logo and one contact row per channel. A row whose
 * value is empty is hidden; otherwise it gets a click listener that calls one of the static
 * helpers at the end of the class. A non-empty description is rendered in a WebView built at
 * runtime, whose links go through AgencyWebViewClient, and onDestroy destroys that WebView and
 * empties its container.
 */
package com.velbevik.view.travel;

import android.content.Context;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.velbevik.Navigator;
import com.velbevik.async.BackgroundTask;
import com.velbevik.async.TaskRunner;
import com.velbevik.database.DatabaseHelper;
import com.velbevik.guide.ArticleInfo;
import com.velbevik.guide.GroupInfo;
import com.velbevik.offline.FileStorage;
import com.velbevik.tools.Analytics;
import com.velbevik.tools.AppPreferences;
import com.velbevik.tools.CursorUtils;
import com.velbevik.tools.ErrorLogger;
import com.velbevik.tools.FileUtils;
import com.velbevik.tools.StringUtils;
import com.velbevik.view.BaseMtripActivity;
import com.velbevik.view.component.ImageLoader;
import com.velbevik.view.web.HtmlUtils;
import com.velbevik.view.web.WebPageOpener;
import com.runawaytrips.guides.alicante.R;

import java.io.File;

public class GuideYourAgencyActivity extends BaseMtripActivity {

    /**
     * Both fields are set only when the group has a description, and they stay null otherwise.
     * onDestroy releases them.
     */
    private LinearLayout webViewContainer;
    private WebView agencyWebView;


    @Override
    public final void closeScreen() {
        finish();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        final WebView webView = this.agencyWebView;
        if (webView != null) {
            HtmlUtils.destroyWebView(webView);
            agencyWebView = null;
        }
        final LinearLayout container = this.webViewContainer;
        if (container != null) {
            container.removeAllViews();
            webViewContainer = null;
        }
    }

    @Override
    public final void onCreateActivity(Bundle savedInstanceState) {
        super.onCreateActivity(savedInstanceState);
        setContentView(R.layout.guide_your_agency_activity);
        final GuideYourAgencyActivity activity = this;
        getApplicationContext();
        Analytics.trackScreen("Message-agency");
        findViewById(R.id.infoIB).setOnClickListener(new InfoClickListener(activity));
        // The group is read from the database in compute, and every view update happens in
        // onResult.
        TaskRunner.execute(new BackgroundTask() {
                          @Override
                          public final Object compute() throws Exception {
                              return loadGroup();
                          }

                          @Override
                          public final void onResult(final Object result1) {
                              GroupInfo group = (GroupInfo) result1;
                              // The base onResult is called first, before the finishing and null
                              // checks.
                              super.onResult(group);

                              // group is null when no current group exists or when loading threw,
                              // since loadGroup logs the exception and returns null.
                              if (isFinishing() || group == null) {
                                  return;
                              }
                              final GuideYourAgencyActivity activity = GuideYourAgencyActivity.this;
                              final Context   applicationContext = activity.getApplicationContext();
                              ((TextView) activity.findViewById(R.id.titleTV)).setText(group.name);
                              // The parts are joined in the order address1, address2, zip, city,
                              // country, with ", " between them and empty parts left out.
                              String addressString = joinNonEmpty(group.address1, "");
                              addressString = joinNonEmpty(group.address2, addressString);
                              addressString = joinNonEmpty(group.zip, addressString);
                              addressString = joinNonEmpty(group.city, addressString);
                              addressString = joinNonEmpty(group.country, addressString);


                              final ImageView headerLogo = (ImageView) activity.findViewById(R.id.hearderLogoIV);
                              // The logo is half the screen width; its height keeps the layout
                              // value.
                              headerLogo.getLayoutParams().width = AppPreferences.getInstance(
                                      applicationContext).screenWidth / 2;

                              ((TextView) activity.findViewById(R.id.addressTV)).setText(addressString);
                              // The local path is the images folder, then "/", then the file name
                              // taken from the picture URL.
                              final String localImagePath = FileStorage.getInstance(applicationContext).getImagesFolderPath() + "/" + FileUtils.getFileName(
                                      group.pictureUrl);
                              // The image is loaded when a local file exists or a URL is set. The
                              // logo stays visible only when the picture URL is non-empty.
                              if (new File(localImagePath).exists() || !StringUtils.isEmpty(group.pictureUrl)) {
                                  ImageLoader.loadCachedImage(FileUtils.getFileName(group.pictureUrl), group.pictureUrl, headerLogo, FileStorage.getInstance(
                                          applicationContext).getImagesFolderPath());
                                  if (StringUtils.isEmpty(group.pictureUrl)) {
                                      headerLogo.setVisibility(View.GONE);
                                  }
                              } else {
                                  headerLogo.setVisibility(View.GONE);
                              }
                              // Every contact channel follows the same rule: hidden when its value
                              // is empty, otherwise a listener holding the group is attached.
                              if (StringUtils.isEmpty(group.phone)) {
                                  findViewById(R.id.phoneITV).setVisibility(View.GONE);
                              } else {
                                  findViewById(R.id.phoneITV).setOnClickListener(new PhoneClickListener(activity, group));
                              }
                              if (StringUtils.isEmpty(group.email)) {
                                  findViewById(R.id.mailITV).setVisibility(View.GONE);
                              } else {
                                  findViewById(R.id.mailITV).setOnClickListener(new MailClickListener(activity, group));
                              }
                              if (StringUtils.isEmpty(group.website)) {
                                  findViewById(R.id.websiteITV).setVisibility(View.GONE);
                              } else {
                                  findViewById(R.id.websiteITV).setOnClickListener(new WebsiteClickListener(activity, group));
                              }
                              if (StringUtils.isEmpty(group.twPage)) {
                                  findViewById(R.id.twitterITV).setVisibility(View.GONE);
                              } else {
                                  findViewById(R.id.twitterITV).setOnClickListener(new TwitterClickListener(activity, group));
                              }
                              if (StringUtils.isEmpty(group.fbPage)) {
                                  findViewById(R.id.facebookITV).setVisibility(View.GONE);
                              } else {
                                  findViewById(R.id.facebookITV).setOnClickListener(new FacebookClickListener(activity, group));
                              }

                              // With no description, the whole group info block is hidden and no
                              // WebView is created, so onDestroy has nothing to release.
                              if (StringUtils.isEmpty(group.description)) {
                                  GuideYourAgencyActivity.this.findViewById(R.id.groupInfoLL).setVisibility(View.GONE);

                              } else {

                                  webViewContainer = (LinearLayout) activity.findViewById(R.id.webviewLL);
                                  // The WebView is created in code rather than inflated, which is
                                  // why onDestroy destroys it explicitly.
                                  agencyWebView = HtmlUtils.createWebView(activity);
                                  HtmlUtils.configure(agencyWebView);

                                  agencyWebView.setWebViewClient(new AgencyWebViewClient(activity));
                                  // Upper-case <BR> tags are lowered before HtmlUtils.buildHtml.
                                  // The page is loaded with no base URL and about:blank as the
                                  // history URL.
                                  agencyWebView.loadDataWithBaseURL(null, HtmlUtils.buildHtml(
                                          applicationContext, group.description.replaceAll("<BR>", "<br>"), "", activity, false), "text/html", "UTF-8", "about:blank");
                                  webViewContainer.addView(agencyWebView);
                              }
                          }

                          // Exceptions from the database read are logged and turned into a null
                          // result, which onResult treats as nothing to show.
                          private GroupInfo loadGroup() {
                              GroupInfo Result = null;
                              try {
                                  Result = GroupInfo.loadCurrentGroup(DatabaseHelper.getInstance(getApplicationContext()));
                              } catch (final Exception e) {
                                  ErrorLogger.log(e, false);
                              }
                              return Result;
                          }
                      }
        );
    }

    /**
     * Appends addition to the accumulated string, adding ", " only when both are non-empty.
     * Example: ("B", "A") gives "A, B", and ("B", "") gives "B". An empty addition returns the
     * accumulated string unchanged.
     */
    private static String joinNonEmpty(final String addition, String addressString) {
        if (!StringUtils.isEmpty(addition)) {
            if (!StringUtils.isEmpty(addressString)) {
                addressString += ", ";
            }
            addressString += addition;
        }
        return addressString;
    }

    static void showAbout(final GuideYourAgencyActivity activity) {
        final Context applicationContext = activity.getApplicationContext();
        Navigator.showHtmlDialog(activity.getString(R.string.About),
                ArticleInfo.getArticleHtml(6, DatabaseHelper.getInstance(activity.getApplicationContext())),
                "file://" + FileStorage.getInstance(applicationContext).getRootPath() + "/files", -1, false, true,
                activity.getSupportFragmentManager());
    }

    /**
     * Builds a tel: URI from the group phone. Example: "+34 (0) 965 123 456" has "(" at 4 and ")"
     * at 6, which becomes 7, so "(0)" is removed; stripping spaces then gives "tel:+34965123456".
     */
    static void callPhone(final GuideYourAgencyActivity activity, final GroupInfo group) {
        try {
            String phone = group.phone;
            if (phone == null) {
                return;
            }
            // drop the part written in parentheses
            final int indexOf = phone.indexOf("(");
            int lastIndexOf = phone.lastIndexOf(")");
            // Both brackets must be present. If ")" comes before "(", subSequence throws, the
            // catch logs it, and no call is started.
            if (indexOf != -1 && lastIndexOf != -1) {
                lastIndexOf++;
                phone = phone.replace(phone.subSequence(indexOf, lastIndexOf), "");
            }
            CursorUtils.openUri("tel:" + phone.replace(" ", ""), (Context) activity);
        } catch (final Exception e) {
            ErrorLogger.log(e, false);
        }
    }

    static void sendMail(final GuideYourAgencyActivity activity, final GroupInfo group) {
        // The email is passed on unchanged; the listener that calls this is attached only when the
        // email is non-empty.
        CursorUtils.sendEmail(group.email, activity);
    }

    static void openWebsite(final GuideYourAgencyActivity activity, final GroupInfo group) {
        try {
            // Requires a non-empty website that Uri.parse accepts. The site opens through
            // WebPageOpener, unlike the Twitter and Facebook pages.
            if (group.website != null && group.website.length() > 0 && Uri.parse(group.website) != null) {
                WebPageOpener.open(-1, group.website, false, true, false, activity.getSupportFragmentManager());
            }
        } catch (final Exception e) {
            ErrorLogger.log(e, false);
        }
    }

    static void openTwitter(final GuideYourAgencyActivity activity, final GroupInfo group) {
        try {
            // An empty Twitter page returns before any parsing; other pages are handed to
            // Navigator.openUrl.
            if (StringUtils.isEmpty(group.twPage)) {
                return;
            }
            if (Uri.parse(group.twPage) != null) {
                Navigator.openUrl(group.twPage, activity);
            }
        } catch (final Exception e) {
            ErrorLogger.log(e, false);
        }
    }

    static void openFacebook(final GuideYourAgencyActivity activity, final GroupInfo group) {
        try {
            // Uses the same checks as openWebsite, but opens the page through Navigator.openUrl,
            // and any exception is logged.
            if (group.fbPage != null && group.fbPage.length() > 0 && Uri.parse(group.fbPage) != null) {
                Navigator.openUrl(group.fbPage, activity);
            }
        } catch (final Exception e) {
            ErrorLogger.log(e, false);
        }
    }
}
