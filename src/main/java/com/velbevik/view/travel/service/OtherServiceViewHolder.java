/*
 * Renders service bookings into rows of text views. The holder reads a JSON string from the
 * cursor's ZDEST_ZVISITS column, takes its services object and, if present, binds one
 * ServiceBooking into its row; otherwise the row stays hidden. ServiceViews holds one row's text
 * views and also fills a LinearLayout with one row per entry of a transport's services array,
 * reusing tagged children and inflating the rest. Its bind sets the icon from the service type,
 * the title, the comment and a combined date and airport line.
 */
package com.velbevik.view.travel.service;

import android.database.Cursor;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.velbevik.database.Database;
import com.velbevik.itinerary.model.ServiceBooking;
import com.velbevik.itinerary.model.TransportItem;
import com.velbevik.offline.ArgumentKeys;
import com.velbevik.tools.ErrorLogger;
import com.velbevik.tools.StringUtils;
import com.velbevik.tools.ViewUtils;
import com.runawaytrips.guides.alicante.R;

import java.text.DateFormat;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class OtherServiceViewHolder extends RecyclerView.ViewHolder {
    ServiceViews views;

    public OtherServiceViewHolder(View view) {
        super(view);
        views = new ServiceViews(view);
    }

    public final void bind(Cursor cursor, DateFormat dateTimeFormat, DateFormat timeFormat) {
        // Hidden first so a row rebound from an earlier cursor position does not keep old text
        // when parsing fails or no services object exists.
        views.setVisible(View.GONE);
        try {
            // the services are stored as JSON in the ZDEST_ZVISITS column
            final String visits = Database.getString(cursor, "ZDEST_ZVISITS");
            // optJSONObject gives null when the key is absent or not an object, which leaves the
            // row hidden.
            final JSONObject services = new JSONObject(visits).optJSONObject("services");
            if (services != null) {
                views.setVisible(View.VISIBLE);
                views.bind(new ServiceBooking(services, timeFormat), dateTimeFormat);
            }
        } catch (JSONException e) {
            ErrorLogger.log(e, false);
            views.setVisible(View.GONE);
        }
    }

    public final static class ServiceViews {
        /**
         * Kept so visibility and tagging apply to the whole row rather than to one text view.
         */
        private final View itemView;
        public final TextView iconText;
        public final TextView titleText;
        public final TextView commentText;
        public final TextView dateText;

        public ServiceViews(View view)
        {
            itemView = view;
            iconText = view.findViewById(R.id.iconOtherServiceTV);
            titleText = view.findViewById(R.id.titleOtherServiceTV);
            commentText = view.findViewById(R.id.commentOtherServiceTV);
            dateText = view.findViewById(R.id.startDateAirportNameTV);
        }

        public final void setVisible(int visibility)
        {
            itemView.setVisibility(visibility);
        }

        /**
         * Each child inflated here carries its ServiceViews under the tag key layoutId, so a later
         * call with the same layout rebinds it instead of inflating; a child tagged only for the
         * other layout is not reused, and a new view is inserted ahead of it.
         */
        public static void populate(
                final TransportItem transport,
                final LinearLayout container,
                final DateFormat dateTimeFormat,
                final DateFormat timeFormat) {
            final JSONArray services = transport.services;

            // All children are hidden first. Only the first services.length() are shown again, so
            // leftovers from a longer earlier list stay hidden.
            ViewUtils.hideChildren(container);
            // The container is shown even when the services array is empty, leaving it with only
            // hidden children.
            container.setVisibility(View.VISIBLE);

            // The chosen layout id doubles as the tag key, which keeps rows of the two layouts
            // apart.
            final int layoutId = transport.fromLayover
                    ? R.layout.guide_voyage_items_other_service_from_layover
                    : R.layout.guide_voyage_items_other_service;

            if (!StringUtils.isEmpty(services))
            {
                for(int i = 0; i < services.length(); ++i) {
                    final ServiceBooking service = new ServiceBooking(services.optJSONObject(i), timeFormat);
                    final OtherServiceViewHolder.ServiceViews views;
                    final View container_ = container.getChildAt(i);
                    if (container_ != null && container_.getTag(layoutId) != null) {
                        // get already created view
                        views = (OtherServiceViewHolder.ServiceViews) container_.getTag(layoutId);
                    } else {
                        // create View
                        views = new OtherServiceViewHolder.ServiceViews(ArgumentKeys.inflate(layoutId, container));
                        final View newView = views.itemView;
                        newView.setTag(layoutId, views);
                        // Inserted at index i so rows follow array order; with two children
                        // reused, the third new row goes in at index 2.
                        container.addView(newView, i);
                    }
                    views.setVisible(View.VISIBLE);
                    views.bind(service, dateTimeFormat);
                }
            }
        }

        public final ServiceViews bind(final ServiceBooking service, final DateFormat format) {
            // Types not listed in ServiceIcons get an empty icon text.
            iconText.setText(ServiceIcons.getIconForType(service.serviceType));

            titleText.setText(StringUtils.nullToEmpty(service.title));

            ViewUtils.setTextOrHide(commentText, service.comments);

            // A startDate of 0 or less counts as no date and yields an empty string.
            final String startDate = service.startDate > 0 ? format.format(service.startDate) : "";
            final String airportName = StringUtils.nullToEmpty(service.airportName);
            final String text;
            // Both parts set gives "date - airport"; only one set leaves text empty, so the nested
            // fallback below picks startDate, then airportName; neither set passes an empty string
            // to setTextOrHide.
            if (StringUtils.isEmpty(startDate) || StringUtils.isEmpty(airportName)) {
                text = "";
            }
            else {
                text = String.format("%s - %s", startDate, airportName);
            }
            ViewUtils.setTextOrHide(dateText, StringUtils.defaultIfEmpty(text, StringUtils.defaultIfEmpty(startDate, airportName)));

            return this;
        }
    }
}
