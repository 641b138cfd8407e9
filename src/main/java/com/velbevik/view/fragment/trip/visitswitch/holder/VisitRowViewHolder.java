/*
 * Visit row holder that shows the place's title, category, symbol and picture, and connects its
 * drag handle and click to the shared VisitCallbacks. Dragging and clicking work only for visits
 * whose ZVISIT_ZCREATORID is 0 or less or equals the value in layoutWidth. Rows from any other
 * creator hide the handle and ignore clicks.
 */
package com.velbevik.view.fragment.trip.visitswitch.holder;

import android.content.Context;
import android.database.Cursor;
import android.view.View;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.velbevik.database.Database;
import com.velbevik.tools.AppSettings;
import com.velbevik.tools.AppPreferences;
import com.velbevik.util.CoordinateUtils;
import com.velbevik.view.component.ImageLoader;
import com.velbevik.view.component.PositionImageView;
import com.velbevik.view.fragment.trip.holder.PoiVisitViewHolder;
import com.velbevik.view.fragment.trip.visitswitch.VisitCallbacks;
import com.runawaytrips.guides.alicante.R;

@SuppressWarnings("FieldCanBeLocal")
public final class VisitRowViewHolder extends VisitViewHolder {

    public final View contentLayout;

    private final TextView titleView;

    private final TextView categoryView;

    private final PositionImageView photoView;

    private final View dragHandle;

    /**
     * Holds AppPreferences.getAccountShareId and is compared with creatorId in bindCursor and
     * onRowClicked.
     */
    final int layoutWidth;

    private final boolean photoEnabled;

    public final int disabledColor;

    public VisitRowViewHolder(View view, final VisitCallbacks callbacks) {
        super(view);

        contentLayout = view.findViewById(R.id.contentLayoutLL);
        titleView = view.findViewById(R.id.poiTitleTV);
        categoryView = view.findViewById(R.id.poiCategoryTV);
        photoView = view.findViewById(R.id.photoIV);
        dragHandle = view.findViewById(R.id.dragBtn);
        final Context context = view.getContext();
        layoutWidth = AppPreferences.getAccountShareId(context);
        photoEnabled = AppSettings.getInstance(context).municipalityFirst;
        disabledColor = ContextCompat.getColor(context, R.color.view_edit_disable_mode);

        // Both listeners get the holder itself rather than its values, so they see the fields from
        // the latest bind.
        dragHandle.setOnTouchListener(new DragTouchListener(this, callbacks));
        view.setOnClickListener(new VisitClickListener(this, callbacks));
    }

    @Override
    public String toString() {
        if (titleView != null) {
            return titleView.getText().toString();
        }
        return super.toString();
    }

    @Override
    public void bindCursor(Cursor cursor) {
        super.bindCursor(cursor);

        // Set from CoordinateUtils.isValidCoordinate on the place's latitude and longitude.
        selected = CoordinateUtils.isValidCoordinate(Database.getDouble(cursor, "ZA_ZLATITUDE"), Database.getDouble(cursor, "ZA_ZLONGITUDE"));

        visitPk = Database.getInt(cursor, "ZVISIT_Z_PK");
        creatorId = Database.getInt(cursor, "ZVISIT_ZCREATORID");
        // The handle is made visible first because holders are recycled; a row bound earlier with
        // a hidden handle would otherwise stay hidden. For example, with layoutWidth 3, creatorId
        // 7 hides the handle, while 0 or 3 shows it.
        dragHandle.setVisibility(View.VISIBLE);
        if (creatorId > 0 && creatorId != layoutWidth) {
            dragHandle.setVisibility(View.GONE);
        }
        photoView.setSymbol(Database.getString(cursor, "ZSYMBOL"));

        ImageLoader.loadImage(photoView, Database.getString(cursor, "ZA_ZPICTURE"), -1);
        titleView.setText(name);
        PoiVisitViewHolder.setCategoryText(categoryView, photoEnabled, cursor);
    }

    // Only visits without a creator or created by the current account react to a click.
    static void onRowClicked(VisitRowViewHolder holder, VisitCallbacks callbacks) {
        // Applies the same test as the drag handle in bindCursor, using the fields from the last
        // bind.
        if (holder.creatorId <= 0 || holder.creatorId == holder.layoutWidth) {
            callbacks.onVisitClicked(holder.dayNumber, holder.periodType, holder.subjectId, holder.visitId, holder.visitPk, holder.name);
        }
    }
}
