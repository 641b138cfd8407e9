/*
 * Period header that shows the period name in upper case and shows an empty placeholder when the
 * row's HAS_POI_ITEM is 0.
 */
package com.velbevik.view.fragment.trip.visitswitch.holder;

import android.database.Cursor;
import android.view.View;
import android.widget.TextView;

import com.velbevik.database.Database;
import com.runawaytrips.guides.alicante.R;

public final class HeaderViewHolder extends VisitViewHolder {

    public final TextView titleView;
    @SuppressWarnings("FieldCanBeLocal")
    public final View emptyView;

    public HeaderViewHolder(View view) {
        super(view);
        titleView = view.findViewById(R.id.separatorLL);
        emptyView = view.findViewById(R.id.emptyView);
    }

    @Override
    public void bindCursor(Cursor cursor) {
        // Fills name and the period fields first; onItemMoved reads them when a visit is dropped
        // on this header.
        super.bindCursor(cursor);
        titleView.setText(name.toUpperCase());
        final int hasPoi = Database.getInt(cursor, "HAS_POI_ITEM");
        if (hasPoi == 0) {
            emptyView.setVisibility(View.VISIBLE);
        } else {
            emptyView.setVisibility(View.GONE);
        }
    }
}
