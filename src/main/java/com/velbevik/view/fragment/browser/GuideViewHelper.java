/*
 * Static helpers that bind guide list rows. They fill text views from a database cursor and switch
 * visibility to match, format a price category into the display currency, and color the favourite
 * heart and featured card. They also route add-to-trip and subject actions to the navigator or to
 * dialogs according to the AddSource. No state is kept; each helper reads only its arguments, and
 * the cursor helpers read the row the cursor is already positioned on.
 */
package com.velbevik.view.fragment.browser;

import android.app.Activity;
import android.content.Context;
import android.database.Cursor;
import android.view.View;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.FragmentManager;

import com.velbevik.Navigator;
import com.velbevik.database.Database;
import com.velbevik.tools.CursorUtils;
import com.velbevik.tools.ErrorLogger;
import com.velbevik.tools.StringUtils;
import com.velbevik.tools.ToastUtils;
import com.velbevik.model.AddSource;
import com.velbevik.view.BaseMtripActivity;
import com.velbevik.view.component.items.BorderItemCardView;
import com.velbevik.view.fragment.base.LoginFragmentListener;
import com.velbevik.view.fragment.price.PriceFormatter;
import com.velbevik.view.fragment.detail.PoiDialogFragment;
import com.runawaytrips.guides.alicante.R;

public final class GuideViewHelper {

    public static void bindText(TextView textView, String text, boolean visible) {
        textView.setText(text);
        // The text is set even when the view ends up hidden.
        int visibility = View.GONE;
        if (visible) {
            visibility = View.VISIBLE;
        }
        textView.setVisibility(visibility);
    }

    /**
     * Returns whether a place label is shown. With preferMunicipality true the municipality is
     * preferred and the city area is the fallback; with it false the order is reversed. If both
     * columns are empty the view is hidden and false is returned. A thrown exception is logged and
     * still returns true.
     */
    public static boolean bindMunicipalityOrArea(TextView textView, boolean preferMunicipality, Cursor cursor) {
        String placeName;
        if (textView == null) {
            return false;
        }
        try {
            if (cursor == null) {
                textView.setVisibility(View.GONE);
                return false;
            }
            textView.setVisibility(View.VISIBLE);
            if (preferMunicipality) {
                placeName = Database.getString(cursor, "ZA_ZMUNICIPALITY");
                if (StringUtils.isEmpty(placeName)) {
                    String area = Database.getString(cursor, "ZCITYAREA_ZNAME");
                    if (StringUtils.isEmpty(area)) {
                        textView.setVisibility(View.GONE);
                        return false;
                    }
                    textView.setText(area);
                    return true;
                }
            } else {
                placeName = Database.getString(cursor, "ZCITYAREA_ZNAME");
                if (StringUtils.isEmpty(placeName)) {
                    placeName = Database.getString(cursor, "ZA_ZMUNICIPALITY");
                    if (StringUtils.isEmpty(placeName)) {
                        textView.setVisibility(View.GONE);
                        return false;
                    }
                }
            }
            textView.setText(placeName);
            return true;
        } catch (Exception e) {
            ErrorLogger.log(e, false);
            return true;
        }
    }

    /**
     * ACCOMODATION_GENIUS opens the login flow for subjectId; any other source opens the filtered
     * POI dialog with request code 1000. In both cases notifyActivity additionally notifies the
     * activity through CursorUtils after the dialog is started.
     */
    public static void showSubjectDialog(
            int subjectId,
            int poiId,
            boolean notifyActivity,
            AddSource addSource,
            String message,
            int index,
            String filter,
            String municipalityStatusId,
            FragmentManager fragmentManager,
            BaseMtripActivity baseMtripActivity) {
        if (addSource == AddSource.ACCOMODATION_GENIUS) {
            LoginFragmentListener.show(fragmentManager, subjectId);
        } else {
            PoiDialogFragment.showPoiDialogWithFilter(
                    1000, subjectId, poiId, index, message, filter, municipalityStatusId, fragmentManager);
        }
        if (notifyActivity) {
            CursorUtils.notifyActivity(baseMtripActivity);
        }
    }

    /**
     * ADD_TO_MY_TRIP, ACCOMODATION and GUIDE all open the add-to-trip screen for subjectId, and
     * GUIDE first marks the fragment as coming from the guide. ADD_TO_MY_TRIP_FROM_FAVORITE sets
     * RESULT_OK and shows the trip; every other source sets RESULT_OK and finishes the
     * activity.
     */
    public static void handleAction(int subjectId, AddSource addSource, TripListFragment tripListFragment) {
        if (addSource == AddSource.ADD_TO_MY_TRIP) {
            Navigator.openAddToTrip(
                    subjectId,
                    tripListFragment.getChildFragmentManager(),
                    (BaseMtripActivity) tripListFragment.getActivity());
            return;
        }
        switch (addSource) {
            case ACCOMODATION:
                Navigator.openAddToTrip(
                        subjectId,
                        tripListFragment.getChildFragmentManager(),
                        (BaseMtripActivity) tripListFragment.getActivity());
                return;
            case GUIDE:
                tripListFragment.setFromGuide(true);
                Navigator.openAddToTrip(
                        subjectId,
                        tripListFragment.getChildFragmentManager(),
                        (BaseMtripActivity) tripListFragment.getActivity());
                return;
            case ADD_TO_MY_TRIP_FROM_FAVORITE:
                tripListFragment
                        .getActivity()
                        .setResult(Activity.RESULT_OK);
                Navigator.showTrip(
                        true, (Context) (BaseMtripActivity) tripListFragment.getActivity());
                return;
            default:
                tripListFragment
                        .getActivity()
                        .setResult(Activity.RESULT_OK);
                tripListFragment.getActivity().finish();
                return;
        }
    }

