/*
 * Builds a scrolling column of text lines in code, then loads the POI named by the ID_POI_KEY
 * argument on a background task and fills the column once it returns. The loaded poi field is
 * shared by the action lines, the favourite and itinerary tasks, the comment callback and getPoi,
 * which the pager reads. A missing POI closes the parent host; a found one on the pager's current
 * page replays that page's selection. Lines can only be added between onCreateView, which makes
 * content, and onDestroyView, which clears it.
 */
package com.velbevik.view.fragment.poi;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Message;
import android.text.util.Linkify;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.core.text.HtmlCompat;

import com.velbevik.async.BackgroundTask;
import com.velbevik.async.TaskRunner;
import com.velbevik.Navigator;
import com.velbevik.database.DatabaseHelper;
import com.velbevik.database.PoiQueries;
import com.velbevik.tools.AppPreferences;
import com.velbevik.view.BaseMtripActivity;
import com.velbevik.view.fragment.map.GpsPositionPickerFragment;
import com.velbevik.guide.Poi;
import com.velbevik.guide.Trip;
import com.velbevik.guide.TripValidator;
import com.velbevik.guide.TripVisit;
import com.velbevik.model.PeriodType;
import com.velbevik.tools.ErrorLogger;
import com.velbevik.tools.StringUtils;
import com.velbevik.tools.ToastUtils;
import com.velbevik.view.fragment.base.PoiCommentDialog;
import com.velbevik.view.fragment.detail.DetailViewHelper;
import com.velbevik.view.fragment.note.album.AlbumDialogFragment;
import com.runawaytrips.guides.alicante.R;
import com.velbevik.view.fragment.BaseMtripFragment;

import java.util.ArrayList;

/**
 * One page of a POI pager: the POI's name, address, phone, e-mail, web site and description,
 * read from the database (ZPOI.Z_PK) when the page is created, and its photos.
 */
