package com.velbevik.view.fragment.detail.poi;

import android.view.View;
import android.widget.TextView;

import com.velbevik.view.component.PositionImageView;
import com.runawaytrips.guides.alicante.R;

/**
 * A place related to a visited place (trip_list_fragment_poi_related row): its name and picture,
 * with the subject symbol drawn while the picture is missing.
 */
public final class PoiRelatedItem {

    private PoiRelatedItem() {
    }

    /** The row's views, and the ids of the place it shows since its last bind. */
    public static final class ViewHolder {
        public final TextView title;
        public final PositionImageView photo;
        public int poiId;
        public int position;
        public int subjectId;

        public ViewHolder(View view) {
            title = view.findViewById(R.id.poiTitleTV);
            photo = view.findViewById(R.id.photoIV);
        }
    }
}
