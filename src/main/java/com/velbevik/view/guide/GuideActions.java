/*
 * Routes guide-screen actions through static helpers. Menu button ids map to navigation calls. The
 * augmented reality entry checks the hardware and the camera permission before starting a task.
 * Subject info text, a tag's subject and an article are each read from the database in a
 * background compute, and onResult touches the UI only after checking that the fragment or
 * activity is still alive. showGuideDialog and openArticle show progress 145 in onPrepare and hide
 * it in onResult. OpenAncillaryLinkTask calls appendBookingDates from its compute before opening a
 * link.
 */
package com.velbevik.view.guide;

import android.Manifest;
import android.content.Context;

import com.velbevik.async.BackgroundTask;
import com.velbevik.async.TaskRunner;
import com.velbevik.database.Database;
import com.velbevik.database.DatabaseHelper;
import com.velbevik.guide.ArticleInfo;
import com.velbevik.guide.GuideSubject;
import com.velbevik.guide.InfoItem;
import com.velbevik.guide.Trip;
import com.velbevik.model.AddSource;
import com.velbevik.offline.AccomodationNavigator;
import com.velbevik.offline.FileStorage;
import com.velbevik.offline.dialog.FragmentDialogHelper;
import com.velbevik.Navigator;
import com.velbevik.enums.MapMode;
import com.velbevik.tools.AppSession;
import com.velbevik.tools.PermissionUtils;
import com.velbevik.tools.StringUtils;
import com.velbevik.tools.CursorUtils;
import com.velbevik.view.BaseParseActivity;
import com.velbevik.view.fragment.BaseMtripFragment;
import com.runawaytrips.guides.alicante.R;

import java.util.Calendar;

public final class GuideActions {
    public GuideActions() {
        super();
    }

    /**
     * Each branch returns after its action, so at most one runs, and an id that matches none of
     * the six buttons does nothing. The nearby button starts fragment task 798. The upgrade button
     * calls AppSession.init on every tap, before AppSession.guideId is read for the message.
     */
    public static void handleMenuAction(final BaseMtripFragment baseMtripFragment, final int i) {
        if(i == R.id.augmentedRealityBtn) {
            showAugmentedReality(baseMtripFragment);
            return;
        }
        if(i == R.id.favoriteBtn) {
            AccomodationNavigator.openFavorites(baseMtripFragment.getActivity());
            return;
        }
        if(i == R.id.nearByBtn) {
            baseMtripFragment.startTask(798, true, true);
            return;
        }
        if(i == R.id.mapBtn) {
            Navigator.openMode(MapMode.EXPLORATION, false, false, baseMtripFragment.getActivity());
            return;
        }
        if(i == R.id.searchBtn) {
            Navigator.openSearch(baseMtripFragment.getActivity());
            return;
        }
        if(i == R.id.upgradeBtn) {
            Context context = baseMtripFragment.getContext();
            AppSession.init(context);
            baseMtripFragment.showMessage(AppSession.getMessage(AppSession.guideId, context));
        }
    }

    /**
     * Checks run in order: camera, then GPS and compass, then camera permission. The first check
     * that fails shows a message or the rationale and stops. The rationale dialog gets the same
     * number, 797, that startTask receives once every check passes.
     */
    public static void showAugmentedReality(final BaseMtripFragment fragment) {
        if(!CursorUtils.hasCamera(fragment.getContext())) {
            Navigator.showMessage(fragment.getString(R.string.No_camera_available), fragment.getActivity());
            return;
        }
        if(!CursorUtils.hasGpsAndCompass(fragment.getContext())) {
            Navigator.showMessage(fragment.getString(R.string.We_re_sorry_but_the_Augmented_Reality_feature_is_not_available_as_your_device_does_not_have_GPS_and_or_a_Compass__), fragment.getActivity());
            return;
        }
        if(!PermissionUtils.hasPermission(fragment.getActivity(), Manifest.permission.CAMERA)) {
            FragmentDialogHelper.showPermissionRationale(797, fragment.getChildFragmentManager(), fragment.getContext());
            return;
        }
        fragment.startTask(797, true, true);
    }

    /**
     * Reads the subject's LANGUAGE.zcode value off the UI thread and passes it to an info dialog,
     * with the subject id as a string. Both branches of compute return a String, which the cast in
     * onResult relies on.
     */
    public static void showDetailDialog(final int subjectId, final BaseMtripFragment baseMtripFragment) {
        TaskRunner.execute(new BackgroundTask() {
            public java.lang.Object compute() throws java.lang.Exception {
                DatabaseHelper database = DatabaseHelper.getInstance(baseMtripFragment.getContext());
                String stringValue = InfoItem.getStringValue(subjectId, "LANGUAGE.zcode", database);
                if(!StringUtils.isEmpty(stringValue)) {
                    return stringValue;
                }
                return "";
            }

            public void onResult(final java.lang.Object object) {
                String text = (String) object;
                // The query can finish after the user has left, so the dialog opens only while the
                // activity remains.
                if(!baseMtripFragment.isActivityGone()) {
                    Navigator.showInfoDialog(text, subjectId + "", 100, false, baseMtripFragment.getChildFragmentManager());
                }
            }
        });
    }