public class CouponPage extends BaseMtripFragment implements PoiPagerFragment.PoiPageCallbacks,
        PoiCommentDialog.PoiCommentCallback, GpsPositionPickerFragment.PositionListener {

    /**
     * The fragment that hosts the pages; a page whose POI no longer exists asks it to close.
     */
    public interface PoiBrowserFragment {
        /**
         * Called from onResult only when the lookup found no POI or failed.
         */
        void closeHost();
    }

    /**
     * Null until the POI is loaded.
     */
    public Poi poi;

    /**
     * Set in onCreateView and cleared in onDestroyView; the task callbacks check it so that they
     * skip a page whose view is gone.
     */
    private LinearLayout content;

    /**
     * Arguments are kept when the fragment is re-created, so onViewCreated reads the POI id from
     * them rather than from a field.
     */
    public static CouponPage newInstance(int poiId, int position) {
        CouponPage page = new CouponPage();
        Bundle args = new Bundle();
        args.putInt("ID_POI_KEY", poiId);
        args.putInt("CURRENT_POSITION_POI", position);
        page.setArguments(args);
        return page;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        ScrollView scrollView = new ScrollView(getContext());
        content = new LinearLayout(getContext());
        content.setOrientation(LinearLayout.VERTICAL);
        // 16dp is converted to pixels: on a screen of density 2.0 this gives 32 px, and the top
        // padding is four times that, 128 px.
        int padding = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 16, getResources().getDisplayMetrics());
        content.setPadding(padding, padding * 4, padding, padding);
        scrollView.addView(content);
        return scrollView;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // -1 when there are no arguments or no id in them; the lookup still runs with that value.
        final int poiId = getArguments() == null ? -1 : getArguments().getInt("ID_POI_KEY", -1);

        TaskRunner.execute(new BackgroundTask<Poi>() {
            @Override
            protected Poi compute() {
                // Any failure of the lookup is logged and handled as a missing POI, so the host is
                // closed instead of the task failing.
                try {
                    return Poi.findById(poiId, DatabaseHelper.getInstance(getContext()));
                } catch (Exception e) {
                    ErrorLogger.log(e, false);
                    return null;
                }
            }

            @Override
            public void onResult(Poi result) {
                // The database may answer after the view is gone; a null content means
                // onDestroyView has run.
                if (isActivityGone() || content == null) {
                    return;
                }
                if (result == null) {
                    if (getParentFragment() instanceof PoiBrowserFragment) {
                        ((PoiBrowserFragment) getParentFragment()).closeHost();
                    }
                    return;
                }
                // Set before showPoi, because getFavoriteLabel and the click handlers read the
                // field, not the parameter.
                poi = result;
                showPoi(result);
                // The pager's first page gets no selection event: once its place is known, it is
                // selected as a swipe would (the share button follows its share id).
                if (getParentFragment() instanceof PoiPagerFragment) {
                    PoiPagerFragment host = (PoiPagerFragment) getParentFragment();
                    // Only the page the pager currently shows replays the event, so a page loaded
                    // beside it does not set the share button.
                    if (host.pager != null && host.pageChangeListener != null && host.poiAt(host.pager.getCurrentItem()) == CouponPage.this) {
                        host.pageChangeListener.onPageSelected(host.pager.getCurrentItem());
                    }
                }
            }
        });
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Lets pending task callbacks see that the view is gone before they touch it.
        content = null;
    }

    private void showPoi(Poi poi) {
        TextView name = addLine(poi.name, 0);
        name.setTextSize(TypedValue.COMPLEX_UNIT_SP, 22);
        // An empty address falls back to the municipality; if that is empty too, addLine hides the
        // line.
        addLine(StringUtils.isEmpty(poi.address) ? poi.municipality : poi.address, 0);
        addLine(poi.phone, Linkify.PHONE_NUMBERS);
        addLine(poi.email, Linkify.EMAIL_ADDRESSES);
        addLine(poi.website, Linkify.WEB_URLS);
        if (!StringUtils.isEmpty(poi.description)) {
            // The line is made with the raw text so that addLine decides its visibility, then its
            // text is replaced by the HTML rendered in compact mode.
            addLine(poi.description, 0).setText(HtmlCompat.fromHtml(poi.description, HtmlCompat.FROM_HTML_MODE_COMPACT));
        }
        // The favourite line is kept so that toggleFavorite can rewrite its label once the change
        // is stored.
        final TextView favorite = addLine(getFavoriteLabel(), 0);
        favorite.setOnClickListener(v -> toggleFavorite(favorite));
        addLine(getString(R.string.Directions), 0).setOnClickListener(v -> Navigator.navigateToPoi(poi.id, -1, poi.name,
                getActivity(), false, false, 0, getChildFragmentManager()));
        final TextView addToTrip = addLine(getString(R.string.Add_to_your_itinerary), 0);
        addToTrip.setOnClickListener(v -> addToTrip(addToTrip));
        addLine(getString(R.string.Suggest_a_correction), 0).setOnClickListener(v ->
                DetailViewHelper.handleInfoClick(R.string.Description, 84, poi, this));
        addLine(getString(R.string.Photos), 0).setOnClickListener(v -> AlbumDialogFragment.showPoiPhotos(poi.id, getChildFragmentManager()));
    }

    private String getFavoriteLabel() {
        // A filled heart for a favourite and an outline heart otherwise, placed before the
        // Favorites string.
        return (poi.isFavorite ? "\u2665 " : "\u2661 ") + getString(R.string.Favorites);
    }

    /**
     * Marks the place a favourite, or no longer one.
     */
    private void toggleFavorite(final TextView button) {
        // The target state is taken before the task, and poi only changes in onResult, so a second
        // tap during the write asks for the same state again.
        final boolean favorite = !poi.isFavorite;
        TaskRunner.execute(new BackgroundTask<Boolean>() {
            @Override
            protected Boolean compute() {
                // The button's context is used because a view keeps its context even if the
                // fragment detaches while the task runs.
                return Poi.setFavorite(DatabaseHelper.getInstance(button.getContext()), favorite, poi.id);
            }

            @Override
            public void onResult(Boolean changed) {
                // The flag and label change only when the database reports a change; a null or
                // false result leaves both as they were.
                if (changed != null && changed && content != null) {
                    poi.isFavorite = favorite;
                    button.setText(getFavoriteLabel());
                }
            }
        });
    }

    /**
     * Adds the place to the current day of the main trip, in a period that its subject allows.
     */
    private void addToTrip(final TextView button) {
        TaskRunner.execute(new BackgroundTask<Boolean>() {
            @Override
            protected Boolean compute() {
                DatabaseHelper db = DatabaseHelper.getInstance(button.getContext());
                Trip trip = Trip.getMainTrip(db);
                // With no main trip the result is false, so the button stays enabled and no toast
                // is shown.
                if (trip == null) {
                    return false;
                }
                // the trip's current period if the place's subject allows it (the periods its visit
                // sheet offers, TripValidator), else the first one it allows
                ArrayList<PeriodType> allowed = TripValidator.loadPeriodTypes(poi.id, db);
                // With allowed periods 2 and 3, a current period of 1 gives 2 and a current period
                // of 3 stays 3; with no allowed periods the current one is used.
                int period = allowed.isEmpty() || allowed.stream().anyMatch(p -> p.idMtrip == trip.currentPeriod)
                        ? trip.currentPeriod : allowed.get(0).idMtrip;
                return TripVisit.addVisitAtBestPosition(poi.id, trip.currentDay, period, trip.pk, db);
            }

            @Override
            public void onResult(Boolean added) {
                if (added != null && added && content != null) {
                    // Disabled after a success, so this page cannot add the same place twice; a
                    // re-created page enables it again.
                    button.setEnabled(false);
                    ToastUtils.show(R.string.Add_to_your_itinerary, getActivity());
                }
            }
        });
    }

    /**
     * The correction written in PoiCommentDialog is sent for this place.
     */
    @Override
    public void onCommentRequested(String comment, int titleId) {
        // poi is null until the POI has loaded, so a comment that arrives before then is dropped.
        if (poi != null) {
            DetailViewHelper.sendPoiComment(titleId, comment, poi, this);
        }
    }

    /**
     * Adds a text line, linked by linkMask (0 for none); empty text adds a hidden line.
     */
    private TextView addLine(String text, int linkMask) {
        TextView line = new TextView(getContext());
        line.setAutoLinkMask(linkMask);
        line.setText(text);
        line.setVisibility(StringUtils.isEmpty(text) ? View.GONE : View.VISIBLE);
        // An 8dp bottom gap separates the lines.
        line.setPadding(0, 0, 0, (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 8, getResources().getDisplayMetrics()));
        // content is not null here: addLine runs only from showPoi, and showPoi only after
        // onResult's content check.
        content.addView(line);
        return line;
    }

    /** The start picked for the directions (the start-point dialog's 645) opens the route. */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only a successful request 645 opens a route, and its end is the POI id stored in
        // preferences, not this page's poi.
        if (requestCode == 645 && resultCode == Activity.RESULT_OK) {
            PoiQueries.openRoute(data, AppPreferences.getEndPoiId(getContext()), (BaseMtripActivity) getActivity());
        }
    }

    @Override
    public void onPositionPicked(double latitude, double longitude) {
        // A picked position is packed like the start screen's result, with start_lat and start_lon
        // extras, so both paths open the route the same way.
        onActivityResult(645, Activity.RESULT_OK, new Intent().putExtra("start_lat", latitude).putExtra("start_lon", longitude));
    }

    @Override
    public Poi getPoi() {
        // Null until the POI has loaded, or for good if the lookup failed.
        return poi;
    }

    @Override
    public void onHandleMessage(Message msg) {
    }

    @Override
    public float getOffset() {
        // The page reports no offset to the pager: zero here, and hasOffset false.
        return 0;
    }

    @Override
    public boolean hasOffset() {
        return false;
    }
}
