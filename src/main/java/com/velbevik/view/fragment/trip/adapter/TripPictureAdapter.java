/*
 * Adapts encoded picture strings into photo rows for a trip: getView inflates or reuses a row with
 * a PictureViewHolder and decodes the item into a photo id and an image request. The click
 * listener attached at inflation later calls selectAlbum, which passes the holder's position and
 * photo id to TripCallbacks.onAlbumSelected.
 */
package com.velbevik.view.fragment.trip.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;

import androidx.recyclerview.widget.RecyclerView;

import com.velbevik.tools.AppPreferences;
import com.velbevik.tools.StringUtils;
import com.velbevik.view.component.ImageLoader;
import com.velbevik.view.component.ImageViewWithCallBack;
import com.velbevik.view.fragment.trip.TripCallbacks;
import com.runawaytrips.guides.alicante.R;

import java.util.List;

public final class TripPictureAdapter extends ArrayAdapter<String> {
    private final int columnCount = 2;
    final TripCallbacks fragment;

    final class PictureViewHolder extends RecyclerView.ViewHolder {
        final ImageViewWithCallBack photoView;
        public int position;
        public int photoId;

        public PictureViewHolder(View itemView, int columns) {
            super(itemView);
            photoView = itemView.findViewById(R.id.photoIV);
            ViewGroup.LayoutParams layoutParams = photoView.getLayoutParams();
            // A single picture fills the row.
            if (columns == 1) {
                layoutParams.width = ViewGroup.LayoutParams.MATCH_PARENT;
            } else {
                // With two or more pictures the width is the stored screen width minus twice the
                // left navigation margin; for example, a 1080 px screen with a 16 px margin gives
                // 1048 px.
                layoutParams.width = AppPreferences.getInstance(itemView.getContext()).screenWidth - itemView.getResources().getDimensionPixelSize(R.dimen.dip_margin_left_nav) * 2;
            }
        }
    }

    public TripPictureAdapter(List<String> list, TripCallbacks tripCallbacks, Context context) {
        super(context, R.layout.trip_list_fragment_picture_row, list);
        this.fragment = tripCallbacks;
    }

    @Override
    public final View getView(int i, View view, ViewGroup group) {
        PictureViewHolder pictureViewHolder;
        if (view == null) {
            view = LayoutInflater.from(group.getContext()).inflate(R.layout.trip_list_fragment_picture_row, group, false);
            // getCount() is read only when a row is first inflated, so recycled rows keep the
            // width chosen for the count at that time.
            pictureViewHolder = new PictureViewHolder(view, getCount());
            view.setTag(pictureViewHolder);
            view.setOnClickListener(new PictureClickListener(this, pictureViewHolder));
        } else {
            pictureViewHolder = (PictureViewHolder) view.getTag();
        }
        String item = getItem(i);
        // The position is set before decoding, so a click reports the right index even for an item
        // that fails to parse; such a row keeps its previous photo id.
        pictureViewHolder.position = i;
        if (item != null) {
            // Items need exactly five '##' fields: 1 image reference, 2 photo id, 3 fallback
            // (empty becomes null), 4 a number passed to the loader; field 0 is not read, and
            // Integer.valueOf throws on non-numeric id fields.
            String[] split = item.split("##");
            if (split != null && split.length == 5) {
                pictureViewHolder.photoId = Integer.valueOf(split[2]);
                ImageLoader.loadImageWithFallback(pictureViewHolder.photoView, split[1], Integer.valueOf(split[4]), StringUtils.defaultIfEmpty(split[3], null));
            }
        }
        return view;
    }

    static void selectAlbum(TripPictureAdapter adapter, PictureViewHolder holder) {
        adapter.fragment.onAlbumSelected(holder.position, holder.photoId);
    }
}
