/*
 * Builds a full-screen list of one calendar's events between two instants and posts a tapped event
 * to the server as a trip activity. show stores the calendar id and the range in the fragment
 * arguments, and getItems reads them back to query the events. createAdapter binds the events into
 * rows; header rows are bold and ignore taps. addEvent builds the activity JSON, posts it and
 * reloads the trip. On success it notifies whichever of the parent fragment or the activity
 * implements AgendaNavigatorListener, then closes.
 */
package com.velbevik.view.agenda;

import android.content.Context;
import android.graphics.Typeface;
import android.location.Geocoder;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.FragmentManager;
import androidx.recyclerview.widget.RecyclerView;

import com.velbevik.async.BackgroundTask;
import com.velbevik.async.TaskRunner;
import com.velbevik.calendar.CalendarEvent;
import com.velbevik.calendar.EventQuery;
import com.velbevik.guide.ItemJsonBuilder;
import com.velbevik.offline.VoyageSync;
import com.velbevik.offline.response.ApiResponse;
import com.velbevik.service.ActivityService;
import com.velbevik.tools.ErrorLogger;
import com.velbevik.view.BaseMtripActivity;
import com.velbevik.view.RecyclerDialog;
import com.velbevik.view.fragment.base.adapter.BaseListAdapter;
import com.velbevik.view.fragment.base.adapter.BaseViewHolder;
import com.velbevik.view.fragment.base.adapter.ItemInfo;
import com.runawaytrips.guides.alicante.R;

import org.json.JSONArray;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Locale;

/**
 * Lists the events of one device calendar within a time range, under a header per day. Tapping an
 * event adds it to the trip as an activity; the host, an AgendaNavigatorListener, is then told.
 */
public class AgendaEventDialog extends RecyclerDialog {

    /**
     * Implemented by the parent fragment or, failing that, by the activity. Its onEventAdded runs
     * once per successful add, just before the dialog closes.
     */
    public interface AgendaNavigatorListener {
        void onEventAdded();
    }

    public static void show(int calendarId, long dtStart, long dtEnd, FragmentManager fragmentManager) {
        // Any dialog already shown under the same tag is removed first, so repeated calls never
        // stack two copies.
        dismissExisting(fragmentManager, AgendaEventDialog.class.toString());
        final AgendaEventDialog dialog = new AgendaEventDialog();
        dialog.setStyle(STYLE_NORMAL, R.style.Theme_Mtrip_Dialog_FullScreen);
        final Bundle args = new Bundle();
        // These keys must match the ones getItems reads.
        args.putInt("calendarId", calendarId);
        args.putLong("dtstart", dtStart);
        args.putLong("dtend", dtEnd);
        dialog.setArguments(args);
        dialog.show(fragmentManager, AgendaEventDialog.class.toString());
    }

    @Override
    public final ArrayList<CalendarEvent> getItems() {
        final Bundle args = getArguments();
        return EventQuery.queryEvents(args.getInt("calendarId"), args.getLong("dtstart"), args.getLong("dtend"), getContext());
    }

    @Override
    public final RecyclerView.Adapter createAdapter(Object items) {
        return new BaseListAdapter<CalendarEvent>((ArrayList<CalendarEvent>) items, new ItemInfo<CalendarEvent>() {
            @Override
            public void onItemClick(CalendarEvent event) {
                // Header rows only label a day, so taps on them are ignored.
                if (event != null && !event.isHeader) {
                    addEvent(event);
                }
            }
        }) {
            @Override
            public BaseViewHolder<CalendarEvent> createViewHolder(ViewGroup parent, int viewType, ItemInfo<CalendarEvent> info) {
                return new EventViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.recycler_view_dialog_text_row, parent, false), info);
            }
        };
    }

    final void addEvent(final CalendarEvent event) {
        final BaseMtripActivity activity = (BaseMtripActivity) getActivity();
        // Nothing is posted without an activity or when ensureConnected returns false; it is given
        // the message for the offline case.
        if (activity == null || !activity.ensureConnected(R.string.You_are_not_connected_to_the_Internet)) {
            return;
        }
        // The background work keeps the application context, which stays valid even if the
        // dialog's activity is destroyed in the meantime.
        final Context context = activity.getApplicationContext();
        TaskRunner.runAsync(new BackgroundTask<Boolean>() {
            @Override
            protected Boolean compute() {
                try {
                    // The event is wrapped in a one-item list for the builder, and a Geocoder in
                    // the device locale is handed to it.
                    final JSONArray items = ItemJsonBuilder.toJsonArray(new ArrayList<>(Collections.singletonList(event)),
                            new Geocoder(context, Locale.getDefault()));
                    // An empty array means the builder made no activity from this event, which
                    // counts as a failure.
                    if (items.length() == 0) {
                        return false;
                    }
                    final ApiResponse<String> response = ActivityService.createActivity(items.getJSONObject(0), context);
                    if (response == null || !response.isSuccess()) {
                        return false;
                    }
                    // The trip is reloaded only after the server reports success.
                    VoyageSync.loadVoyage(-1, true, activity);
                    return true;
                } catch (Exception e) {
                    ErrorLogger.log(e, false);
                    return false;
                }
            }

            @Override
            public void onResult(Boolean added) {
                // The result can arrive after the screen is gone, and then nothing is touched.
                if (isActivityGone()) {
                    return;
                }
                // Both false and null leave the dialog open without notifying anyone, so the user
                // can tap again.
                if (added == null || !added) {
                    return;
                }
                // The parent fragment is asked first, so a dialog shown from a fragment notifies
                // that fragment rather than the activity.
                if (getParentFragment() instanceof AgendaNavigatorListener) {
                    ((AgendaNavigatorListener) getParentFragment()).onEventAdded();
                } else if (getActivity() instanceof AgendaNavigatorListener) {
                    ((AgendaNavigatorListener) getActivity()).onEventAdded();
                }
                // The dialog closes on success even when no listener was found.
                dismiss();
            }
        });
    }

    static final class EventViewHolder extends BaseViewHolder<CalendarEvent> {
        private final TextView label;

        EventViewHolder(View itemView, ItemInfo<CalendarEvent> info) {
            super(itemView, info);
            label = itemView.findViewById(R.id.itemBtn1);
        }

        @Override
        public void bind(CalendarEvent event) {
            super.bind(event);
            label.setText(event.title);
            // The typeface is set in both cases because holders are recycled; otherwise a header's
            // bold would stay on a reused event row.
            label.setTypeface(null, event.isHeader ? Typeface.BOLD : Typeface.NORMAL);
        }
    }
}
