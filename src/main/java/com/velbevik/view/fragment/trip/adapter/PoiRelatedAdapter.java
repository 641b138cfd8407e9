/*
 * Adapts a list of encoded strings into related-place rows: getView inflates or reuses a row,
 * decodes the item into the shared PoiRelatedItem.ViewHolder, and the click listener attached at
 * inflation later calls selectPoi, which hands the holder's poi id, position and subject id to
 * TripCallbacks.onPoiSelected. The holder fields are the state shared between binding and
 * clicking, so a click reports whatever the last bind stored.
 */
package com.velbevik.view.fragment.trip.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;

import com.velbevik.tools.StringUtils;
import com.velbevik.view.component.ImageLoader;
import com.velbevik.view.fragment.detail.poi.PoiRelatedItem;
import com.velbevik.view.fragment.trip.TripCallbacks;
import com.runawaytrips.guides.alicante.R;

import java.util.List;

public final class PoiRelatedAdapter extends ArrayAdapter<String> {
    final TripCallbacks fragment;

    public PoiRelatedAdapter(List<String> list, TripCallbacks tripCallbacks, Context context) {
        super(context, R.layout.trip_list_fragment_poi_related, list);
        this.fragment = tripCallbacks;
    }

    @Override
    public final View getView(int i, View view, ViewGroup viewGroup) {
        PoiRelatedItem.ViewHolder viewHolder;
        if (view == null) {
            view = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.trip_list_fragment_poi_related, viewGroup, false);
            viewHolder = new PoiRelatedItem.ViewHolder(view);
            view.setTag(viewHolder);
            view.setOnClickListener(new PoiRelatedClickListener(this, viewHolder));
        } else {
            viewHolder = (PoiRelatedItem.ViewHolder) view.getTag();
        }
        String str = getItem(i);
        if (!StringUtils.isBlank(str)) {
            // Items are '##'-separated records of exactly seven fields: 0 poi id, 1 symbol, 2
            // title, 4 subject id, 5 a number passed to ImageLoader, 6 the picture; field 3 is not
            // read. For example '12##A##Museum##x##3##45##pic' binds poi 12 with subject 3. Blank
            // items or other field counts leave a recycled row showing its previous content.
            String[] split = str.split("##");
            if (split.length == 7) {
                viewHolder.poiId = Integer.parseInt(split[0]);
                viewHolder.position = i;
                viewHolder.subjectId = Integer.parseInt(split[4]);
                viewHolder.title.setText(split[2]);
                viewHolder.photo.symbol = split[1];
                str = split[6];
                if (StringUtils.isBlank(str) || "_none_".equalsIgnoreCase(str)) {
                    viewHolder.photo.setImageBitmap(null);
                } else {
                    ImageLoader.loadImage(viewHolder.photo, str, Integer.parseInt(split[5]));
                }
            }
        }
        return view;
    }

    static void selectPoi(PoiRelatedAdapter adapter, PoiRelatedItem.ViewHolder holder) {
        adapter.fragment.onPoiSelected(holder.poiId, holder.position, holder.subjectId);
    }
}