    /**
     * A favorite is drawn as a filled heart in the main color. Otherwise an outline heart is
     * drawn, white (-1) when hasShadow is set and dark grey when it is not.
     */
    public static void setHeartIcon(boolean favorite, boolean hasShadow, TextView textView) {
        Context context = textView.getContext();
        if (favorite) {
            textView.setTextColor(ContextCompat.getColor(context, R.color.mainColor));
            textView.setText(context.getString(R.string.view_icon_heart_filled));
            return;
        }
        textView.setTextColor(
                hasShadow ? -1 : ContextCompat.getColor(context, R.color.darkGreyColor));
        textView.setText(context.getString(R.string.view_icon_heart));
    }

    /**
     * The view is left untouched when there is no formatter or the cursor lacks the price-category
     * or booking-id column. Otherwise it is made visible and receives either a formatted price or
     * an empty string.
     */
    public static void bindPrice(PriceFormatter priceFormatter, Cursor cursor, TextView textView) {
        if (textView == null) {
            return;
        }
        int columnIndex = cursor.getColumnIndex("ZA_ZPRICECAT");
        if (priceFormatter != null && columnIndex != -1 && cursor.getColumnIndex("ZA_ZBOOKINGID") != -1) {
            textView.setVisibility(View.VISIBLE);

            // -1 remains when the price column is null, and it falls through to the empty text
            // below.
            double price = -1.0d;
            if (cursor.getString(columnIndex) != null) {
                // Only booked rows (booking id above 0) with isBudapestOrPrague set are scaled by
                // the payment rate; all other rows use the stored value as it is.
                if (!(Database.getInt(cursor, "ZA_ZBOOKINGID") <= 0 || !priceFormatter.isBudapestOrPrague)) {
                    price = cursor.getDouble(columnIndex) * priceFormatter.paymentInfo.rate;
                } else {
                    price = cursor.getDouble(columnIndex);
                }
            }

            if (price > 0.0d) {
                try {
                    // When the display currency differs, the amount is converted by currency.rate
                    // / paymentInfo.rate and truncated to int before formatting. For example, price
                    // 100 with rates 2 and 4 gives 50.
                    if (!priceFormatter.currency.equals(priceFormatter.paymentInfo)) {
                        textView.setText(priceFormatter.currencyFormat.format(
                                (int) ((price * priceFormatter.currency.rate) / priceFormatter.paymentInfo.rate)));
                        return;
                    }
                    // A whole amount prints as "12.0" and is trimmed to "12"; 12.5 stays as it is.
                    // A space and then the symbol or the code follow, as ToastUtils.useCurrencyCode
                    // decides.
                    String valueOf = String.valueOf(price);
                    int length = valueOf.length();
                    if (valueOf.charAt(length - 2) == '.' && valueOf.charAt(length - 1) == '0') {
                        valueOf = valueOf.substring(0, length - 2);
                    }
                    String sb;
                    if (!ToastUtils.useCurrencyCode(priceFormatter.paymentInfo)) {
                        StringBuilder sb2 = new StringBuilder();
                        sb2.append(valueOf);
                        sb2.append(" ");
                        sb2.append(priceFormatter.paymentInfo.symbol);
                        sb = sb2.toString();
                    } else {
                        StringBuilder sb3 = new StringBuilder();
                        sb3.append(valueOf);
                        sb3.append(" ");
                        sb3.append(priceFormatter.paymentInfo.name);
                        sb = sb3.toString();
                    }
                    textView.setText(sb);
                    return;
                } catch (Exception unused) {
                }
            }
            // Reached for amounts of zero or less and after any formatting exception, so earlier
            // text in the view is cleared.
            textView.setText("");
        }
    }

    /**
     * The badge starts hidden. The card color is set only when the featured column sits at an
     * index above 0: featured rows show the badge on the featured background, and other rows get
     * the main background. When the column is absent, the card color is left as it was.
     */
    public static void bindFeatured(View view, BorderItemCardView cardView, Cursor cursor, Context context) {
        view.setVisibility(View.GONE);
        if (cursor.getColumnIndex("ZA_ZFEATURED") > 0) {
            if (Database.getInt(cursor, "ZA_ZFEATURED") == 1) {
                view.setVisibility(View.VISIBLE);
                cardView.setCardBackgroundColor(ContextCompat.getColor(context, R.color.featuredColor));
                return;
            }
            cardView.setCardBackgroundColor(ContextCompat.getColor(context, R.color.MainBackGroundcolor));
        }
    }
}