    /**
     * Looks up the subject tagged for guideId. A result of -1 means no tag was found, and subject
     * i opens instead. OpenAncillaryLinkTask passes i as -1.
     */
    static void showGuideDialog(final int guideId, final int i, final BaseParseActivity activity) {
        TaskRunner.execute(new BackgroundTask() {
            public void onPrepare() {
                activity.showProgress(145);
            }

            public java.lang.Object compute() throws java.lang.Exception {
                if(activity != null) {
                    return GuideSubject.getTagSubjectId(guideId, DatabaseHelper.getInstance(activity.getApplicationContext()));
                }
                return null;
            }

            public void onResult(final java.lang.Object object) {
                Integer tagSubjectID = (Integer) object;
                if(!activity.isFinishing()) {
                    activity.hideProgress(145);
                    // For example, tagSubjectID 34 opens subject 34, while -1 opens subject i;
                    // both use AddSource.GUIDE.
                    Navigator.openSubject(tagSubjectID.intValue() == -1 ? Integer.valueOf(i).intValue() : tagSubjectID.intValue(), guideId, AddSource.GUIDE, true, activity);
                }
            }
        });
    }

    static void openArticle(final int articleId, final BaseParseActivity activity) {
        TaskRunner.execute(new BackgroundTask() {
            public void onResult(final java.lang.Object object) {
                ArticleInfo article_info = (ArticleInfo)object;
                if(!activity.isFinishing()) {
                    activity.hideProgress(145);
                    // A missing article, or one with empty content, only hides the progress
                    // indicator.
                    if((article_info != null) && (!StringUtils.isEmpty(article_info.content))) {
                        String title = article_info.title;
                        String content = article_info.content;
                        StringBuilder stringbuilder = (new StringBuilder()).append("file://");
                        String cacheDir = FileStorage.getInstance(activity.getApplicationContext()).getCacheDir();
                        Navigator.showHtmlDialog(title, content, stringbuilder.append(cacheDir).toString(), -1, activity);
                    }
                }
            }

            public void onPrepare() {
                activity.showProgress(145);
            }

            public java.lang.Object compute() throws java.lang.Exception {
                DatabaseHelper db = DatabaseHelper.getInstance(activity.getApplicationContext());
                return ArticleInfo.load(DatabaseHelper.findLocalPk(articleId, "ZARTICLE", db), db);
            }
        });
    }

    // Adds the main trip's check-in and check-out dates to Booking.com search links
    public static String appendBookingDates(final String s, final Database database) {
        String ret_val = s;
        // Any other link is returned unchanged, and the main trip is never read.
        if(s.startsWith("https://m.booking.com/searchresults")) {
            Trip trip = Trip.getMainTrip(database);
            Calendar calendar = Calendar.getInstance();
            // MONTH is zero-based, hence the +1. The fields are read in the default time zone.
            calendar.setTimeInMillis(trip.startDate);
            // Day and month are not zero-padded. For example, a calendar with YEAR y, MONTH 2 and
            // DAY_OF_MONTH 5 gives startDay "5" and startDate "y-3".
            String startDay = "" + calendar.get(Calendar.DAY_OF_MONTH);
            String startDate = calendar.get(Calendar.YEAR) + "-" + (calendar.get(Calendar.MONTH) + 1);
            calendar.setTimeInMillis(trip.endDate);
            String endDay = "" + calendar.get(Calendar.DAY_OF_MONTH);
            String endDate = calendar.get(Calendar.YEAR) + "-" + (calendar.get(Calendar.MONTH) + 1);
            StringBuilder stringBuilder = new StringBuilder(s);
            if(!StringUtils.isEmpty(startDay) && !StringUtils.isEmpty(startDate) && !StringUtils.isEmpty(endDay) && !StringUtils.isEmpty(endDate)) {
                // The six parameters are joined with '&', so they rely on s already carrying a
                // query string.
                stringBuilder.append("&checkin_monthday=" + startDay)
                        .append("&checkin_year_month=" + startDate)
                        .append("&checkout_monthday=" + endDay)
                        .append("&checkout_year_month=" + endDate)
                        .append("&do_availability_check=1")
                        .append("&order=popularity");
                ret_val = stringBuilder.toString();
            }
        }
        return ret_val;
    }
}
